/*
 * Base activity for the app's main screens: it sets up a left drawer menu whose opening slides the
 * content sideways, a footer fragment whose buttons it drives, and one container where content
 * fragments are swapped in and out. Menu choices come in through handleMenuItemsClicking, which
 * starts other screens, logs out, or refreshes the screen already shown. The back key goes to
 * registered back observers while the fragment back stack is non-empty. Static flags shared by all
 * instances record whether the app went to the background, so that a later resume can check
 * connectivity and sign in again silently. onCreate must run before the other methods, because it
 * creates the handler, the observer list, the tooltip and the drawer and footer references they
 * all use.
 */
package com.selrolin.android.view.container;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.selrolin.android.R;
import com.selrolin.android.model.Consts;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.controller.managers.UserLoginObserver;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.User;
import com.selrolin.android.view.LoginActivity;
import com.selrolin.android.view.MainCard3DSFragmentActivity;
import com.selrolin.android.view.MainCard3DSProgressFragmentActivity;
import com.selrolin.android.view.MainCardRegistrationFragmentActivity;
import com.selrolin.android.view.MainCardsFragmentActivity;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.MainEstimationFragmentActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.MainLegalesFragmentActivity;
import com.selrolin.android.view.MainProfileFormFragmentActivity;
import com.selrolin.android.view.MainProfileFragmentActivity;
import com.selrolin.android.view.MainRegistrationFragmentActivity;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.fragments.ConfirmationFragment;
import com.selrolin.android.view.fragments.HomeFragment;
import com.selrolin.android.view.fragments.SummaryFragment;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * Abstract base class: subclasses supply onMenuHomeItemClicked. Each instance is registered as a
 * login observer from onCreate to onDestroy and receives the CALL_PHONE permission result used by
 * the contact dialog.
 */
