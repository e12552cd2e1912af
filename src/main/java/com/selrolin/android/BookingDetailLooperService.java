/*
 * Keeps a started service polling the backend for one booking's progress every 30 seconds. Each
 * result is rebroadcast on INTENT_FILTER for the screens to pick up. onStartCommand reads the
 * booking id and starts a single-thread scheduler, and each tick runs a BookingProgressOperation
 * whose callback, handleRequestFinished, caches the BookingResult and broadcasts it, or broadcasts
 * the HTTP error fields instead. The service also registers itself with NotificationManager as the
 * push observer, so rejection and arrival pushes for the polled booking patch the cached result
 * and rebroadcast it at once. The static service field lets startListeningForNotifications
 * register the live instance again.
 */
package com.selrolin.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selrolin.android.controller.backend.BookingProgressOperation;
import com.selrolin.android.controller.managers.NotificationManager;
import com.selrolin.android.controller.managers.PushReceivedObserver;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.view.container.MainFragmentActivity;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.Logger;

public class BookingDetailLooperService extends Service implements RequestObserver, PushReceivedObserver {
	public final static String INTENT_FILTER = "com.selrolin.android.action.DetailsReceived";
	public final static String SERVICE_NAME = "com.selrolin.android.BookingDetailLooperService";
	public final static String BOOKING_ID_KEY = "bookingId";

	public final static String TAG = "BookingDetailLooper";
	/**
	 * Tags poll requests so handleRequestFinished can tell their responses apart by ID.
	 */
	private final static int BOOKING_DETAILS_REQUEST_ID = 0x01;

	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Set in onCreate and read by startListeningForNotifications, which does nothing while it is
	 * null.
	 */
	public static BookingDetailLooperService service;
	private Binder binder;
	/**
	 * Latest polled result, patched in place by the push callbacks; null until the first
	 * successful poll.
	 */
	private BookingResult bookingResult;
	private long bookingAxygestId;

	/**
	 * Held in a field so every scheduler gets the same Runnable.
	 */
	private final Runnable updateBookingDetails = this::updateBookingDetails;

	/**
	 * Bound clients use this to reach the instance and read getCurrentResult.
	 */
	public class Binder extends android.os.Binder {
		public BookingDetailLooperService getService() {
			return BookingDetailLooperService.this;
		}
	}

	public BookingDetailLooperService() {
		Log.d(TAG, "Created Service");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The start intent must carry extras; Bundle.getLong gives 0 when BOOKING_ID_KEY is
		// absent.
		bookingAxygestId = intent.getExtras().getLong(BOOKING_ID_KEY);
		// Each start command replaces the executor, shutting the previous one down.
		if (scheduledExecutorService != null)
			scheduledExecutorService.shutdown();
		scheduledExecutorService = Executors.newScheduledThreadPool(1);
		// Initial delay 0 runs the first poll at once, then every 30 seconds on the single pool
		// thread.
		scheduledExecutorService.scheduleAtFixedRate(updateBookingDetails, 0, 30, TimeUnit.SECONDS);
		// If the process is killed, the system restarts the service with the last intent, so
		// polling resumes for the same booking.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
		binder = new Binder();
		// Replaces whatever observer was registered before.
		NotificationManager.getInstance().setPushReceivedObserver(this);
	}

	@Override
	public void onDestroy() {
		scheduledExecutorService.shutdown();
		// Clears the slot only while it still holds this service, so an observer registered later
		// by another component survives.
		if (NotificationManager.getInstance().getPushReceivedObserver() == this)
			NotificationManager.getInstance().setPushReceivedObserver(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onBookingAccepted(long bookingID) {
		// Returning false tells PushNotifReceiver the push was not handled, so it shows a normal
		// notification.
		return false;
	}

	@Override
	public boolean onBookingRejected(long bookingID) {

		// bookingResult stays null until the first successful poll; a push arriving earlier is
		// left to the notification.
		if (bookingResult != null && bookingResult.getBookingAxygestId() == bookingID) {
			bookingResult.setStatus("31");
			broadCastBookingResult(bookingResult);
			// The push is claimed only in the foreground, where the broadcast reaches the UI; in
			// the background the notification is still shown.
			return !MainFragmentActivity.isAppInBG;
		}

		return false;
	}

	@Override
	public boolean onBookingTaxiLate(long bookingID) {
		return false;
	}

	@Override
	public boolean onBookingTaxiArrived(long bookingID) {
		if (bookingResult == null || bookingResult.getBookingAxygestId() != bookingID)
			return false;
		// The on-site time is the device time at which the push arrived.
		bookingResult.setOnSiteTime(new Date());
		broadCastBookingResult(bookingResult);
		return !MainFragmentActivity.isAppInBG;
	}

	private void updateBookingDetails() {

		BookingProgressOperation operation = new BookingProgressOperation(String.valueOf(bookingAxygestId),
				BOOKING_DETAILS_REQUEST_ID, false, null);

		operation.addRequestObserver(this);
		operation.execute();
	}

	public BookingResult getCurrentResult() {
		return this.bookingResult;
	}

	@Override
	public void handleRequestFinished(Integer ID, Throwable error, Object r) {
		// Errors go out on the same action with errorMessage and statusCode extras instead of
		// BookingDetails, so receivers must check which extras are present.
		final Intent broadCastIntent = new Intent(INTENT_FILTER);
		// Errors of other types are not broadcast; they fall through to the ID check and are
		// dropped unless r is a BookingResult.
		if (error != null && error instanceof CTHttpError) {
			final CTHttpError httpError = (CTHttpError) error;
			int statusCodeInt = httpError.getStatusCode();
			broadCastIntent.putExtra("errorMessage", httpError.getErrorMsg());
			broadCastIntent.putExtra("statusCode", String.valueOf(statusCodeInt));
			sendBroadcast(broadCastIntent);
		} else if (ID.equals(BookingDetailLooperService.BOOKING_DETAILS_REQUEST_ID)) {
			if (r != null) {
				if (r instanceof BookingResult) {
					bookingResult = (BookingResult) r;
					broadCastBookingResult(bookingResult);
				}
			}
		}
	}

	private void broadCastBookingResult(BookingResult result) {
		final Intent broadCastIntent = new Intent(INTENT_FILTER);
		broadCastIntent.putExtra("BookingDetails", result);
		sendBroadcast(broadCastIntent);
	}

	@Override
	public void requestCanceled(Integer ID, Throwable error) {
		Logger.instance().v("Booking-Details Canceled", ID + " " + error, false);
	}

	@Override
	public void updateStatus(Integer ID, String r) {
		Logger.instance().v("Booking-Details Status", ID + " " + r, false);
	}

	/**
	 * Has no effect until onCreate has set service.
	 */
	public static void startListeningForNotifications() {
		if (BookingDetailLooperService.service != null)
			NotificationManager.getInstance().setPushReceivedObserver(BookingDetailLooperService.service);
	}

	public static void stopListeningForNotifications() {
		// Clears whatever observer is registered, not only this service.
		NotificationManager.getInstance().setPushReceivedObserver(null);
	}

}
