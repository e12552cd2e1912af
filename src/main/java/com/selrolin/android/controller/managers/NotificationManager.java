/*
 * Posts booking and error notifications and routes push status updates to a single registered
 * observer. showNotification always posts a system notification on the "booking" channel and opens
 * an in-app popup only when the app is in the foreground. invokePushReceiveObserver matches the
 * status text against the BOOKING_* keywords and dispatches to the matching observer callback.
 * Receiver registration is tracked in a static flag shared by initReceiver and unregisterReceiver.
 */
package com.selrolin.android.controller.managers;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selrolin.android.PushNotifReceiver;
import com.selrolin.android.R;
import com.selrolin.android.view.AlphaTaxiApplication;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.PushNotifPopupActivity;
import com.selrolin.android.view.container.MainFragmentActivity;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class NotificationManager {
	
	private static final String TAG = "NotificationManager";
	/**
	 * Booking and error notifications use separate IDs, so each kind replaces only its own earlier
	 * notification and can be cancelled on its own.
	 */
	private static final int NOTIFICATION_ID = 107;
	private static final int NOTIFICATION_ERROR_ID = 108;
	private PushNotifReceiver pushNotifReceiver;
	private static boolean isReceiversInitialized = false;
	private android.app.NotificationManager mNotificationManager;
	private static NotificationManager _instance;
	
	//Push received Observer
	private PushReceivedObserver pushReceivedObserver;
	
	//Push received booking status
	public static final String BOOKING_ACCEPTED = "Accepted";
	public static final String BOOKING_NOT_DETERMINED = "Not determined";
	public static final String BOOKING_ARRIVED = "arrived";
	public static final String BOOKING_LATE = "late";
	public static final String BOOKING_REJECTED = "Rejected";
	public static final String BOOKING_CANCELLED = "Cancel";
	
	//Bundle data
	public static final String BUNDLE_USER_TEXT_MSG = "userTextMsg";
	public static final String BUNDLE_ST = "st";
	public static final String BUNDLE_BOOKING_ID = "bookingID";
		
	public static NotificationManager getInstance(){
		if(_instance == null)
			_instance = new NotificationManager();
		
		return _instance;
	}
	
	public NotificationManager(){
		super();
		// The system service is taken from the application context, so the instance does not hold
		// on to any activity.
		mNotificationManager = (android.app.NotificationManager) AlphaTaxiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Initialization of the receivers
	 * @param context : Context
	 */
	public void initReceiver(Context context) {
		// The flag is set after the registration attempt, so later calls do nothing until
		// unregisterReceiver clears it.
		if(!isReceiversInitialized) {
			try {						
				pushNotifReceiver = new PushNotifReceiver();			
				IntentFilter filter = new IntentFilter(PushNotifReceiver.PUSH_RECEIVED);
				filter.addAction(PushNotifReceiver.PUSH_ERROR);
				context.registerReceiver(pushNotifReceiver, filter);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		isReceiversInitialized = true;
	}
	
	/**
	 * unregister the receiver
	 * @param context : Context
	 */
	public void unregisterReceiver(Context context){
		// Exceptions such as unregistering a receiver that is not registered are printed and
		// swallowed; the flag is cleared either way.
		if(pushNotifReceiver != null){
			try{				
				context.unregisterReceiver(pushNotifReceiver);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		isReceiversInitialized = false;
	}
	
	/**
	 * Shows a notification message when a new Msg is received		
	 * @param message : Notification message 
	 * @param statusType : Booking status type
	 * @param bookingId : Booking ID 
	 */
	public void showNotification(String message, String statusType, long bookingId){
		Logger.instance().v(TAG,"MSG - In Notification: "+message+" AppOpened: "+MainFragmentActivity.isAppOpened+" AppBG: "+MainFragmentActivity.isAppInBG, false);
		MainHomeFragmentActivity.isBackToRoot = true;
		Context context = AlphaTaxiApplication.getContext();
		
		// The system notification is always posted; the popup below is only added when the app is
		// in the foreground.
		showNotification(message, statusType, bookingId, context);
		showPopup(message, statusType, bookingId, context);
	}
	
	/**
	 * Show the alert window for the Push notification 
	 * @param message : Notification message 
	 * @param statusType : Booking status type
	 * @param bookingId : Booking ID 
	 * @param context : Context
	 */
	private void showPopup(String message, String statusType, long bookingId, Context context) {
		// Both conditions must hold: the app is open and not in the background.
		if(MainFragmentActivity.isAppOpened && !MainFragmentActivity.isAppInBG){
			Intent notifIntent = new Intent(context, PushNotifPopupActivity.class);
			// NEW_TASK is needed because the activity is started from the application context
			// rather than from an activity.
			notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifIntent.putExtra(BUNDLE_USER_TEXT_MSG, message);
			notifIntent.putExtra(BUNDLE_ST, statusType);
			// The booking ID is passed as a String, so the receiving activity has to parse it
			// back.
			notifIntent.putExtra(BUNDLE_BOOKING_ID, String.valueOf(bookingId));
			context.startActivity(notifIntent);
		}
	}
	
	private void showNotification(String message, String statusType, long bookingId, Context context){
		Intent notifIntent = new Intent(context, MainDemandesFragmentActivity.class);
		notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifIntent.putExtra(BUNDLE_USER_TEXT_MSG, message);
		notifIntent.putExtra(BUNDLE_ST, statusType);
		notifIntent.putExtra(BUNDLE_BOOKING_ID, String.valueOf(bookingId));
		
		// With request code 1 and FLAG_UPDATE_CURRENT, the PendingIntent for this activity is
		// reused and its extras are replaced by the latest message. The error intent targets a
		// different activity, so it gets a separate PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notifIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "booking")
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(context.getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		.setContentText(message);

		// On API 26 and above a notification posted to a channel that does not exist is not shown,
		// so the channel is created before notify. Creating a channel that already exists keeps
		// its settings.
		createBookingChannel();
		mBuilder.setContentIntent(pendingIntent);
		// Reusing NOTIFICATION_ID replaces any booking notification that is still shown instead of
		// stacking a new one.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void createBookingChannel() {
		// Notification channels exist only from Android O, so older versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("booking",
					"Notification lors de la r\u00e9servation d'un taxi",
					android.app.NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Method to show the notification messages to the user when any error occurs from the server.
	 * @param message
	 */
	public void showErrorNotification(String message){
		Context context = AlphaTaxiApplication.getContext();
		
		Intent notifIntent = new Intent(context, PushNotifPopupActivity.class);
		notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The text goes under the "error" key instead of BUNDLE_USER_TEXT_MSG, and no status or
		// booking ID is attached.
		notifIntent.putExtra("error", message);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notifIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Errors post to the "booking" channel too, which may not exist yet.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "booking")
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(context.getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		.setContentText(message);
		
		createBookingChannel();
		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(NOTIFICATION_ERROR_ID, mBuilder.build());
	}
	
	public void cancelNotification(){
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
	
	public void cancelErrorNotification() {
		mNotificationManager.cancel(NOTIFICATION_ERROR_ID);	
	}
	
	/**
	 * Method to invoke the observer for the received push notification.
	 * @param statusType
	 * @param bookingId
	 * @return true if the observer handled the notification, else false.
	 */
	public boolean invokePushReceiveObserver(final String statusType, final long bookingId){
		// Returns false when no observer is set, the status is empty, or no keyword matches; for
		// example "Not determined" reaches no callback.
		boolean isNotificationHandled = false;
		
		if(getPushReceivedObserver() != null && !Utilities.isNullString(statusType)){
			
			// Matching uses substrings and the first hit wins, so a status containing both
			// "accepted" and "late" goes to onBookingAccepted only.
			if(isStatusAccepted(statusType)){
				isNotificationHandled = getPushReceivedObserver().onBookingAccepted(bookingId);
			}else if(isStatusRejected(statusType)){
				isNotificationHandled = getPushReceivedObserver().onBookingRejected(bookingId);
			}else if(isStatusTaxiArrived(statusType)){
				isNotificationHandled = getPushReceivedObserver().onBookingTaxiArrived(bookingId);
			}else if (isStatusTaxiLate(statusType)){
				isNotificationHandled = getPushReceivedObserver().onBookingTaxiLate(bookingId);
			}
		}
		
		return isNotificationHandled;
	}
	
	/**
	 * Method to check the status of the push notification received
	 * @param status : Booking status
	 * @return return true if the booking status is any of the below statements, else false.
	 */
	public static boolean isStatusAccepted(String status) {
		// Case-insensitive substring test, so "Booking ACCEPTED" returns true; null or empty
		// status returns false.
		return !Utilities.isNullString(status) && status.toLowerCase().contains(NotificationManager.BOOKING_ACCEPTED.toLowerCase());
	}
	
	public static boolean isStatusRejected(String status) {
		// Both rejection and cancellation map here, so "Cancelled" is treated as rejected.
		return !Utilities.isNullString(status) && 
				(status.toLowerCase().contains(NotificationManager.BOOKING_REJECTED.toLowerCase()) 
				|| status.toLowerCase().contains(NotificationManager.BOOKING_CANCELLED.toLowerCase()));
	}
	
	public static boolean isStatusTaxiArrived(String status) {
		return !Utilities.isNullString(status) && status.toLowerCase().contains(NotificationManager.BOOKING_ARRIVED.toLowerCase());
	}
	
	public static boolean isStatusTaxiLate(String status) {
		return !Utilities.isNullString(status) && status.toLowerCase().contains(NotificationManager.BOOKING_LATE.toLowerCase());
	}
	
	public PushReceivedObserver getPushReceivedObserver(){
		return this.pushReceivedObserver;
	}
	
	/**
	 * Only one observer is held; setting a new one replaces the previous one, and null disables
	 * dispatch.
	 */
	public void setPushReceivedObserver(PushReceivedObserver pushReceivedObserver){
		this.pushReceivedObserver = pushReceivedObserver;
	}
}
