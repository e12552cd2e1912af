/*
 * Runs the home booking screen, where three numbered row fragments (departure, date, options)
 * summarize the booking request held by BookingManager. Tapping a row slides copies of the rows
 * apart and reveals one inner sub-fragment for editing that request. onOpenRowView and
 * onRowViewClosed share currentOpenedRow, the animation header view, animRowFragments and the
 * queued homeRowOpen/bundleHomeRowOpen, so each open must wait for the previous close's delayed
 * cleanup. The validate button either lets the open sub-fragment validate and close, or runs the
 * booking checks in doBooking before the summary screen is shown. Login, messages-flag and
 * card-update callbacks refresh the messages button, the flags and the rows, and options and date
 * limits are fetched when they are still missing.
 */
package com.selrolin.android.view.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.DateDelayOperation;
import com.selrolin.android.controller.backend.OptionsOperation;
import com.selrolin.android.controller.managers.AkosCBManager;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.controller.managers.MessagesManager;
import com.selrolin.android.controller.managers.MessagesObserver;
import com.selrolin.android.controller.managers.OptionsManager;
import com.selrolin.android.controller.managers.ProfileManager;
import com.selrolin.android.controller.managers.UserLoginObserver;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.gcm.GCMManager;
import com.selrolin.android.model.AkosCBConfig;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.Card;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.POI;
import com.selrolin.android.model.Profile;
import com.selrolin.android.model.Specific;
import com.selrolin.android.model.User;
import com.selrolin.android.utils.AkosCB;
import com.selrolin.android.view.MainProfileFormFragmentActivity;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.fragments.home.HomeRow;
import com.selrolin.android.view.fragments.home.HomeRowFragment;
import com.selrolin.android.view.fragments.home.HomeSubFragment;
import com.selrolin.android.view.fragments.location.DepartureMapFragment;
import com.selrolin.android.view.fragments.location.PopupHolder;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.AkosCBDialog;
import net.cysalix.android.common.helper.AppAnimation;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * Registers for login and messages changes from onCreate to onDestroy, and for back presses and
 * card updates from onResume to onPause, so back handling and card refreshes only happen while the
 * screen is in the foreground.
 */
public class HomeFragment extends Fragment implements FragmentBackObserver, RequestObserver, UserLoginObserver, MessagesObserver {
    /**
     * Request ids let handleRequestFinished tell results apart; only the options request attaches
     * this fragment as observer, so date-delay results never reach it.
     */
    private static final int REQUEST_ID_OPTIONS = 1;
    private static final int REQUEST_ID_DATE_DELAYS = 2;
    /**
     * Points at the latest instance, set in both onCreateView and onResume; this class never
     * clears it.
     */
    public static HomeFragment homeFragment;
    LinearLayout downLinearLayout;
    ImageView imageViewRequestTaxi;
    LinearLayout upLinearLayout;

    Handler handler;
    View headerView;

    RelativeLayout layoutHomeContainer;
    LinearLayout rowContainer;

    RelativeLayout layoutHomeInnerFragments;
    DepartureMapFragment fragmentHomeLocationParam;
    DateFragment fragmentHomeDatePicker;
    OptionsFragment fragmentHomeOptions;

    AlertDialog subscriberPOIDialog;
    AlertDialog subscriberPOIDateDialog;
    View headerView_Anim;
    /**
     * Null while the static rows are shown; otherwise the row whose sub-fragment is open, which
     * decides the cancel button, the validate action and what back does.
     */
    HomeRow currentOpenedRow;

    /**
     * One-shot request to open the departure row as soon as the view exists, consumed in
     * onViewCreated.
     */
    private boolean openLayoutDepart = false;
    /**
     * The three static row fragments from the layout, in display order; their position in this
     * list gives each row its displayed number.
     */
    private final List<HomeRowFragment> homeRowFragments = new ArrayList<HomeRowFragment>();

    /**
     * Root view cached across onCreateView calls so rows, sub-fragments and bindings are built
     * only once per instance.
     */
    View view;

    /**
     * Maps the open row to the layout container of its sub-fragment; only called from the open
     * animation's end, after currentOpenedRow has been set.
     */
    public View getCurrentOpenedFragmentContainer() {
        switch (currentOpenedRow) {
            case LAYOUT_DEPART:
                return getView().findViewById(R.id.fragmentHomeLocationParam);
            case LAYOUT_DATE:
                return getView().findViewById(R.id.fragmentHomeDatePicker);
            case LAYOUT_OPTIONS:
                return getView().findViewById(R.id.fragmentHomeOptions);
        }
        return null;
    }

    /**
     * Returns the sub-fragment that handles the open row, or null when only the static rows are
     * shown.
     */
    public HomeSubFragment getCurrentOpenedFragment() {
        if (currentOpenedRow == null) {
            return null;
        }
        switch (currentOpenedRow) {
            case LAYOUT_DEPART:
                return fragmentHomeLocationParam;
            case LAYOUT_DATE:
                return fragmentHomeDatePicker;
            case LAYOUT_OPTIONS:
                return fragmentHomeOptions;
        }
        return null;
    }

