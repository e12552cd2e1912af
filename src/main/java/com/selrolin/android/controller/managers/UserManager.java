/*
 * Keeps the signed-in user as a process-wide singleton, stores it as JSON in shared preferences so
 * it survives restarts, and answers permission questions (allowed booking days and hours, deferred
 * and card bookings) from the user's profile. Sign-in and sign-out go through
 * handleSuccessfulLogin and logout, which update the in-memory user and the stored copy and then
 * notify the registered UserLoginObserver instances; logout also clears the caches of the other
 * managers. checkAuthorizationIfNecessary runs a silent sign-in at most once per ten minutes and,
 * on an HTTP 401, sends the user back to the login screen. A Timer logs the user out once a token
 * password, saved with a registration timestamp, passes its 24-hour validity.
 */
package com.selrolin.android.controller.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.model.Card;
import com.selrolin.android.model.Days;
import com.selrolin.android.model.Profile;
import com.selrolin.android.model.Timetable;
import com.selrolin.android.model.User;
import com.selrolin.android.view.AlphaTaxiApplication;
import com.selrolin.android.view.LoginActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.SharedPreferenceData;
import net.cysalix.android.common.helper.Utilities;

public class UserManager {

    /* *********************************************************************************************
        GLOBAL ATTRIBUTES
    ********************************************************************************************* */

    private static UserManager _instance;
    private String legales;

    /**
     * Null means signed out; isUserLoggedIn and every permission check read this field. The
     * constructor fills it from preferences.
     */
    private User user;
    /**
     * Replaced on each scheduleExpiringTokenPass, which always cancels the previous timer and task
     * first, so at most one expiry is pending.
     */
    private Timer tokenPassExpireTimer;
    private TimerTask tokenPassExpireTimerTask;

    private MenuItemsEnum currentMenuItemOpened;
    /**
     * Set when a silent check finishes, with or without an error, not when it starts, so the
     * ten-minute window counts from completion. It stays null until the first check completes.
     */
    private Date lastAutherizationCheckDate;
    /**
     * Duplicates are avoided because addLoginObserver removes the observer before adding it.
     */
    private ArrayList<UserLoginObserver> userLoginObservers;

    private Gson gson;

