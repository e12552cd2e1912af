/*
 * Handles the broadcasts sent by the push services. An error broadcast becomes an error
 * notification. A booking push is first checked against the previous push, then offered to the
 * observer registered with NotificationManager, and shown as a notification only when that
 * observer does not claim it. The two static fields keep the last push's time and booking id
 * across receiver instances.
 */
package com.selrolin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selrolin.android.controller.managers.NotificationManager;
import com.selrolin.android.view.AlphaTaxiApplication;

import java.util.Calendar;

import net.cysalix.android.common.helper.Logger;

public class PushNotifReceiver extends BroadcastReceiver {

	/**
	 * Both actions are prefixed with the package name and computed at class load, so the
	 * application context must exist by then.
	 */
	public static final String PUSH_RECEIVED = AlphaTaxiApplication.getContext().getPackageName() + ".PUSHRECEIVED";
	public static final String PUSH_ERROR = AlphaTaxiApplication.getContext().getPackageName() + ".PUSHERROR";

	private final String logTag = "NotificationManager";

	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle extras = intent.getExtras();

		if (extras == null || intent.getAction() == null)
			return;

		Logger.instance().v("PushNotifReceiver", "PushNotifReceiver - " + intent.getAction(), false);

		if (intent.getAction().equals(PUSH_ERROR)) {
			final String errorMsg = extras.getString("error");
			NotificationManager.getInstance().showErrorNotification(errorMsg);
		} else {
			final String userTextMsg = extras.getString("userTextMsg");
			final String st = extras.getString("st");
			// Throws if bookingID is missing or not numeric; both senders put it as a string.
			long bookingIDLong = Long.valueOf(extras.getString("bookingID"));

			if (lastPushTimeInMillis > 0) {
				long sec = (Calendar.getInstance().getTimeInMillis() - lastPushTimeInMillis) / 1000;
				Log.d("Push Diff Time", "Time Seconds: " + sec + ", " + lastBookingID + "  " + bookingIDLong);
				// Drops a repeat within 5 seconds for the same booking: the same id at 0 s and 3 s
				// keeps only the first, while a different id, or a gap of 5 s or more, is
				// processed.
				if (sec < 5 && lastBookingID == bookingIDLong)
					return;
			}

			// Refreshed only for pushes that pass the check: same-booking pushes at 0, 3 and 6 s
			// give 0 processed, 3 dropped and 6 processed, since 6 − 0 ≥ 5.
			lastPushTimeInMillis = Calendar.getInstance().getTimeInMillis();
			lastBookingID = bookingIDLong;

			Log.d(logTag, "Going to handle push: " + st + " " + bookingIDLong);

			// Check if the push notification has been handled by the registered observer
			boolean pushSwallowed = NotificationManager.getInstance().invokePushReceiveObserver(st, bookingIDLong);
			if (pushSwallowed) {
				Log.d(logTag,
						"Push notification swallowed by: "
								+ NotificationManager.getInstance().getPushReceivedObserver().getClass());
			}
			if (!pushSwallowed) {
				NotificationManager.getInstance().showNotification(userTextMsg, st, bookingIDLong);
			}
		}
	}

	public static long lastPushTimeInMillis = 0;
	public static long lastBookingID = 0;
}
