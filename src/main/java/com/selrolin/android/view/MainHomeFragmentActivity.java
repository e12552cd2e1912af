/*
 * Hosts the home screen, a HomeFragment that the openWhere extra tells whether to open its
 * departure layout. A launch or new intent with a non-empty bookingID extra cancels the pending
 * notification, and onCreate also starts the notification manager's receiver. On each resume, a
 * true isBackToRoot flag pops the stack to root and resets the home fragment's booking request;
 * the flag is then cleared and authorization is checked. Granting permission for request code 0
 * starts location updates.
 */
package com.selrolin.android.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.selrolin.android.controller.managers.NotificationManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.HomeFragment;

import net.cysalix.android.common.controller.CTLocationManager;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class MainHomeFragmentActivity extends MainFragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Read and cleared in onResume; true makes only the next resume pop to root and reset the home
     * fragment.
     */
    public static boolean isBackToRoot = false;
    public static MainHomeFragmentActivity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.instance().v("MainHomeFragmentActivity", "--> OnCreate <--", false);

        boolean openWhere = getIntent().getBooleanExtra("openWhere", false);
        HomeFragment fragment = new HomeFragment();
        addFragment(fragment, true, 0, false);
        // Set on the fragment just added; openWhere is false when the extra is missing.
        fragment.setOpenLayoutDepart(openWhere);
        activity = this;

        AlphaTaxiApplication application = (AlphaTaxiApplication)getApplication();

        handlePushCancelling(getIntent());


        NotificationManager.getInstance().initReceiver(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePushCancelling(intent);
    }

    @Override
    public void onMenuHomeItemClicked() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        //Update current menu item opened
        UserManager.getInstance().setCurrentMenuItemOpened(MenuItemsEnum.MENU_ITEM_HOME);
        if (isBackToRoot) {
            popToRoot();
            // homeFragment is a static reference that can be null, in which case both reset calls
            // are skipped.
            if (HomeFragment.homeFragment != null) {
                HomeFragment.homeFragment.resetBookingRequest();
                HomeFragment.homeFragment.onRowViewClosed(null);
            }
        }
        // Cleared on every resume, whether or not it was set.
        isBackToRoot = false;
        UserManager.getInstance().checkAuthorizationIfNecessary(this);
    }

    private void handlePushCancelling(Intent intent){
        if (intent != null && intent.getExtras() != null) {
            // Only a non-empty bookingID string cancels the notification; a missing one does
            // nothing.
            if (!Utilities.isNullString(intent.getExtras().getString("bookingID")))
                NotificationManager.getInstance().cancelNotification();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                // An empty grantResults array counts as a denial, so location listening does not
                // start.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CTLocationManager.getInstance().startListeningToLocation();
                }
            }
        }
    }
}