    public UserManager() {
        legales = "";
        this.currentMenuItemOpened = MenuItemsEnum.MENU_ITEM_HOME;
        user = null;
        gson = new Gson();
        userLoginObservers = new ArrayList<>();
        user = this.getSavedLoggedInUser();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance with
     * a separate user and observer list.
     */
    public synchronized static UserManager getInstance() {
        if (_instance == null)
            _instance = new UserManager();
        return _instance;
    }

    /**
     * Static so that an observer registered later through setSignInSavedAddressesObserver can
     * still be attached to the operation already created by doSilentLogin.
     */
    private static SigninOperation operation;
    private static RequestObserver signInSavedAddressesObserver;

    /**
     * do silent login if user was already logged in before. This will ensure to valid the user password
     * and if he changed the password, that makes him re-login,
     *
     * @param requestObserver the observer to handle the result
     */
    public static void doSilentLogin(RequestObserver requestObserver) {

        // When nobody is signed in, nothing is sent and requestObserver is never called back, so
        // callers must not wait on it in that case.
        if (UserManager.getInstance().isUserLoggedIn()) {
            Logger.instance().v("Silent-Login", "Calling Login silently", false);

            User user = UserManager.getInstance().getUser();
            // Resends the stored email and password, so a password changed on another device makes
            // this request fail.
            operation = new SigninOperation(user.getEmail(), user.getPassword(), 1, false, null);
            operation.addRequestObserver(requestObserver);
            // Attaches the saved-addresses observer if it is already known. If it is registered
            // afterwards, setSignInSavedAddressesObserver attaches it to this same operation.
            if (signInSavedAddressesObserver != null)
                operation.addRequestObserver(signInSavedAddressesObserver);
            operation.execute();
        } else
            Logger.instance().v("Silent-Login", "User Not Logged IN", false);

    }

    /**
     * check the user authorization by doing silent login if necessary, it serves as a background check for
     * user permission changed while he is already logged in
     *
     * @param activity the current visible activity
     */
    public void checkAuthorizationIfNecessary(final @NonNull MainFragmentActivity activity) {

        // Example: the last check finished at 10:00. At 10:05 the cutoff is 09:55, 10:00 is after
        // it, and the method returns. At 10:11 the cutoff is 10:01, so a new check runs.
        Calendar backTenMin = Calendar.getInstance();
        backTenMin.setTime(new Date());
        backTenMin.add(Calendar.MINUTE, -10);

        if (lastAutherizationCheckDate != null && lastAutherizationCheckDate.after(backTenMin.getTime()))
            return;

        if (!isUserLoggedIn())
            return;

        doSilentLogin(new RequestObserver() {

            @Override
            public void updateStatus(Integer requestCode, String status) {
                // the update status is done already and there is no need to implement it for the silent login
            }

            @Override
            public void handleRequestFinished(Integer requestCode, Throwable error, Object results) {

                // Stamped on every completion, so failed checks also start a new ten-minute pause.
                lastAutherizationCheckDate = new Date();

                if (error != null) {

                    if (error instanceof CTHttpError) {
                        CTHttpError httpError = (CTHttpError) error;

                        int statusCode = httpError.getStatusCode();
                        httpError.getErrorMsg();

                        // Only a 401 signs the user out. Other status codes and non-HTTP errors
                        // leave the session as it is.
                        if (statusCode == 401) {
                            UserManager.getInstance().logoutAndShowLogin(activity);
                        }
                    }

                }

            }

            @Override
            public void requestCanceled(Integer requestCode, Throwable exception) {
                // nothing to do, we do not call AsynchTasks here
            }
        });

    }

    /**
     * Besides storing the observer for future silent sign-ins, it attaches the observer to the
     * most recent operation, if there is one.
     */
    public static void setSignInSavedAddressesObserver(RequestObserver signInSavedAddressesObserver) {
        UserManager.signInSavedAddressesObserver = signInSavedAddressesObserver;
        if (operation != null)
            operation.addRequestObserver(signInSavedAddressesObserver);
    }

    /**
     * checks if the booking time is allowed based on the user restriction hours
     */
    public boolean isBookingDateAllowed(Date dateToCheck) {
        // create Calender from the allowed Date
        Calendar date = Calendar.getInstance();
        // A null date leaves the Calendar at the current time, so null means "book now".
        if (dateToCheck != null)
            date.setTime(dateToCheck);

        Days day = Days.getDay(date);

        // Both the weekday and the hour must pass. Each check returns true on its own when the
        // user or the profile data is missing.
        return isDayAllowed(day) && isTimeAllowed(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
    }

    /**
     * Permissive by default: a signed-out user, a null day, no profile, or a null or empty day
     * list all allow the day. Otherwise the profile's list must contain the day.
     */
    public boolean isDayAllowed(Days dayToCheck) {
        if (!isUserLoggedIn() || dayToCheck == null)
            return true;

        return user.getProfile() == null || user.getProfile().getDaysEnumList() == null || user.getProfile().getDaysEnumList().size() <= 0 || user.getProfile().getDaysEnumList().contains(dayToCheck);
    }

    public boolean isTimeAllowed(int hour, int minute) {
        // No timetables means no hour restriction.
        if (!isUserLoggedIn() || user.getProfile() == null || user.getProfile().getTimetables() == null || user.getProfile().getTimetables().size() <= 0)
            return true;

        // Hours are restricted only when the profile's flag is exactly 1. Any other value allows
        // every time.
        if (user.getProfile().getRestrictionHours() != 1)
            return true;

        // create Calender from the allowed Date
        Calendar cTime = Calendar.getInstance();

        // Stays false if no timetable has valid times, so a restricted profile with only invalid
        // entries rejects every time.
        boolean allowedTimesContains = false;

        for (Timetable tt : user.getProfile().getTimetables()) {

            if (tt.hasValidTimes()) {

                cTime.setTime(tt.getStart());
                int start_hour = cTime.get(Calendar.HOUR_OF_DAY);
                int start_minute = cTime.get(Calendar.MINUTE);

                cTime.setTime(tt.getEnd());
                int end_hour = cTime.get(Calendar.HOUR_OF_DAY);
                int end_minute = cTime.get(Calendar.MINUTE);

                // Compares minutes since midnight, with both bounds inclusive. Example: a window
                // from 08:30 to 18:00 spans 510 to 1080, so 17:45 (1065) matches and 18:01 (1081)
                // does not. A window whose end is earlier than its start matches no minute.
                allowedTimesContains = (start_hour * 60 + start_minute) <= (hour * 60 + minute)
                        && (hour * 60 + minute) <= (end_hour * 60 + end_minute);

                if (allowedTimesContains)
                    break;
            }
        }

        return allowedTimesContains;
    }

    /**
     * Zero-pads each part to two digits. Example: (":", 9, 5) gives "09:05", and ("h", 14, 30)
     * gives "14h30".
     */
    public static String getTimeFormatted(String separator, int hour, int minute) {

        String hourTxt = hour + "";
        if (hour < 10)
            hourTxt = "0" + hourTxt;

        String minuteTxt = minute + "";
        if (minute < 10)
            minuteTxt = "0" + minuteTxt;

        return hourTxt + separator + minuteTxt;
    }

    /**
     * When the dialog is confirmed, the task is moved to the background, the activity stack is
     * unwound, and Utilities.exit ends the app.
     */
    public static void showOfflineConnDialog(final Activity activity) {
        ErrorDialog.showMessageDialog(
                activity.getString(R.string.attention),
                activity.getString(R.string.error_no_internet_connection),
                v -> {
                    activity.moveTaskToBack(true);
                    if (activity instanceof MainFragmentActivity)
                        ((MainFragmentActivity) activity).popToHome(activity, true);
                    else {
                        MainHomeFragmentActivity.finishAllMainActivities();
                        activity.finish();
                    }

                    Utilities.exit();

                }, activity);
    }

    /**
     * Open the login view
     *
     * @param activity the activity to start the login view from
     */
    public void openLoginScreen(final Activity activity) {

        Intent intent = new Intent(activity, LoginActivity.class);

        // The same extra is set in goToLoginView, so LoginActivity gets the same flag from both
        // entry points.
        intent.putExtra("fromMenuLoginBundle", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_slide_up, R.anim.no_change);
    }


    /**
     * The User is logged in successfully.
     * Save User & Profile
     *
     * @param user data
     */
    public synchronized void handleSuccessfulLogin(User user) {

        // Set & Save user & profile
        setUser(user);
        // The in-memory user is set before it is persisted, and observers run last, inside the
        // synchronized method, so they see the new user through getInstance.
        saveLoggedInUser(user);

        // Handle every written observer to take Action if is Login
        if (this.userLoginObservers != null && this.userLoginObservers.size() > 0)
            for (UserLoginObserver observer : this.userLoginObservers)
                observer.onUserLoggedIn(user);

    }

    /**
     * Marks the user as a card-payment user and persists the change, so isAkosCBUser holds after a
     * restart. It does nothing when signed out.
     */
    public synchronized void handleSuccessfulRegisteredFirstCard() {

        if (user != null) {

            user.setAkosCBUser(true);
            saveLoggedInUser(user);

        }
    }

    public void logout() {

        setUser(null);
        // Writing null stores an empty string in place of the JSON, so the next launch starts
        // signed out.
        saveLoggedInUser(null);

        // clear the cached bookings and cards
        BookingManager.getInstance().setMyBookingsList(null);
        CardsManager.getInstance().setCards(null);
        ProfileManager.getInstance().setProfile(null);
        AkosCBManager.getInstance().setConfig(null);       //  to hide CB Payment mode
        MessagesManager.getInstance().clearMessages();

        // A timestamp of zero means no registration, so getTokenPasswordExpireDate returns null
        // and isTokenPasswordExpired returns false.
        this.saveRegisterUserTime(0);

        //connect all observers that logged out
        if (this.userLoginObservers != null && this.userLoginObservers.size() > 0)
            for (UserLoginObserver observer : this.userLoginObservers)
                observer.onUserLoggedOut();
    }

    /**
     * The sign-out happens only when the user taps the dialog, so until then the session and
     * cached data remain.
     */
    public void logoutAndShowLogin(final @NonNull MainFragmentActivity activity) {
        ErrorDialog.showMessageDialog(null,
                "Le mot de passe a chang\u00e9",
                view -> {
                    ErrorDialog.dismiss();
                    logout();
                    goToLoginView(activity);
                }, activity);
    }

    // Go to home and open login Dialog
    private void goToLoginView(@NonNull MainFragmentActivity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("fromMenuLoginBundle", true);

        activity.overridePendingTransition(R.anim.activity_slide_up, R.anim.no_change);

        // mark the logout menu item as the current one
        // so I don't need to go and select the menu item again
        UserManager.getInstance().setCurrentMenuItemOpened(MenuItemsEnum.MENU_ITEM_LOGOUT);
        // The logout menu item is marked current before returning to home, so the menu shows it
        // selected without a second selection. isBackToRoot is also set before the login screen
        // starts.
        activity.popToHome(activity, false);
        MainHomeFragmentActivity.isBackToRoot = true;
        activity.startActivity(intent);
    }


    public boolean isUserLoggedIn() {
        return (user != null);
    }

    public boolean isUserSubscriber() {
        return (user != null && user.isSubscribeUser());
    }

    public String getSubscriberCode() {
        return (user != null ? user.getSubscriberCode() : null);
    }

    private void saveLoggedInUser(User user) {

        SharedPreferenceData preferences = Utilities.instance().getShared();
        if (null != preferences && null != gson) {
            // TODO: The order of arguments would be better: (key,object,file) Better naming
            preferences.save("prefUserKey", (user != null ? gson.toJson(user) : ""), "prefUserFile");
        }
    }

    /**
     * Returns null when nothing is stored or the stored string is empty. Otherwise the JSON
     * written by saveLoggedInUser is parsed back into a User.
     */
    private User getSavedLoggedInUser() {
        SharedPreferenceData preferences = Utilities.instance().getShared();
        if (null != preferences && null != gson) {
            Object object = preferences.get("prefUserKey", String.class, "prefUserFile");
            String json = object.toString();
            if (!Utilities.isNullString(json))
                return gson.fromJson(json, User.class);
        }
        return null;
    }

    public void saveLastLoggedInEmail(String email) {
        SharedPreferenceData preferences = Utilities.instance().getShared();
        if (null != preferences) {
            // TODO: The order of arguments would be better: (key,object,file) Better naming
            preferences.save("lastLoggedinEmailKey", email, "prefUserFile");
        }
    }

    public String getLastLoggedInEmail() {
        SharedPreferenceData preferences = Utilities.instance().getShared();
        if (null != preferences) {
            Object object = preferences.get("lastLoggedinEmailKey", String.class, "prefUserFile");
            return object.toString();
        }
        return null;
    }

    public void saveLastLoggedInType(boolean abonne) {
        SharedPreferenceData preferences = Utilities.instance().getShared();
        if (null != preferences) {
            // TODO: The order of arguments would be better: (key,object,file) Better naming
            preferences.save("lastLoggedinTypeKey", abonne, "prefUserFile");
        }
    }

    public boolean isAbonneLastLoggedInType() {
        SharedPreferenceData preferences = Utilities.instance().getShared();
        if (null != preferences) {
            Object object = preferences.get("lastLoggedinTypeKey", Boolean.class, "prefUserFile");
            // Parses the stored value's text, so any text other than "true" (ignoring case) reads
            // as false.
            return Boolean.valueOf(object.toString());
        }
        return false;
    }

    /**
     * Milliseconds since the epoch, as read by getTokenPasswordExpireDate through setTimeInMillis.
     * Zero clears the value.
     */
    public void saveRegisterUserTime(long timestamp) {
        SharedPreferenceData preferences = Utilities.instance().getShared();
        if (null != preferences) {
            preferences.save("regUserTimeKey", timestamp, "prefUserFile");
        }

    }

    /**
     * Returns 0, meaning no registration, when preferences are unavailable.
     */
    private long getLastRegisteredUserTime() {
        SharedPreferenceData preferences = Utilities.instance().getShared();
        if (null != preferences && null != gson) {
            Object object = preferences.get("regUserTimeKey", Long.class, "prefUserFile");
            return Long.valueOf(object.toString());
        }
        return 0;

    }

    /**
     * Builds a new Timer each call, cancelling the previous one first.
     */
    public void scheduleExpiringTokenPass() {

        // get tokenPass expire date
        Date tokenPassExpireDate = getTokenPasswordExpireDate();

        // Cancels before the null check, so a call with no pending expiry also clears any old
        // timer.
        cancelScheduledExpireTokenPass();
        if (tokenPassExpireDate == null) {
            return;
        }

        Logger.instance().v("Expire_toke", "Expire in: " + tokenPassExpireDate, false);

        // decide if token pass is expired
        tokenPassExpireTimerTask = new TimerTask() {
            // Runs on the Timer's own background thread. It shows the timeout dialog on the static
            // main activity and then signs out.
            public void run() {

                Logger.instance().v("Expire_toke", "Expired - Timer task", false);

                Context ctx = AlphaTaxiApplication.getContext();
                // show dialog to indicate App's timeout
                ErrorDialog.showMessageDialog(
                        ctx.getString(R.string.attention),
                        ctx.getString(R.string.error_token_pass_expired),
                        MainFragmentActivity.mainFragmentActivity);

                UserManager.this.logout();
            }
        };

        tokenPassExpireTimer = new Timer();
        // The date comes from getTokenPasswordExpireDate, which returns only future times, so the
        // task waits until the 24 hours are up.
        tokenPassExpireTimer.schedule(tokenPassExpireTimerTask, tokenPassExpireDate);
    }

    private void cancelScheduledExpireTokenPass() {

        if (tokenPassExpireTimerTask != null) {
            // The task and the timer are both cancelled and nulled, so a later schedule never
            // reuses a cancelled Timer, which would refuse new tasks.
            tokenPassExpireTimerTask.cancel();
            tokenPassExpireTimerTask = null;
        }

        if (tokenPassExpireTimer != null) {
            tokenPassExpireTimer.cancel();
            tokenPassExpireTimer.purge();
            tokenPassExpireTimer = null;
        }

    }

    /**
     * Example: registration at 09:00 on one day gives an expiry at 09:00 the next day. At 08:00 on
     * that day the expiry date is returned; at 10:00 the result is null.
     */
    private Date getTokenPasswordExpireDate() {

        long lastRegisteredUserTime = getLastRegisteredUserTime();

        if (lastRegisteredUserTime != 0) {

            // The token password is valid for 24 hours from the registration time.
            Calendar validDateCalendar = Calendar.getInstance();
            validDateCalendar.setTimeInMillis(lastRegisteredUserTime);
            validDateCalendar.add(Calendar.HOUR_OF_DAY, 24);

            // validDate is after now ----> token pass not expired
            if (Calendar.getInstance().before(validDateCalendar)) {
                return validDateCalendar.getTime();
            }

            // token pass expired
            return null;

        }

        // no registration time saved ---> no token pass to expire
        return null;
    }

    public boolean isTokenPasswordExpired() {
        // True only when a registration time exists and its 24 hours have passed. With no
        // registration it is false, even though the expiry date is also null.
        return getLastRegisteredUserTime() != 0 && getTokenPasswordExpireDate() == null;
    }

    //AkosCBUser
    public boolean isAkosCBUser() {
        return user != null && user.isAkosCBUser();
    }

    /**
     * Add A new User Login Observers
     *
     * @param observer observer
     */
    public synchronized void addLoginObserver(UserLoginObserver observer) {
        // Removing first prevents duplicates. Adding an observer again moves it to the end of the
        // notification order.
        removeLoginObserver(observer);
        this.userLoginObservers.add(observer);
    }

    /**
     * Remove Observer from a list of observers
     *
     * @param observer observer
     */
    public synchronized void removeLoginObserver(UserLoginObserver observer) {
        this.userLoginObservers.remove(observer);
    }

    /**
     * Builds an HTTP Basic header from "userName:password" in Base64 without line breaks. It falls
     * back to the token password when the password is empty, and returns null when signed out.
     */
    public String getBasicUserAuth() {
        if (user != null) {
            String password = user.getPassword();
            if (Utilities.isNullString(password))
                password = user.getTokenPassword();
            return "Basic " + Base64.encodeToString((user.getUserName() + ":" + password).getBytes(), Base64.NO_WRAP);
        }

        return null;
    }

    /* *********************************************************************************************
    LEGALES MANAGEMENT METHODS
    ********************************************************************************************* */
    public void setLegales(String legales) {
        this.legales = legales;
    }

    public String getLegales() {
        return legales;
    }

    /* *********************************************************************************************
    CURRENT OPENED MENU ITEM MANAGEMENT METHODS
    ********************************************************************************************* */
    public void setCurrentMenuItemOpened(MenuItemsEnum currentMenuItemOpened) {
        this.currentMenuItemOpened = currentMenuItemOpened;
    }

    public MenuItemsEnum getCurrentMenuItemOpened() {
        return currentMenuItemOpened;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    /* *********************************************************************************************
    USER FEATURES PERMISSIONS METHODS
    ********************************************************************************************* */
    public boolean canDoDeferredBookingAt(Date date) {
        // A deferred booking needs a signed-in user with the deferred feature and a date inside
        // the allowed days and hours.
        return this.isUserLoggedIn()
                && this.user.hasDiffere()
                && this.isBookingDateAllowed(date);
    }

    /**
     * Uses the profile from ProfileManager rather than the user's own, and uses the date only to
     * check that the preferred card expires after it.
     */
    public boolean canDoCBBookingAt(Date date) {

        Card prefCard = CardsManager.getInstance().getPreferredCard();
        Profile userProfile = ProfileManager.getInstance().getProfile();

        return this.isAkosCBUser()
                && userProfile != null && userProfile.canBeUsedForBooking()
                && prefCard != null && prefCard.getExpirationDate() != null && prefCard.getExpirationDate().after(date);
    }
}