    BookingManager bookingManager = BookingManager.getInstance();


    /**
     * Undoes the card listener and back observer registrations from onResume so neither fires
     * while the screen is paused.
     */
    @Override public void onPause() {
        super.onPause();
        CardsManager.getInstance().removeListener(onCardsUpdated);
        MainFragmentActivity mainActivity = (MainFragmentActivity) getActivity();
        mainActivity.removeBackObserver(this);
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen because the activity's toolbar buttons, back
        // observers and row observers may have changed since the last visit; flags and the default
        // specific are recomputed for the same reason.
        super.onResume();
        homeFragment = this;
        Logger.instance().v("Home", "onResume " + homeFragment, false);
        handleButtonsEvents();
        MainFragmentActivity mainActivity = (MainFragmentActivity) getActivity();
        mainActivity.addBackObserver(this);
        MainFragmentActivity.isAppOpened = true;
        handleRowsFragments();

        checkAkosCbStatusIfLoggedIn();
        handleMessageButtonEvents();
        checkShowMessagesPopup();
        BookingManager.getInstance().recalculateDefaultSpecificity();
        CardsManager.getInstance().addListener(onCardsUpdated);
    }

    /**
     * Login and messages observers are added here and removed in onDestroy, so they stay active
     * even while the fragment is paused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserManager.getInstance().addLoginObserver(this);
        MessagesManager.getInstance().addMessagesObserver(this);
        checkAkosCbStatusIfLoggedIn();
    }

    @Override
    @Nullable public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a cached view still attached to a different
        // container is detached before being returned again.
        if (view != null) {//already created
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(view);
            }
            return view;
        }
        handler = new Handler();
        HomeFragment.homeFragment = this;

        // The options request reports back to handleRequestFinished, which sets the default option
        // on success.
        if (!OptionsManager.getInstance().areOptionsFilled()) {
            getOptionsUpdated();
        }

        // Registers for push messages when no registration id is stored yet.
        if (Utilities.isNullString(GCMManager.getInstance().getRegid())) {
            GCMManager.getInstance().doRegister(getActivity(), true);
        }


        // Inflated before bindVariables, because that method looks everything up inside this view.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.home, container, false);
        bindVariables();
        // Each row is appended and then numbered with the list size, giving departure 1, date 2
        // and options 3; this runs once per instance because later calls return the cached view.
        HomeRowFragment homePlaceRowFragment = (HomeRowFragment) getFragmentManager().findFragmentById(R.id.homePlaceRowFragment);
        homeRowFragments.add(homePlaceRowFragment);
        homePlaceRowFragment.setNumber(String.valueOf(homeRowFragments.size()));

        HomeRowFragment homeDateRowFragment = (HomeRowFragment) getFragmentManager().findFragmentById(R.id.homeDateRowFragment);
        homeRowFragments.add(homeDateRowFragment);
        homeDateRowFragment.setNumber(String.valueOf(homeRowFragments.size()));

        HomeRowFragment homeOptionRowFragment = (HomeRowFragment) getFragmentManager().findFragmentById(R.id.homeOptionRowFragment);
        homeRowFragments.add(homeOptionRowFragment);
        homeOptionRowFragment.setNumber(String.valueOf(homeRowFragments.size()));

        // Date limits are requested only if BookingManager has not already asked for them; no
        // observer is attached, so the result is handled elsewhere.
        if (!BookingManager.getInstance().isDateDelayRequested()) {
            getDateLimits();
        }
        handleButtonsEvents();
        handleMessageButtonEvents();
        updateValues();
        checkAkosCbStatusIfLoggedIn();
        checkShowMessagesPopup();
        return view;
    }

    /**
     * Flag checks need a logged-in user; without one the previous message flags are left as they
     * are.
     */
    private void checkAkosCbStatusIfLoggedIn() {
        if (UserManager.getInstance().getUser() != null) {
            checkAkosCBStatus();
        }
    }

    /**
     * Caches the layout views and the three sub-fragments found in the layout; needs view to be
     * inflated first.
     */
    private void bindVariables() {

        layoutHomeInnerFragments = view.findViewById(R.id.layoutHomeInnerFragments);

        upLinearLayout = view.findViewById(R.id.upLinearLayout);
        downLinearLayout = view.findViewById(R.id.downLinearLayout);
        layoutHomeContainer = view.findViewById(R.id.layoutHomeContainer);

        imageViewRequestTaxi = view.findViewById(R.id.homeHeaderImage);
        rowContainer = view.findViewById(R.id.rowContainer);

        fragmentHomeLocationParam = (DepartureMapFragment) getFragmentManager().findFragmentById(R.id.fragmentHomeLocationParam);
        fragmentHomeDatePicker = (DateFragment) getFragmentManager().findFragmentById(R.id.fragmentHomeDatePicker);
        fragmentHomeOptions = (OptionsFragment) getFragmentManager().findFragmentById(R.id.fragmentHomeOptions);

        headerView = view.findViewById(R.id.homeHeader);
        // Inflated once with no parent and reused as the header of every open animation;
        // onOpenRowView uses its parent to tell whether a close cleanup is still pending.
        headerView_Anim = getLayoutInflater(null).inflate(R.layout.home_header, null);
    }

