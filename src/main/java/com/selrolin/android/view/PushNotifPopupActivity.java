/*
 * Shows push notification content as a dialog, then finishes. A bundle with an "error" key shows
 * that error. Other bundles show either an arrived/late dialog or an open/cancel dialog, whose
 * open button relays the message, status and bookingID to MainDemandesFragmentActivity. A null
 * bundle, or a push with the same bookingID and status as the previous one, finishes with no
 * dialog. The static bookingID and the instance's status are the state for that repeat check.
 */
package com.selrolin.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.NotificationManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MenuItemsEnum;

import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;

public class PushNotifPopupActivity extends Activity {

	public static PushNotifPopupActivity activity = null;
	private String message = "";
	private String status = "";
	/**
	 * Static, so it outlives an instance; together with status it decides whether a push is a
	 * repeat, and finish resets it to 0.
	 */
	private static long bookingID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		activity = this;

		// Get extra data from push notification
		processBooking(getIntent().getExtras());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processBooking(intent.getExtras());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Update current menu item opened
		UserManager.getInstance().setCurrentMenuItemOpened(MenuItemsEnum.MENU_ITEM_NONE);
	}
	
	/**
	 * Process push notif
	 */
	private void processBooking(final Bundle extras) {
		Logger.instance().v("PushNotifPopupActivity", "Bundle: " + extras, false);
		// An error bundle is shown even if it repeats the previous push, because the repeat check
		// is not reached.
		if (extras != null && extras.containsKey("error")) {
			showErrorDialog(extras);
		} else if (extras != null && !isSameAsLastPush(extras)) {
			message = extras.getString("userTextMsg");
			status = extras.getString("st", "");
			// Stored before the dialog so that the open button and the next repeat check both see
			// this push's ID.
			bookingID = Long.valueOf(extras.getString("bookingID", "0"));
			if (NotificationManager.isStatusTaxiArrived(status) || NotificationManager.isStatusTaxiLate(status)) {
				showArrivedDialog();
			} else {
				showOtherDialog();
			}

		} else {
			// Reached for a null bundle or a repeated push, so no dialog is shown.
			finish();
		}
	}
	
	/**
	 * True when the push repeats the last booking and status, so its dialog is skipped.
	 * A missing "bookingID" reads as 0 and a missing "st" as empty, as in the code above.
	 */
	private boolean isSameAsLastPush(final Bundle extras) {
		String statusNew = extras.getString("st", "");
		long bookingIDNew = Long.valueOf(extras.getString("bookingID", "0"));
		// For example, after a push for booking 42 with status X, a second push with 42 and X
		// returns true and finishes; 42 with any other status returns false and shows a dialog.
		return bookingIDNew == bookingID && statusNew.compareTo(status) == 0;
	}

	private void showOtherDialog() {
		ErrorDialog.showMessageDialog(null, message, getString(R.string.push_open), getString(R.string.push_cancel), view -> {
			ErrorDialog.dismiss();
			// Cancel push notification
			NotificationManager.getInstance().cancelNotification();
			//Start demandes activity
			Intent intent = new Intent(activity, MainDemandesFragmentActivity.class);
			// REORDER_TO_FRONT brings an existing MainDemandesFragmentActivity forward, which then
			// receives these extras through onNewIntent instead of onCreate.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("userTextMsg", message);
			intent.putExtra("st", status);
			// Pass booking ID for future server request
			intent.putExtra("bookingID", String.valueOf(bookingID));
			startActivity(intent);
			finish();
		}, view -> {
			NotificationManager.getInstance().cancelNotification();
			ErrorDialog.dismiss();
			finish();
		}, activity);
	}
	
	private void showArrivedDialog() {
		ErrorDialog.showMessageDialog("", message, view -> {
			// Cancel push notification
			NotificationManager.getInstance().cancelNotification();
			finish();
		}, activity);
	}
	
	private void showErrorDialog(final Bundle extras) {
		ErrorDialog.showMessageDialog(null, extras.getString("error"), view -> {
			NotificationManager.getInstance().cancelErrorNotification();
			finish();
		}, activity);				
	}
	
	@Override
	public void finish() {
		super.finish();
		// Closes any dialog still showing, since finish is also reached from the null and repeat
		// paths.
		ErrorDialog.dismiss();
		activity = null;
		// With the static ID reset, the next instance's repeat check compares against 0.
		bookingID = 0;
		overridePendingTransition(R.anim.no_change, R.anim.activity_slide_down);
	}
}
