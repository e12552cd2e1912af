/*
 * Takes Firebase data messages, reads userTextMsg, bookingID and st from the payload, and forwards
 * them as a PUSH_RECEIVED broadcast for PushNotifReceiver. A payload missing any field, or one
 * that throws while being parsed, becomes a PUSH_ERROR broadcast with a readable description.
 */
package com.selrolin.android;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.cysalix.android.common.helper.Utilities;

public class FcmListenerService extends FirebaseMessagingService {

	private static void onPushError(Context context, String errorMsg) {
		final Intent intent = new Intent();
		intent.setAction(PushNotifReceiver.PUSH_ERROR);
		intent.putExtra("error", errorMsg);
		context.sendBroadcast(intent);
	}

	public static void onProcessForPush(Context context, String userTextMsg, String st, long bookingID) {
		final Intent intent = new Intent();
		intent.setAction(PushNotifReceiver.PUSH_RECEIVED);
		intent.putExtra("userTextMsg", userTextMsg);
		intent.putExtra("st", st);
		// Sent as a string; PushNotifReceiver parses it back with Long.valueOf.
		intent.putExtra("bookingID", String.valueOf(bookingID));
		context.sendBroadcast(intent);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		final String from = message.getFrom();
		final Map data = message.getData();
		try {
			final String userTextMsg = data.containsKey("userTextMsg") ? data.get("userTextMsg").toString() : null;
			// -1 marks an absent id, so a payload that actually carries -1 is rejected too; a
			// non-numeric id throws NumberFormatException, caught below.
			final long bookingID = data.containsKey("bookingID") ? Long.parseLong(data.get("bookingID").toString())
					: -1;
			final String st = data.containsKey("st") ? data.get("st").toString() : null;
			if (Utilities.isNullString(userTextMsg) || bookingID == -1 || Utilities.isNullString(st)) {
				onPushError(getApplicationContext(), "Push Notif:\n" + "I got some empty items and Push will not be proceeded,"
						+ "\n" + "Msg: " + userTextMsg + "\n" + "BookingID: " + bookingID + "\n" + "ST: " + st);
				return;
			}
			onProcessForPush(getApplicationContext(), userTextMsg, st, bookingID);
		} catch (Exception e) {
			// Any exception, including a parse failure, ends as an error broadcast rather than a
			// crash of the service.
			onPushError(getApplicationContext(), "Got an exception while processing the Push," + "\n" + e);
		}
	}

}
