/*
 * Shows the details of one booking in a CurrentBookingDetailsFragment built from the intent,
 * either from a serialized BookingResult or from a booking id. When a new intent arrives it
 * compares the incoming booking with the one shown and rebuilds the fragment stack only if they
 * differ. The static activity field exposes the running instance between onCreate and finish, and
 * each resume marks the requests menu item as open.
 */
package com.selrolin.android.view;

import android.content.Intent;
import android.os.Bundle;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.currentBookingDetails.CurrentBookingDetailsFragment;

public class MainCurrentBookingDetailsFragmentActivity extends
        MainFragmentActivity {

    private static final String TAG = MainCurrentBookingDetailsFragmentActivity.class
            .getSimpleName();

    public static MainCurrentBookingDetailsFragmentActivity activity;

    CurrentBookingDetailsFragment fragment;

    public static final String BOOKING_ID = "booking_id";

    public static final String BOOKING_RESULT = "booking_result";

    @Override
    protected void onResume() {
        super.onResume();
        UserManager.getInstance().setCurrentMenuItemOpened(
                MenuItemsEnum.MENU_ITEM_REQUESTS);
        // A logged-out user goes through the one-argument popToHome; a logged-in user gets the
        // form that passes false.
        if (!UserManager.getInstance().isUserLoggedIn()) {
            popToHome(this);
        } else {
            popToHome(this, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean isSameBooking = false;

        // A BookingResult extra takes priority over BOOKING_ID, the same order addFragment uses;
        // with neither extra the id defaults to -1 here.
        if (intent.getSerializableExtra(BOOKING_RESULT) != null) {
            isSameBooking = ((BookingResult) intent.getSerializableExtra(
                    BOOKING_RESULT)).getBookingAxygestId() == fragment
                    .getCurrentBookingId();
        } else {
            isSameBooking = intent.getLongExtra(BOOKING_ID, -1) == fragment
                    .getCurrentBookingId();
        }

        // Must come before addFragment, which reads the booking from getIntent. For example, with
        // booking 42 shown, an intent with BOOKING_ID 42 leaves the screens as they are, while 43
        // pops to the root and adds a fresh fragment for 43.
        setIntent(intent);

        // Check if the incoming bookingId is the same as the current booking
        if (!isSameBooking) {
            // pop whole screens and start new fresh with the new booking id
            popToRoot();

            addFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment();
        activity = this;
    }

    private void addFragment() {
        if (getIntent().getSerializableExtra(BOOKING_RESULT) != null) {
            fragment = CurrentBookingDetailsFragment
                    .newInstance((BookingResult) getIntent()
                            .getSerializableExtra(BOOKING_RESULT));
        } else {
            // Falls back to id 0 when the intent has no BOOKING_ID, unlike the -1 used in the
            // comparison in onNewIntent.
            fragment = CurrentBookingDetailsFragment.newInstance(getIntent()
                    .getLongExtra(BOOKING_ID, 0));
        }
        addFragment(fragment, true, 0, false);
    }

    @Override
    public void finish() {
        super.finish();
        activity = null;
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onMenuHomeItemClicked() {
        popToHome(this);
    }
}
