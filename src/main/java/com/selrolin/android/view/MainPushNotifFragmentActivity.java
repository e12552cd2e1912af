package com.selrolin.android.view;

import android.content.Intent;
import android.os.Bundle;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.NotificationManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.AcceptRejectDemandFragment;

import net.cysalix.android.common.helper.ErrorDialog;

/**
 * Opened from a push notification. Depending on the booking status it shows either the current
 * booking or the rejection screen, or it shows the push message.
 */
public class MainPushNotifFragmentActivity extends MainFragmentActivity {

	public static MainPushNotifFragmentActivity activity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;

		// The notification is cancelled as soon as the screen opens, whatever the status.
		NotificationManager.getInstance().cancelNotification();

		// Get extra data from push notification
		processBooking(getIntent().getExtras());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processBooking(intent.getExtras());
	}

	@Override
	public void onMenuHomeItemClicked() {
		popToHome(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Update current menu item opened
		UserManager.getInstance().setCurrentMenuItemOpened(MenuItemsEnum.MENU_ITEM_NONE);
		popToHome(this, false);
	}
	
	/**
	 * Process push notif
	 */
	private void processBooking(final Bundle extras) {
		String message = "";
		String status = "";
		long bookingID = 0;
		
		if (extras != null) {
			message = extras.getString("userTextMsg");
			status = extras.getString("st");
			// A push without "bookingID" reads as 0; a non-numeric one throws NumberFormatException.
			bookingID = Long.valueOf(extras.getString("bookingID", "0"));
		} else {
			finish();
			return;
		}
				
		// Accepted and arrived bookings both start the current booking's details screen, passing
		// the booking ID as a long under its BOOKING_ID key.
		if (NotificationManager.isStatusAccepted(status)) {
			// Start the activity to handle the push notification
			final Intent intent = new Intent(this, MainCurrentBookingDetailsFragmentActivity.class);
			// Pass booking ID for future server request
			intent.putExtra(MainCurrentBookingDetailsFragmentActivity.BOOKING_ID, bookingID);
			startActivity(intent);
		} else if (NotificationManager.isStatusRejected(status)) {
			final AcceptRejectDemandFragment fragment = AcceptRejectDemandFragment.newInstance(false, true, bookingID);
			addFragment(fragment, true, 0, false);
		} else if (NotificationManager.isStatusTaxiArrived(status)) {
			//Start current booking activity
			final Intent intent = new Intent(this, MainCurrentBookingDetailsFragmentActivity.class);
			// Pass booking ID for future server request
			intent.putExtra(MainCurrentBookingDetailsFragmentActivity.BOOKING_ID, bookingID);
			startActivity(intent);
		} else {
			// Any unrecognised status switches to a translucent theme and shows the message.
			// Closing the dialog finishes the activity.
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            ErrorDialog.showMessageDialog(null, message, view -> {
				finish();
			}, activity);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		activity = null;
		// This screen slides down on close instead of using the right-push transition of the menu
		// screens.
		overridePendingTransition(R.anim.no_change, R.anim.activity_slide_down);
	}
}