    private void getOptionsUpdated() {
        OptionsOperation getOptionsRequest = new OptionsOperation(REQUEST_ID_OPTIONS, false, getActivity());
        getOptionsRequest.addRequestObserver(this);
        getOptionsRequest.execute();
    }

    private void getDateLimits() {
        DateDelayOperation getDateLimitsRequest = new DateDelayOperation(REQUEST_ID_DATE_DELAYS, false, getActivity());
        getDateLimitsRequest.execute();
    }

    /**
     * May be called off the UI thread, so the button update is posted to the UI thread; it is
     * skipped while the fragment is detached.
     */
    @Override
    public void messagesFlagChanged(boolean newState) {
        final MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       handleMessageButtonEvents();
                                   }
                               });
    }

    /**
     * Enables the activity's messages button with a click that opens the highest-priority message
     * dialog, or disables the button when there are no messages.
     */
    final void handleMessageButtonEvents() {
        final MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (MessagesManager.getInstance().hasMessages()) {
            activity.enableMessagesButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMessagesPopup();
                }
            });
        } else {
            activity.disableMessagesButton();
        }
    }

    /**
     * Sets up the toolbar for the current state: cancel only while a row is open, validate always,
     * and the header image starts a fresh booking request.
     */
    final void handleButtonsEvents() {
        final MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        activity.enableMenuButton(null);

        if (currentOpenedRow != null) {
            ((MainFragmentActivity) getActivity()).enableCancelButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeFragment.this.onCancelPressed();
                }
            });
        } else {
            ((MainFragmentActivity) getActivity()).disableCancelButton();
        }
        activity.enableValidateButton(getString(R.string.validate), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.onValiderPressed();
            }
        });

        imageViewRequestTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.resetBookingRequest();
            }
        });
    }

    /**
     * Shows the messages tooltip only when messages exist and the fragment is attached.
     */
    private void checkShowMessagesPopup() {
        if (MessagesManager.getInstance().hasMessages()) {
            MainFragmentActivity activity = (MainFragmentActivity) getActivity();
            if (activity != null) {
                activity.showMessagesToolTip();
            }
        }
    }

    public void onCancelPressed() {
        goBack();
    }

    /**
     * With a row open, the sub-fragment checks its input against the shared booking request and
     * returns true when the row may close; false keeps it open.
     */
    public void onValiderPressed() {
        if (currentOpenedRow != null) { // A row fragment is opened
            if (getCurrentOpenedFragment().validatePressed(bookingManager.getBookingRequest())) {
                onRowViewClosed(null);
            }
        } else {
            doBooking();
        }
    }

    /**
     * Checks run in order and the first failure stops the booking. For example, a subscriber whose
     * address is a POI with a request date and no comment in the options gets the later-date
     * dialog; with no date, the POI dialog instead, whose OK leads to the summary. Non-subscribers
     * skip both checks.
     */
    private void doBooking() {
        BookingRequest bookingRequest = bookingManager.getBookingRequest();

        // A missing payment specific is replaced by the cash specific before any other check.
        if (bookingRequest.getPaymentSpecific() == null) {
            selectCashSpecific();
        }
        if (bookingRequest.getAddress() == null) {
            ErrorDialog.showMessageDialog(null, getString(R.string.home_empty_address), getActivity());
            return;
        } else if (UserManager.getInstance().isUserSubscriber() && bookingRequest.getAddress() instanceof POI && !bookingRequest.hasCommentInOptions() &&
                   bookingRequest.getRequestDate() != null) {
            showDialogForSubscriberLaterDate();
            return;
        } else if (UserManager.getInstance().isUserSubscriber() && bookingRequest.getAddress() instanceof POI && bookingRequest.getRequestDate() == null) {
            showDialogForSubscriberPOI((POI) bookingRequest.getAddress());
            return;
        } else if (!BookingManager.getInstance().hasValidDate()) {
            DateFragment.showNotAllowedDateMsg(getActivity());
            return;
        } else if (!bookingRequest.isValidDestination(bookingRequest.getAddressDestination())) {
            showDestinationDialog();
            return;
        }

        openSummaryScreen();
    }

    /**
     * Replaces every request specific with just the cash specific, or with an empty list when no
     * cash specific exists.
     */
    private void selectCashSpecific() {
        List<Specific> specifics = new ArrayList<Specific>();
        if (OptionsManager.getInstance().getCashSpecific() != null) {
            specifics.add(OptionsManager.getInstance().getCashSpecific());
        }
        bookingManager.getBookingRequest().setRequestSpecifics(specifics);
    }

    /**
     * Informational only; the OK button just closes the dialog.
     */
    private void showDestinationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.attention));
        alertDialogBuilder.setMessage("Veuillez pr\u00e9ciser une destination.");
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * OK closes any open row, then opens the options row on a later turn of the message loop; if a
     * close cleanup is still running, the open is queued through homeRowOpen. Cancel only closes
     * the row.
     */
    private void showDialogForSubscriberLaterDate() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.attention));
        alertDialogBuilder.setMessage(getString(R.string.date_subscriber_comment));
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                homeObserver.onRowViewClosed();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        homeObserver.onOptionsRowPressed();
                    }
                }, 0);
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                homeObserver.onRowViewClosed();
            }
        });
        // Dismisses an earlier copy still on screen so at most one of these dialogs is visible.
        if (subscriberPOIDateDialog != null && subscriberPOIDateDialog.isShowing()) {
            subscriberPOIDateDialog.dismiss();
        }
        subscriberPOIDateDialog = alertDialogBuilder.create();
        subscriberPOIDateDialog.show();
    }

    /**
     * Opens the summary with the current booking request as a new fragment on the activity's
     * stack.
     */
    private void openSummaryScreen() {
        SummaryFragment fragment = SummaryFragment.newInstance(bookingManager.getBookingRequest());
        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        activity.launchNewFragment(fragment, true);
    }

    /**
     * Asks BookingManager to replace the request, resets the map location and then redraws the
     * rows from the new request.
     */
    public void resetBookingRequest() {
        Log.i("HOME_FRAGMENT", "reset booking");
        BookingManager.getInstance().getNewBookingRequest();
        if (fragmentHomeLocationParam != null) {
            fragmentHomeLocationParam.resetLocation();
        }
        updateValues();
    }


    /**
     * Opens a row by cloning the header and every row into the up and down containers, hiding the
     * static rows and sliding the two containers apart; when the slide ends, only the chosen
     * sub-fragment is shown and given the booking request.
     */
    final void onOpenRowView(final HomeRow row) {
        Logger.instance().v("onOpenRowView", row, false);
        // The close's cleanup runs 200 ms after its slide and opens a queued row itself.
        if (headerView_Anim.getParent() != null) {
            homeRowOpen = row;
            return;
        }
        // Set before the slide starts because the end listener looks up the sub-fragment through
        // it.
        currentOpenedRow = row;
        // Keeps the upper container drawn above its siblings while it slides.
        upLinearLayout.bringToFront();
        AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the animation ends, hide all fragments and show only the opened one
                view.findViewById(R.id.fragmentHomeLocationParam).setVisibility(View.GONE);
                view.findViewById(R.id.fragmentHomeDatePicker).setVisibility(View.GONE);
                view.findViewById(R.id.fragmentHomeOptions).setVisibility(View.GONE);

                HomeSubFragment openedFragment = getCurrentOpenedFragment();
                if (openedFragment != null) {
                    openedFragment.setHomeObserver(homeObserver);
                    getCurrentOpenedFragmentContainer().setVisibility(View.VISIBLE);
                    openedFragment.onFragmentOpened(bookingManager.getBookingRequest());
                    // An options bundle queued with the row is only used by the date sub-fragment
                    // and is cleared after use so it applies to one open.
                    if (openedFragment instanceof DateFragment && bundleHomeRowOpen != null) {
                        DateFragment dateFragment = ((DateFragment) openedFragment);
                        dateFragment.openTabs(bundleHomeRowOpen);
                        bundleHomeRowOpen = null;
                    }

                    layoutHomeInnerFragments.setVisibility(View.VISIBLE);
                    layoutHomeInnerFragments.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                    handleRowsFragments();
                    ((MainFragmentActivity) getActivity()).enableCancelButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goBack();
                        }
                    });
                }
            }
        };

        // Position of the tapped row in the current order; it decides both the up/down split and
        // how far the upper container slides.
        int rowPosition = getHomeRowOrder().indexOf(row);
        if (rowPosition == -1) {
            throw new IllegalArgumentException("The row doesn  exist int this homeView");
        }


        // headerView_Anim is inflated once in bindVariables and added here on every open.
        // onRowViewClosed removes all views from upLinearLayout, so a close must come before the
        // next open; an open before that cleanup is queued at the top of this method.
        upLinearLayout.addView(headerView_Anim, 0);

        // Rows up to and including the tapped one go to the upper container, the rest to the lower
        // one. For the date row at index 1, departure and date go up and options goes down,
        // numbered 1, 2 and 3 like the static rows.
        for (int i = 0; i < getHomeRowOrder().size(); ++i) {
            HomeRow enumRow = getHomeRowOrder().get(i);
            HomeRowFragment homeRowFragment = HomeRow.getNewInstance(enumRow);
            animRowFragments.add(homeRowFragment);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add((i <= rowPosition) ? R.id.upLinearLayout : R.id.downLinearLayout, homeRowFragment).commit();
            homeRowFragment.setNumber(Integer.toString(i + 1));
        }

        // Hides the static rows so only the animated copies are visible during the slide.
        rowContainer.setVisibility(View.GONE);

        // Slide distance is the header height plus one row height per unit of number. With a 100
        // px header and 60 px rows, date gives -(100 + 60) = -160, options gives -220, and
        // departure is bumped from 0 to 1 so it also gives -160.
        float number = rowPosition;
        if (row.equals(HomeRow.LAYOUT_DEPART)) {
            number += 1;
        }
        float halfFactor = 1.0f;
        int marginTranslation = (int) -((getResources().getDimension(R.dimen.home_header_height) + number * getResources().getDimension(R.dimen.home_row_height)) * halfFactor);
        // The lower container moves down by a full screen height, which puts it off screen.
        int down_anim_space = Utilities.getScreenHeight(getActivity());
        AppAnimation.animateVerticallySliding(view.findViewById(R.id.upLinearLayout), 0, marginTranslation, animationListener);
        AppAnimation.animateVerticallySliding(view.findViewById(R.id.downLinearLayout), 0, down_anim_space, null);


    }

    /**
     * Closes the open row by sliding both containers back, then restores the static rows and
     * buttons; when no row is open it does nothing.
     */
    public void onRowViewClosed(final RowView rowToClose) {
        Logger.instance().v("onRowViewClosed", currentOpenedRow, false);
        if (currentOpenedRow == null) {
            return;
        }

        // Redraws the static rows so edits made in the sub-fragment appear once they are shown
        // again.
        updateValues();
        MainFragmentActivity mainActivity = (MainFragmentActivity) getActivity();
        mainActivity.hideKeyboard();

        fragmentHomeLocationParam.setFragmentOnScreen(false);

        AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The 200 ms cleanup runs after the slide has ended, so the animated copies are
                // removed only after they are back in place.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the upper container also detaches the animation header, which
                        // lets the next onOpenRowView go ahead instead of queueing.
                        upLinearLayout.removeAllViews();
                        downLinearLayout.removeAllViews();

                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        // The removals are committed with commitAllowingStateLoss because this
                        // runs from a delayed handler that may fire after state has been saved.
                        Iterator<HomeRowFragment> iterator = animRowFragments.iterator();
                        while (iterator.hasNext()) {
                            Fragment homeRowFragment = iterator.next();
                            fragmentTransaction.remove(homeRowFragment);
                        }

                        fragmentTransaction.commitAllowingStateLoss();
                        // Emptied so the next open starts with a fresh set of animated copies.
                        animRowFragments.clear();

                        if (homeRowOpen != null) {
                            onOpenRowView(homeRowOpen);
                            homeRowOpen = null;
                        }
                    }
                }, 200);

                // When all animations are over, the row fragments reappear
                headerView.setVisibility(View.VISIBLE);
                rowContainer.setVisibility(View.VISIBLE);
                layoutHomeContainer.refreshDrawableState();
                layoutHomeContainer.postInvalidate();
                ((MainFragmentActivity) getActivity()).showFooter();
                // currentOpenedRow is already null by the time the slide ends, so these calls set
                // the toolbar up for the row list, hiding cancel.
                handleButtonsEvents();
                handleMessageButtonEvents();
                handleRowsFragments();

                // The caller's callback runs only after the closing slide has finished.
                if (rowToClose != null) {
                    rowToClose.onViewClosed();
                }
            }
        };

        layoutHomeInnerFragments.setVisibility(View.GONE);
        AppAnimation.animateVerticallySliding(view.findViewById(R.id.downLinearLayout), Utilities.getScreenHeight(getActivity()), 0, null);
        // The upper container restarts from minus the header height rather than from the offset
        // used when opening.
        AppAnimation.animateVerticallySliding(view.findViewById(R.id.upLinearLayout), headerView.getHeight() * (-1), 0, animationListener);

        // Only the departure sub-fragment is told it closed; this check has to come before
        // currentOpenedRow is cleared.
        if (currentOpenedRow == HomeRow.LAYOUT_DEPART) {
            fragmentHomeLocationParam.onFragmentClosed();
        }
        currentOpenedRow = null;
    }

    /**
     * Pushes the current booking request into each static row fragment.
     */
    private void updateValues() {
        for (HomeRowFragment homeRowFragment : homeRowFragments) {
            homeRowFragment.updateValues(bookingManager.getBookingRequest());
        }
    }


    /**
     * Like updateValues but also re-attaches the observer and skips missing rows; used after
     * resume and after each open or close.
     */
    final void handleRowsFragments() {
        for (HomeRowFragment homeRowFragment : homeRowFragments) {
            if (homeRowFragment != null) {
                homeRowFragment.setHomeObserver(homeObserver);
                homeRowFragment.updateValues(bookingManager.getBookingRequest());
            }
        }
    }

    /**
     * Holds the lock on the booking request object so the recalculation does not interleave with
     * other blocks synchronized on that same object.
     */
    private void setDefaultOption() {
        synchronized (bookingManager.getBookingRequest()) {
            bookingManager.recalculateDefaultSpecificity();
        }
    }


    /**
     * With no row open, back sends the whole task to the background instead of closing it; with a
     * row open, a visible popup is hidden first and only a second back closes the row.
     */
    public void goBack() {
        if (currentOpenedRow == null) {
            getActivity().moveTaskToBack(true);
        } else {
            HomeSubFragment fragment = getCurrentOpenedFragment();
            if (fragment instanceof PopupHolder) {
                PopupHolder fragmentWithPopup = (PopupHolder) fragment;
                if (fragmentWithPopup.isPopupOnScreen()) {
                    fragmentWithPopup.setPopupsVisibility(false);
                    return;
                }
            }
            onRowViewClosed(null);
        }
    }

    /**
     * The message includes the POI's precision; OK goes to the summary, and there is no cancel
     * button.
     */
    private void showDialogForSubscriberPOI(POI poi) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.attention));
        alertDialogBuilder.setMessage(String.format(getString(R.string.loc_maps_poi_subscriber), poi.getPrecision()));
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openSummaryScreen();
            }
        });
        if (subscriberPOIDialog != null && subscriberPOIDialog.isShowing()) {
            subscriberPOIDialog.dismiss();
        }
        subscriberPOIDialog = alertDialogBuilder.create();
        subscriberPOIDialog.show();
    }

    @Override
    public void updateStatus(Integer requestId, String status) {
        Logger.instance().v("Options-Update Status", requestId + " " + status, false);
    }

    /**
     * Only the options request is handled. An HTTP error shows a timeout message, a connection
     * message for status -1, or the server's text when non-empty; any other outcome with a
     * non-null result recomputes the default option.
     */
    @Override
    public void handleRequestFinished(Integer requestId, Throwable error, Object result) {
        Logger.instance().v("Options-Request Finished", requestId + " " + error + result, false);

        if (REQUEST_ID_OPTIONS == requestId) {
            if (error != null && error instanceof CTHttpError) {
                CTHttpError ctError = (CTHttpError) error;
                int errorStatusCode = ctError.getStatusCode();
                String errorMsg = ctError.getErrorMsg();
                if (RequestHandler.isRequestTimedOut(errorStatusCode)) {
                    ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
                } else if (errorStatusCode == -1) {
                    ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());    // Connection error
                } else if (!Utilities.isNullString(errorMsg)) {
                    ErrorDialog.showMessageDialog(null, errorMsg, getActivity());
                }
            } else if (result != null) {
                setDefaultOption();
            }
        }
    }

    /**
     * Clears the stored identity card and passport images before opening the profile form, which
     * starts with no transition animation.
     */
    private void showProfileActivity() {
        ProfileManager.getInstance().setIdentityCardRectoImage(null);
        ProfileManager.getInstance().setIdentityCardVersoImage(null);
        ProfileManager.getInstance().setPassportImage(null);
        Intent intent = new Intent(getActivity(), MainProfileFormFragmentActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void requestCanceled(Integer requestId, Throwable error) {
        Logger.instance().v("Options-Request Canceled", requestId + " " + error, false);
    }

    /**
     * The activity routes back presses here while this fragment is registered in onResume.
     */
    @Override
    public void onBack() {
        Logger.instance().v("Home Fragment-", "OnBack", false);
        goBack();
    }

    /**
     * Callbacks that the row fragments and sub-fragments use to ask this fragment to open, close
     * or chain rows.
     */
    public interface HomeObserver {
        public void onDepartRowPressed();

        public void onDateRowPressed();

        public void onDestinationRowPressed();

        public void onOptionsRowPressed();

        public void onRowViewClosed();

        public void onRowViewClosed(RowView rowView);

        public void getBackFromEmptySavedAddressScreen();

        public void openViewAfterClosed(HomeRow homeRow);

        public void onOpenViewAndClosed(HomeRow homeRow);

        public void onOpenViewAndClosed(HomeRow homeRow, Bundle options);
    }


    /**
     * Notified after the closing slide of a row has finished.
     */
    public interface RowView {
        public void onViewClosed();
    }

    /**
     * Row presses toggle: they open their row when none is open and otherwise close the open one.
     */
    HomeObserver homeObserver = new HomeObserver() {

        @Override
        public void onDepartRowPressed() {
            if (currentOpenedRow == null) {
                HomeFragment.this.onOpenRowView(HomeRow.LAYOUT_DEPART);
            } else {
                onRowViewClosed();
            }
        }

        @Override
        public void getBackFromEmptySavedAddressScreen() {
            handleButtonsEvents();
            handleMessageButtonEvents();
        }

        // Needs an address first. A non-subscriber whose address is a POI gets no response at all
        // from a date row press.
        @Override
        public void onDateRowPressed() {
            if (bookingManager.getBookingRequest().getAddress() != null) {
                if (!UserManager.getInstance().isUserSubscriber() && bookingManager.getBookingRequest().getAddress() instanceof POI) {
                } else {
                    if (currentOpenedRow == null) {
                        HomeFragment.this.onOpenRowView(HomeRow.LAYOUT_DATE);
                    } else {
                        onRowViewClosed();
                    }
                }
            } else {
                ErrorDialog.showMessageDialog(null, getString(R.string.home_empty_address), getActivity());
            }
        }

        @Override
        public void onOptionsRowPressed() {
            if (bookingManager.getBookingRequest().getAddress() != null) {
                if (currentOpenedRow == null) {
                    HomeFragment.this.onOpenRowView(HomeRow.LAYOUT_OPTIONS);
                } else {
                    onRowViewClosed();
                }
            } else {
                ErrorDialog.showMessageDialog(null, getString(R.string.home_empty_address), getActivity());
            }

        }

        // The destination row opens the same departure layout as the departure row.
        @Override
        public void onDestinationRowPressed() {
            if (currentOpenedRow == null) {
                HomeFragment.this.onOpenRowView(HomeRow.LAYOUT_DEPART);
            } else {
                onRowViewClosed();
            }
        }

        @Override
        public void onRowViewClosed() {
            HomeFragment.this.onRowViewClosed(null);
        }

        @Override
        public void onRowViewClosed(RowView rowView) {
            HomeFragment.this.onRowViewClosed(rowView);
        }

        // Queues the row and then closes; the close's delayed cleanup opens the queued row.
        @Override
        public void onOpenViewAndClosed(HomeRow homeRow) {
            homeRowOpen = homeRow;
            onRowViewClosed(null);
        }

        @Override
        public void onOpenViewAndClosed(HomeRow homeRow, Bundle options) {
            homeRowOpen = homeRow;
            bundleHomeRowOpen = options;
            onRowViewClosed(null);
        }

        // Only queues the row; it opens when some later close finishes its cleanup.
        @Override
        public void openViewAfterClosed(HomeRow homeRow) {
            homeRowOpen = homeRow;
        }


    };
    /**
     * Row to open after the pending close cleanup; set by the observer and by onOpenRowView while
     * a cleanup is pending.
     */
    HomeRow homeRowOpen = null;
    /**
     * Extra options for the queued row, only read when it opens the date sub-fragment.
     */
    Bundle bundleHomeRowOpen = null;

    /**
     * Row copies added to the containers for one open animation, removed in the close cleanup.
     */
    List<HomeRowFragment> animRowFragments = new ArrayList<HomeRowFragment>();

    /**
     * Registers for push messages again for the new user and recomputes the message flags.
     */
    @Override
    public void onUserLoggedIn(User user) {
        GCMManager.getInstance().doRegister(getActivity(), true);
        checkAkosCBStatus();
    }

    /**
     * Starts a fresh booking; the flags are re-checked only if UserManager still reports a user.
     */
    @Override
    public void onUserLoggedOut() {
        resetBookingRequest();
        checkAkosCbStatusIfLoggedIn();
    }

    /**
     * Removes the observers that onCreate added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        UserManager.getInstance().removeLoginObserver(this);
        MessagesManager.getInstance().removeMessagesObserver(this);
    }

    /**
     * Every listed destination mode gives departure, date, options; any other value throws.
     */
    @NonNull
    private List<HomeRow> getHomeRowOrder()
    {
        switch (Consts.DESTINATION)
        {
            case DISABLED:
                return Arrays.asList(HomeRow.LAYOUT_DEPART, HomeRow.LAYOUT_DATE, HomeRow.LAYOUT_OPTIONS);
            case ENABLED:
            case REQUIRED:
                return Arrays.asList(HomeRow.LAYOUT_DEPART, HomeRow.LAYOUT_DATE, HomeRow.LAYOUT_OPTIONS);
        }

        throw new IllegalStateException("shouln't be reached, set the Consts.DESTINATION to a value");
    }


    /**
     * Derives the message flags from the profile status and documents state and from the card
     * lists. The expired-card flag is only updated when the user has a last call date; otherwise
     * it keeps its earlier value.
     */
    private void checkAkosCBStatus() {
        MessagesManager messagesManager = MessagesManager.getInstance();
        Profile profile = ProfileManager.getInstance().getProfile();
        CardsManager cardsManager = CardsManager.getInstance();
        messagesManager.setMandatorySubmissionNeeded(profile != null && "MANDATORY_SUBMISSION_NEEDED".equals(profile.getStatus()));
        messagesManager.setVoluntarySubmissionNeeded(profile != null && "VOLUNTARY_SUBMISSION_NEEDED".equals(profile.getStatus()));
        messagesManager.setDocumentsRefusedFlag(profile != null && profile.isDocumentsRefused());
        messagesManager.setExpiringCardFlag(!cardsManager.getExpiringCards().isEmpty());
        if (UserManager.getInstance().getUser() != null && UserManager.getInstance().getUser().getLastCallDate() != null) {
            messagesManager.setExpiredCardsFlag(!cardsManager.getExpiredCardsAfterDateAndSinceLastCreationDate(UserManager.getInstance().getUser().getLastCallDate()).isEmpty());
        }
    }

    /**
     * Shows only one dialog, chosen by priority: refused documents, mandatory submission,
     * voluntary submission, expired card, then expiring card.
     */
    private void showMessagesPopup() {
        MessagesManager messagesManager = MessagesManager.getInstance();

        if (messagesManager.isDocumentsRefusedFlag()) {
            final Profile profile = ProfileManager.getInstance().getProfile();
            String documentsRefusedReason = profile.getDocumentsRefusedReason();
            String documentRefusalMessage = profile.getDocumentsRefusedMessage();
            if (profile.isDocumentsRefused()) {
                String defaultDocumentRefusalTitle = getString(R.string.defaultDocumentRefusalTitle);
                // The refusal reason is translated with the default title as fallback; with no
                // reason, the default title is used.
                String documentRefusalTitle = documentsRefusedReason != null ? AkosCB.translateError(documentsRefusedReason, defaultDocumentRefusalTitle) : defaultDocumentRefusalTitle;
                showDocumentsRefusedDialog(documentRefusalMessage, documentRefusalTitle);
            }
        } else if (messagesManager.isMandatorySubmissionNeededFlag()) {
            showSubmissionNeededDialog(R.string.messages_mandatory_submission_needed);
        } else if (messagesManager.isVoluntarySubmissionNeededFlag()) {
            showSubmissionNeededDialog(R.string.messages_voluntary_submission_needed);
        } else if (messagesManager.isExpiredCardsFlag() && UserManager.getInstance().getUser() != null) {
            // The flag may be left from an earlier check, so the list is read again here.
            List<Card> expiredCards = CardsManager.getInstance().getExpiredCardsAfterDateAndSinceLastCreationDate(UserManager.getInstance().getUser().getLastCallDate());
            if (!expiredCards.isEmpty()) {
                showCreditCardExpiredDialog(R.string.messages_expired_card, expiredCards.get(0));
            }
        } else if (messagesManager.isExpiringFlag()) {
            List<Card> expiringCards = CardsManager.getInstance().getExpiringCards();
            if (!expiringCards.isEmpty()) {
                showCreditCardExpiringDialog(R.string.messages_mandatory_expiring, expiringCards.get(0));
            }
        }
    }

    /**
     * Shows the card alias and its expiration date formatted with the French locale; OK only
     * dismisses. Skipped while detached.
     */
    private void showCreditCardExpiredDialog(final int titleRes, final Card card) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AkosCBDialog.showMessageDialog(getString(R.string.attention),
                                       getString(titleRes, card.getAlias(), DateFormat.getDateInstance(DateFormat.YEAR_FIELD, Locale.FRANCE).format(card.getExpirationDate())),
                                       getString(R.string.ok), null, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AkosCBDialog.dismiss();
                    }
                }, null, null, activity);
    }

    /**
     * The message includes the days left before the card expires, computed by CardsManager.
     */
    private void showCreditCardExpiringDialog(final int titleRes, final Card card) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        int remainingDays = CardsManager.getDaysBeforeExpiring(card);
        AkosCBDialog.showMessageDialog(getString(R.string.attention),
                                       getString(titleRes, card.getAlias(), remainingDays),
                                       getString(R.string.ok), null, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AkosCBDialog.dismiss();
                    }
                }, null, null, activity);
    }

    private void showDocumentsRefusedDialog(final String documentRefusalMessage, final String documentRefusalTitle) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AkosCBDialog.showMessageDialog(documentRefusalTitle,
                                       documentRefusalMessage,
                                       getString(R.string.ok), null, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AkosCBDialog.dismiss();
                    }
                }, null, null, activity);
    }

    /**
     * The profile button dismisses the dialog and opens the profile form; the later button only
     * dismisses. The message is filled in with the mandatory limit.
     */
    private void showSubmissionNeededDialog(int stringId) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String mandatoryLimit = getMandatoryLimit();
        AkosCBDialog.showMessageDialog(getString(R.string.attention),
                                       getString(stringId, mandatoryLimit),
                                       null, getString(R.string.votre_profil), getString(R.string.plus_tard), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AkosCBDialog.dismiss();
                        showProfileActivity();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AkosCBDialog.dismiss();
                    }
                }, activity);
    }

    /**
     * Returns an empty string when no config is loaded; otherwise the limit cast to int, so 3.7
     * gives "3".
     */
    private String getMandatoryLimit() {
        AkosCBConfig akosCBConfig = AkosCBManager.getInstance().getConfig();
        if (akosCBConfig == null) {
            return "";
        }
        return String.valueOf((int) akosCBConfig.getMandatoryLimit());
    }

    /**
     * Registered in onResume; card changes may change the default payment specific, so it is
     * recomputed on the UI thread before the rows are redrawn.
     */
    private final CardsManager.OnCardsUpdated onCardsUpdated = new CardsManager.OnCardsUpdated() {
        @Override
        public void onCardsUpdated() {
            getActivity().runOnUiThread(new Runnable() { // IMPORTANT:updates UI
                @Override
                public void run() {
                    bookingManager.recalculateDefaultSpecificity();
                    updateValues();
                }
            });
        }
    };

    /**
     * Must be set before the view is created to take effect, since it is read only in
     * onViewCreated.
     */
    public void setOpenLayoutDepart(boolean openLayoutDepart) {
        this.openLayoutDepart = openLayoutDepart;
    }

    /**
     * Opens the departure row right after view creation when requested, then clears the request so
     * it happens once.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (openLayoutDepart) {
            onOpenRowView(HomeRow.LAYOUT_DEPART);
            this.openLayoutDepart = false;
        }
    }
}