@SuppressLint("NewApi")
public abstract class MainFragmentActivity extends FragmentActivity implements UserLoginObserver,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static footer fragment from the layout, looked up in onCreate. Every enable and disable
     * button method below forwards to it.
     */
    FooterFragment fragmentFooter;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    MenuFragment menuFragment;
    Tooltip.TooltipView messagesTooltip;
    /**
     * Stays null until onCreate creates it. callBack checks for null, and addBackObserver keeps at
     * most one observer per concrete class.
     */
    ArrayList<FragmentBackObserver> backObservers = null;
    LinearLayout mainContentLayout;
    /**
     * Drawer width in pixels from the menu_width dimension. onDrawerSlide multiplies it by the
     * slide offset to get how far the content moves.
     */
    private float menuWidth;
    /**
     * Created on the main thread in onCreate. popToRoot and the delayed home-menu work post to it.
     */
    Handler handler;

    /**
     * Start position of the next zero-length animation on the pre-Honeycomb slide path. It starts
     * at 0, the closed-drawer position.
     */
    private float lastTranslate = 0.0f;
    static final String TAG = "MainFragmentActivity";
    /**
     * Static, so shared by every main screen. isAppInBG is written 200 ms after a pause and
     * cleared by the next resume that acts on it.
     */
    public static boolean isAppOpened, isAppInBG;
    /**
     * Request id handed to the silent SigninOperation started by callLogin.
     */
    private static final int REQUEST_ID_LOGIN = 101;
    /**
     * Points at the most recently resumed instance and is reassigned on each onResume.
     */
    public static MainFragmentActivity mainFragmentActivity;


    @Override
    protected void onResume() {
        super.onResume();
        // Login state may have changed while this screen was paused, so the menu entries are
        // refreshed on each resume.
        menuFragment.handleMenuAppearance(UserManager.getInstance().isUserLoggedIn());
        mainFragmentActivity = MainFragmentActivity.this;
        isAppOpened = true;

        // isAppInBG is true only if the delayed check in onPause found the app in the background.
        // A resume after that either shows the offline dialog or signs in again silently.
        if (isAppInBG) {
            // Check if internet connection is available
            if (!Utilities.isOnline())
                UserManager.showOfflineConnDialog(MainFragmentActivity.this);
            else
                callLogin();
            // Cleared after handling, so one return from the background triggers at most one
            // connectivity check or sign-in.
            isAppInBG = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final MainFragmentActivity activity = this;
        // The background check runs 200 ms after the pause rather than at once, so it reflects
        // what is in front at that moment. A resume within that window reads the flag before this
        // task updates it.
        new Handler().postDelayed(() -> {
            isAppInBG = Utilities.isApplicationSentToBackground(activity);
            Logger.instance().v("MainActivity - OnPause", "isAppInBG: " + isAppInBG, false);
        }, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_fragment);
        handler = new Handler();

        // After a restore, the fragment manager may hold old content fragments. Every fragment
        // except the static menu and footer is removed, so the content container starts empty. A
        // null entry fails the f != null test and is skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment f : fragments) {
            if (!(f instanceof MenuFragment) && !(f instanceof FooterFragment) && f != null)
                transaction.remove(f);
        }
        transaction.commit();

        menuWidth = getResources().getDimension(R.dimen.menu_width);

        // Paired with removeLoginObserver in onDestroy. Without that removal the manager would
        // keep calling a destroyed activity.
        UserManager.getInstance().addLoginObserver(this);
        // The menu and footer are declared in main_fragment, so they are found by id rather than
        // added in code.
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(
                R.id.mainLeftPanelFragment);
        fragmentFooter = (FooterFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragmentFooter);
        mainContentLayout = findViewById(R.id.mainContentLayout);
        mDrawerLayout = findViewById(R.id.drawerLayoutContainer);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_launcher,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Closes any open soft keyboard once the drawer is fully open, so it does not
                // cover the menu.
                hideKeyboard();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // Moves the content along with the drawer. With menuWidth 300 px and slideOffset
                // 0.5, moveFactor is 150 px. At offset 1 the content is pushed the full drawer
                // width.
                float moveFactor = (menuWidth * slideOffset);

                // Honeycomb and later set translationX directly. Older versions fake it with a
                // zero-duration TranslateAnimation from lastTranslate to the new offset, with
                // fillAfter so the view stays where it ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mainContentLayout.setTranslationX(moveFactor);
                } else {
                    TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    mainContentLayout.startAnimation(anim);
                    lastTranslate = moveFactor;
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        backObservers = new ArrayList<FragmentBackObserver>();

        // The tooltip is anchored above the footer's messages area and set to close on touches
        // inside or outside and after a 10000 ms timeout. enableMenuButton's default listener and
        // disableMessagesButton hide it.
        View viewMessagesAnchor = findViewById(R.id.layoutFooterMessages);
        messagesTooltip =
                Tooltip.make(MainFragmentActivity.this,
                        new Tooltip.Builder(R.id.messagesToolTip)
                                .anchor(viewMessagesAnchor, Tooltip.Gravity.TOP)
                                .closePolicy(
                                        new Tooltip.ClosePolicy().insidePolicy(true, false)
                                                .outsidePolicy(true, false), 10000)
                                .activateDelay(800).showDelay(100)
                                .text(getString(R.string.you_have_a_message))
                                .withStyleId(R.style.messageTooltipLayout)
                                .typeface(UiEngine.Fonts.HELVETICANEUELTPRO_BDCN)
                                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT).build());
    }

    /**
     * Finishes every known main screen except the one passed in, so the home activity ends up on
     * top. Each screen is found through its static activity field and skipped when that field is
     * null. The caller itself is finished only when finishCaller is true.
     */
    public void popToHome(Activity act, boolean finishCaller) {

        // Each block below follows the same rule: finish that screen's live instance unless it is
        // the same type as act. A null static field means no instance to finish.
        if (!(act instanceof MainDemandesFragmentActivity)
                && (MainDemandesFragmentActivity.activity != null)) {
            MainDemandesFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainEstimationFragmentActivity)
                && (MainEstimationFragmentActivity.activity != null)) {
            MainEstimationFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainLegalesFragmentActivity)
                && (MainLegalesFragmentActivity.activity != null)) {
            MainLegalesFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainProfileFormFragmentActivity)
                && (MainProfileFormFragmentActivity.activity != null)) {
            MainProfileFormFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainRegistrationFragmentActivity)
                && (MainRegistrationFragmentActivity.activity != null)) {
            MainRegistrationFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainCardRegistrationFragmentActivity)
                && (MainCardRegistrationFragmentActivity.activity != null)) {
            MainCardRegistrationFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainCard3DSFragmentActivity)
                && (MainCard3DSFragmentActivity.activity != null)) {
            MainCard3DSFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainCard3DSProgressFragmentActivity)
                && (MainCard3DSProgressFragmentActivity.activity != null)) {
            MainCard3DSProgressFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainCardsFragmentActivity)
                && (MainCardsFragmentActivity.activity != null)) {
            MainCardsFragmentActivity.activity.finish();
        }

        if (!(act instanceof MainProfileFragmentActivity)
                && (MainProfileFragmentActivity.activity != null)) {
            MainProfileFragmentActivity.activity.finish();
        }

        // handleMenuItemsClicking passes false when it pops to the home screen, so that home stays
        // alive while everything above it is finished.
        if (finishCaller) {
            act.finish();
        }
    }

    /**
     * Convenience form that also finishes the caller.
     */
    public void popToHome(Activity act) {
        popToHome(act, true);
    }

    /**
     * Static variant with no exception for the caller: it finishes every listed main screen that
     * has a live instance. MainHomeFragmentActivity is not in the list, so the home screen is left
     * running.
     */
    public static void finishAllMainActivities() {

        if (MainDemandesFragmentActivity.activity != null) {
            MainDemandesFragmentActivity.activity.finish();
        }

        if (MainEstimationFragmentActivity.activity != null) {
            MainEstimationFragmentActivity.activity.finish();
        }

        if (MainLegalesFragmentActivity.activity != null) {
            MainLegalesFragmentActivity.activity.finish();
        }

        if (MainProfileFormFragmentActivity.activity != null) {
            MainProfileFormFragmentActivity.activity.finish();
        }

        if (MainRegistrationFragmentActivity.activity != null) {
            MainRegistrationFragmentActivity.activity.finish();
        }

        if (MainCardRegistrationFragmentActivity.activity != null) {
            MainCardRegistrationFragmentActivity.activity.finish();
        }

        if (MainCard3DSFragmentActivity.activity != null) {
            MainCard3DSFragmentActivity.activity.finish();
        }

        if (MainCard3DSProgressFragmentActivity.activity != null) {
            MainCard3DSProgressFragmentActivity.activity.finish();
        }

        if (MainProfileFragmentActivity.activity != null) {
            MainProfileFragmentActivity.activity.finish();
        }

        if (MainCardsFragmentActivity.activity != null) {
            MainCardsFragmentActivity.activity.finish();
        }
    }

    /**
     * Handles a drawer menu tap in four cases: the home item, an item other than the current one,
     * the current item tapped again, and a null item. Only the second case changes the current
     * menu item stored in UserManager.
     */
    public void handleMenuItemsClicking(MenuItemsEnum menuItem) {
        Intent intent = null;
        // Used as a flag: a non-zero value at the end of the second branch closes the drawer even
        // when no screen was started. It begins at 1 and most cases set it to 0.
        int openCurrentPanel = 1;
        int startAnim = R.anim.push_left_in;
        int endAnim = R.anim.push_left_out;
        if ((menuItem != null) && (menuItem == MenuItemsEnum.MENU_ITEM_HOME)) {
            // 1 when home is already the current item, otherwise 0. In both cases the drawer is
            // closed after the 300 ms delay of closePanel(false).
            openCurrentPanel =
                    (UserManager.getInstance().getCurrentMenuItemOpened() == MenuItemsEnum.MENU_ITEM_HOME) ? 1 : 0;
            closePanel(false);
            if (openCurrentPanel == 0) {
                Intent homeIntent = new Intent(MainFragmentActivity.this, MainHomeFragmentActivity.class);
                // CLEAR_TOP finishes any activities above an existing home instance in the task,
                // so home comes to the front rather than being stacked again.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(homeIntent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                // finishCaller is false so the home activity itself survives while the screens above
                // it are finished.
                popToHome(MainHomeFragmentActivity.activity, false);
                // Runs 10 ms later on this activity's handler. It turns off the exit animations of
                // the two fragments through their static flags, pops home's back stack down to its
                // first entry, and closes the home row view. This needs
                // MainHomeFragmentActivity.activity and HomeFragment.homeFragment to be non-null.
                handler.postDelayed(() -> {
                    ConfirmationFragment.isDisableExitAnimation = true;
                    SummaryFragment.isDisableExitAnimation = true;
                    MainHomeFragmentActivity.activity.popToRoot();
                    HomeFragment.homeFragment.onRowViewClosed(null);
                }, 10);
            }
        } else if ((menuItem != null) && (menuItem != UserManager.getInstance().getCurrentMenuItemOpened())) {
            Logger.instance().v("Menu Item",
                    "OLD: " + UserManager.getInstance().getCurrentMenuItemOpened() + " , New Item: " + menuItem,
                    false);
            switch (menuItem) {
                case MENU_ITEM_LOGIN:
                case MENU_ITEM_LOGOUT:
                    intent = new Intent(MainFragmentActivity.this, LoginActivity.class);
                    intent.putExtra(LoginActivity.BUNDLE_LOGIN_FROM_MENU, true);
                    startAnim = R.anim.activity_slide_up;
                    endAnim = R.anim.no_change;
                    openCurrentPanel = 0;
                    break;
                case MENU_ITEM_PROFILE:
                    intent = new Intent(MainFragmentActivity.this, MainProfileFragmentActivity.class);
                    openCurrentPanel = 0;
                    break;
                case MENU_ITEM_REGISTER:
                    intent =
                            new Intent(MainFragmentActivity.this, MainRegistrationFragmentActivity.class);
                    openCurrentPanel = 0;
                    break;
                case MENU_ITEM_REGISTER_CARD:
                    // The cached card list is set to null before opening a card screen.
                    // MENU_ITEM_CARDS does the same.
                    CardsManager.getInstance().setCards(null);
                    intent =
                            new Intent(MainFragmentActivity.this,
                                    MainCardRegistrationFragmentActivity.class);
                    openCurrentPanel = 0;
                    break;
                case MENU_ITEM_CARDS:
                    CardsManager.getInstance().setCards(null);
                    intent =
                            new Intent(MainFragmentActivity.this,
                                    MainCardsFragmentActivity.class);
                    openCurrentPanel = 0;
                    break;
                case MENU_ITEM_REQUESTS:
                    // Requests need a signed-in user. Otherwise the login screen opens with the
                    // same extra and slide-up animation as the login item.
                    if (UserManager.getInstance().isUserLoggedIn()) {
                        intent =
                                new Intent(MainFragmentActivity.this,
                                        MainDemandesFragmentActivity.class);
                        openCurrentPanel = 0;
                    } else {
                        intent = new Intent(MainFragmentActivity.this, LoginActivity.class);
                        intent.putExtra(LoginActivity.BUNDLE_LOGIN_FROM_MENU, true);
                        startAnim = R.anim.activity_slide_up;
                        endAnim = R.anim.no_change;
                        openCurrentPanel = 0;
                    }
                    break;
                case MENU_ITEM_ESTIMATES:
                    intent = new Intent(MainFragmentActivity.this, MainEstimationFragmentActivity.class);
                    openCurrentPanel = 0;
                    break;
                case MENU_ITEM_CONTACT_US:
                    // Contact us opens a dialog, not a screen, so intent stays null and the
                    // current menu item is left unchanged.
                    showContactUsAlert();
                    break;
                case MENU_ITEM_MENTION_LEGALES:
                    intent = new Intent(MainFragmentActivity.this, MainLegalesFragmentActivity.class);
                    openCurrentPanel = 0;
                    break;
                // Unhandled items leave intent null and openCurrentPanel 0, so nothing starts, the
                // current item is unchanged and the drawer stays open.
                default:
                    openCurrentPanel = 0;
                    break;
            }
            // The current menu item is stored only when a screen is actually started. That is why
            // contact us and unhandled items leave it as it was.
            if (intent != null) {
                UserManager.getInstance().setCurrentMenuItemOpened(menuItem);
                startActivity(intent);
                if (startAnim != -1 && endAnim != -1)
                    overridePendingTransition(startAnim, endAnim);

                // For logout, the login screen is started first and the user is logged out. 200 ms
                // later the main screens are finished: this activity too unless it is the home
                // screen. The home screen is then flagged to return to its root.
                if (menuItem == MenuItemsEnum.MENU_ITEM_LOGOUT) {
                    UserManager.getInstance().logout();
                    // Finish current activity
                    final MainFragmentActivity activity = this;
                    new Handler().postDelayed(()->{
                            activity.popToHome(activity,!(activity instanceof MainHomeFragmentActivity));
                            MainHomeFragmentActivity.isBackToRoot = true;
                    }, 200);

                }
            }
            // Example: contact us leaves intent null and openCurrentPanel at 1, so the drawer
            // closes. The default case leaves both null and 0, so it stays open.
            if ((intent != null) || (openCurrentPanel != 0)) {
                closePanel(false);
            }
        } else if ((menuItem != null) && (menuItem == UserManager.getInstance().getCurrentMenuItemOpened())) {
            if (menuItem == MenuItemsEnum.MENU_ITEM_REQUESTS) {
                if (MainDemandesFragmentActivity.activity != null) {
                    MainDemandesFragmentActivity.activity.updateBookingsList();
                }
                closePanel(true);
            } else if (menuItem == MenuItemsEnum.MENU_ITEM_CARDS) {
                if (MainCardsFragmentActivity.activity != null) {
                    MainCardsFragmentActivity.activity.updateCards();
                }
                closePanel(true);
            }
        } else {
            // A null item only closes the drawer, with no delay.
            closePanel(true);
        }
    }

    /**
     * Each concrete main screen defines its reaction to the home menu item. This class does not
     * call it itself.
     */
    public abstract void onMenuHomeItemClicked();

    /**
     * Shows a dialog offering to call the contact number. Without CALL_PHONE it asks for the
     * permission with request code 1 and returns. onRequestPermissionsResult calls this method
     * again once the permission is granted, so the dialog appears only after the grant.
     */
    public void showContactUsAlert() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CALL_PHONE }, 1);
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.contact_us_title));
        alert.setMessage(getString(R.string.contact_us_msg));
        final MainFragmentActivity ctx = this;
        alert.setPositiveButton(getString(R.string.yes), (dialog, whichButton) -> {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL dials straight away instead of opening the dialer, which is why
            // CALL_PHONE is checked above.
            intent.setData(Uri.parse("tel:" + Consts.CONTACT_US_MOBILE_NUMBER));
            ctx.startActivity(intent);
        });
        // The negative button only dismisses the dialog.
        alert.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> {
        });
        alert.create().show();
    }

    /**
     * Runs on the UI thread, so it may be called from any thread. It hides the whole footer layout
     * and asks the content layout to redraw in the space that was freed.
     */
    public void hideFooter() {
        final MainFragmentActivity ctx = this;
        runOnUiThread(() -> {
            ctx.findViewById(R.id.layoutFooter).setVisibility(View.GONE);
            ctx.findViewById(R.id.mainContentLayout).refreshDrawableState();
            ctx.findViewById(R.id.mainContentLayout).invalidate();
        });
    }

    /**
     * Mirror of hideFooter: shows the footer layout and redraws the content on the UI thread.
     */
    public void showFooter() {
        final MainFragmentActivity ctx = this;
        runOnUiThread(() -> {
            ctx.findViewById(R.id.layoutFooter).setVisibility(View.VISIBLE);
            ctx.findViewById(R.id.mainContentLayout).refreshDrawableState();
            ctx.findViewById(R.id.mainContentLayout).invalidate();
        });
    }

    public void openPanel(boolean isAnimated) {
        // Opens the drawer at the start edge at once.
        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Closes the drawer after 0 ms when isAnimated is true and after 300 ms when it is false. new
     * Handler() binds to the calling thread's Looper, so the caller needs one.
     */
    public void closePanel(boolean isAnimated) {
        new Handler().postDelayed(() -> {
            mDrawerLayout.closeDrawer(Gravity.START);
        }, isAnimated ? 0 : 300);
    }

    public boolean isPanelOpen() {
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Same as the four-argument form with isAnimated set to true.
     */
    public void addFragment(Fragment fragment, boolean isAddToBackStack, int transit) {
        addFragment(fragment, isAddToBackStack, transit, true);
    }

    /**
     * Replaces whatever is in simple_fragment. The push animations, including the pop animations
     * used on back, apply only when the change goes on the back stack and is animated.
     */
    public void addFragment(Fragment fragment, boolean isAddToBackStack, int transit,
            boolean isAnimated) {
        Log.v("addFragment", isAddToBackStack + " " + fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isAddToBackStack && isAnimated) {
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in,
                    R.anim.push_right_out);
        }
        ft.replace(R.id.simple_fragment, fragment);
        if (isAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Always adds to the back stack and uses the four given animation resources for enter, exit,
     * pop enter and pop exit.
     */
    public void addFragment(Fragment fragment, int anim1, int anim2, int anim3, int anim4) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(anim1, anim2, anim3, anim4);
        ft.replace(R.id.simple_fragment, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * popBackStack is asynchronous, so the entry count stays the same during the loop and one pop
     * is queued per entry. With 3 entries, 3 pops are queued before the new fragment's commit,
     * leaving the new fragment as the only back stack entry.
     */
    public void addFragmentAndEmptyStack(Fragment fragment, boolean isAnimated) {
        FragmentManager fm = getSupportFragmentManager();
        Logger.instance().v("addFragmentAndEmptyStack", "Count " + fm.getBackStackEntryCount(),
                false);
        if (fm.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                getSupportFragmentManager().popBackStack();
            }
        }
        addFragment(fragment, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, isAnimated);
    }

    /**
     * Adds the fragment over the activity's root content view, tagged with its class name, instead
     * of replacing the contents of simple_fragment.
     */
    public void attachFragment(Fragment fragment, boolean isAddToBackStack) {
        Log.v("addFragment", isAddToBackStack + " " + fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(android.R.id.content, fragment, fragment.getClass().getName());
        ft.attach(fragment);
        if (isAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * On the UI thread, pops one fragment if the back stack has any. Otherwise it finishes the
     * activity. The view is only logged.
     */
    public void finishFragmentOrActivity(final View view) {

        final MainFragmentActivity ctx = this;
        runOnUiThread(() -> {

            FragmentManager fm = ctx.getSupportFragmentManager();
            Log.v("finishFragmentOrActivit", view + " " + fm.getBackStackEntryCount());
            if (fm.getBackStackEntryCount() > 0) {
                ctx.getSupportFragmentManager().popBackStack();
            } else {
                ctx.finish();
            }
        });
    }


    /**
     * Posted to the handler. It pops synchronously until a single back stack entry remains. With 4
     * entries, length is 3 and three pops leave the first. With 0 or 1 entries nothing happens.
     */
    public void popToRoot() {
        final MainFragmentActivity ctx = this;
        handler.post(() -> {
            int length = ctx.getSupportFragmentManager().getBackStackEntryCount() - 1;
            Logger.instance().v("Poptoroot - length", length, false);
            if (length > 0) {

                for (int i = 0; i < length; ++i)
                    ctx.getSupportFragmentManager().popBackStackImmediate();
            }
        });
    }

    /**
     * Both launchNewFragment forms push the fragment onto the back stack. This one is always
     * animated.
     */
    public void launchNewFragment(View view, Fragment newFragment) {
        addFragment(newFragment, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    public void launchNewFragment(Fragment newFragment, boolean isAnimated) {
        addFragment(newFragment, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN, isAnimated);
    }

    /**
     * Removes the fragment without touching the back stack.
     */
    public void removeFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /**
     * Unlike hideFooter and showFooter, this runs on the calling thread and toggles the footer
     * fragment's own view.
     */
    public void handleFooterVisibility(boolean show) {
        findViewById(R.id.fragmentFooter).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A null listener is replaced by a default one that hides the messages tooltip and toggles the
     * drawer.
     */
    public void enableMenuButton(View.OnClickListener listener) {
        if (listener == null) {
            final MainFragmentActivity ctx = this;
            listener = v -> {
                    ctx.messagesTooltip.hide();
                    if (!ctx.isPanelOpen())
                        ctx.openPanel(true);
                    else
                        ctx.closePanel(true);
            };
        }
        fragmentFooter.enableMenuButton(listener);
    }

    /**
     * These footer methods forward to fragmentFooter, which is set in onCreate.
     */
    public void enableValidateButton(String title, View.OnClickListener listener) {
        fragmentFooter.enableValidateButton(title, listener);
    }

    public void enableValidateButton(String title, int titleColorResId) {
        fragmentFooter.enableValidateButton(title, titleColorResId);
    }

    public void enableMessagesButton(View.OnClickListener listener) {
        fragmentFooter.enableMessagesButton(listener);
    }

    public void enableValidateButton() {
        fragmentFooter.enableValidateButton();
    }

    public void disableMessagesButton() {
        fragmentFooter.disableMessagesButton();
        // Hiding the messages button also removes any tooltip pointing at it.
        messagesTooltip.hide();
    }

    public void disableValidateButton() {
        fragmentFooter.disableValidateButton();
    }

    public void showMessagesToolTip() {
    }

    public void disableCancelButton() {
        fragmentFooter.disableCancelButton();
    }

    public void enableCancelButton(View.OnClickListener listener) {
        fragmentFooter.enableCancelButton(listener);
    }

    public void enableCancelButton(View.OnClickListener listener, String title) {
        fragmentFooter.enableCancelButton(listener, title);
    }

    /**
     * Any observer of the same concrete class is removed first, so adding a second instance of a
     * class replaces the first rather than doubling the callbacks.
     */
    public void addBackObserver(FragmentBackObserver backObserver) {
        removeBackObserver(backObserver);
        backObservers.add(backObserver);
    }

    /**
     * Uses the drawer's window token. Any exception is printed and ignored, so a failed hide never
     * stops the caller.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(), 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is closed explicitly, for example by
        // hideKeyboard.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Matches by class, not by identity. It iterates over a copy so that removing from
     * backObservers does not break the loop. Exceptions are swallowed, so a null argument or a
     * call before onCreate does nothing.
     */
    public void removeBackObserver(FragmentBackObserver backObserver) {
        try {
            ArrayList<FragmentBackObserver> observersCopy = new ArrayList<FragmentBackObserver>();
            observersCopy.addAll(backObservers);
            for (FragmentBackObserver obs : observersCopy) {
                if (obs.getClass().equals(backObserver.getClass())) {
                    Log.v("Removed", "" + backObserver.getClass());
                    backObservers.remove(obs);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Notifies every observer in the order it was added. This class does not pop the back stack
     * here; that is left to the observers.
     */
    private void callBack() {
        if (backObservers != null) {
            for (FragmentBackObserver obs : backObservers) {
                obs.onBack();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.instance().v("ONKEYDOWN", keyCode == KeyEvent.KEYCODE_BACK, false);

        // Back is consumed and sent through onBackButtonPressed. The menu key toggles the drawer.
        // Other keys return false without being passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButtonPressed();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isPanelOpen())
                closePanel(true);
            else
                openPanel(true);
            return true;
        } else {
            return false;
        }
    }

    public void onBackButtonPressed() {
        Log.v("FragmentStackAct",
                "Back " + getSupportFragmentManager().getBackStackEntryCount() + "  ");
        // With back stack entries, the back observers are notified. With none, the activity
        // finishes. For example, a count of 0 closes the screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            callBack();
        } else
            finish();
    }

    /**
     * Called from onResume after the app returns from the background while online. It signs in
     * again with the stored email and password only if the user is marked as logged in.
     */
    private void callLogin() {
        if (UserManager.getInstance().isUserLoggedIn()) {
            Logger.instance().v("MainActivity-Login", "Calling Login sliently", false);
            User user = UserManager.getInstance().getUser();
            new SigninOperation(user.getEmail(), user.getPassword(), REQUEST_ID_LOGIN, false, this).execute();
        }else {
            Logger.instance().v("MainActivity-Login", "User Not Logged IN", false);
        }

    }

    //region Login observer methods
    @Override
    public void onUserLoggedIn(User user) {
        // Called through the observer registered in onCreate. It switches the menu to its
        // logged-in entries.
        menuFragment.handleMenuAppearance(true);
    }

    /**
     * Switches the menu back to its logged-out entries when UserManager reports a logout.
     */
    @Override
    public void onUserLoggedOut() {
        menuFragment.handleMenuAppearance(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the login observer registration made in onCreate.
        UserManager.getInstance().removeLoginObserver(this);
    }
    //endregion

    //region Runtime permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the CALL_PHONE request from showContactUsAlert. On a grant the dialog is shown
        // again. A denial or an empty result (a cancelled request) does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                showContactUsAlert();

            }
        }
    }
    //endregion
}
