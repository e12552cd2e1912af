/*
 * Builds the same PUSH_RECEIVED and PUSH_ERROR broadcasts as FcmListenerService, with bookingID as
 * a string, from static helpers on an IntentService.
 */
package com.selrolin.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class GcmIntentService extends IntentService {

	private static final String TAG = "GcmIntent-Service";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	public static void onProcessForPush(Context context, String userTextMsg, String st, long bookingID) {
		final Intent intent = new Intent();
		intent.setAction(PushNotifReceiver.PUSH_RECEIVED);
		intent.putExtra("userTextMsg", userTextMsg);
		intent.putExtra("st", st);
		intent.putExtra("bookingID", String.valueOf(bookingID));
		context.sendBroadcast(intent);
	}

	private static void onPushError(Context context, String errorMsg) {
		final Intent intent = new Intent();
		intent.setAction(PushNotifReceiver.PUSH_ERROR);
		intent.putExtra("error", errorMsg);
		context.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

}
