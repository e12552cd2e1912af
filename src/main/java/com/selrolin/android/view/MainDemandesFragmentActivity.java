/*
 * Hosts the booking-request list and routes booking push data into it. onCreate adds a
 * DemandesListFragment as the first fragment, then reads the launch intent's extras 200 ms later;
 * onNewIntent reads new extras at once. Extras with a bookingID do one of three things: start
 * MainCurrentBookingDetailsFragmentActivity for accepted, late or arrived statuses; pop to root
 * and show a rejection fragment; or show the message in a dialog. Extras with a BOOKING_RESULT
 * open its details fragment. The static activity field points at the live instance from onCreate
 * until finish clears it.
 */
package com.selrolin.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.NotificationManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.AcceptRejectDemandFragment;
import com.selrolin.android.view.fragments.DemandDetailsFragment;
import com.selrolin.android.view.fragments.DemandesListFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Utilities;

public class MainDemandesFragmentActivity extends MainFragmentActivity {

	private static final String TAG = "MainDemandesFragmentActivity";
	public static final String BOOKING_RESULT = "bookingResult";
	private DemandesListFragment demandesListFragment;
	/**
	 * Set in onCreate and cleared in finish; processBookingFromIntent also passes it as the
	 * dialog's context.
	 */
	public static MainDemandesFragmentActivity activity = null;
	/**
	 * Shared by every fillDatesLabel call; the pattern gives the French weekday name, then a
	 * two-digit day, a two-digit month and a four-digit year, separated by dots.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.FRANCE);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		demandesListFragment = new DemandesListFragment();
		addFragment(demandesListFragment, true, 0, false);

		// Runs 200 ms later on the queue of the thread running onCreate, after the list fragment
		// has been added, so any pushed fragment lands on top of it.
		new Handler().postDelayed(() -> processBookingFromIntent(getIntent().getExtras()), 200);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Unlike onCreate, extras from a later intent are handled at once, with no delay.
		processBookingFromIntent(intent.getExtras());
	}

	@Override
	public void onMenuHomeItemClicked() {
		popToHome(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Update current menu item opened
		UserManager.getInstance().setCurrentMenuItemOpened(MenuItemsEnum.MENU_ITEM_REQUESTS);
		if (!UserManager.getInstance().isUserLoggedIn()) {
			popToHome(this);
		} else {
			popToHome(this, false);
		}
	}
	
	/**
	 * Delegates to the list fragment created in onCreate, so it needs onCreate to have run first.
	 */
	public void updateBookingsList() {
		demandesListFragment.updateBookingsList();
	}

	/**
	 * Process push notif if open from intent bundle
	 * @return true if booking must be refreshed
     */
	private boolean processBookingFromIntent(final Bundle extras) {

		if (extras != null) {
			if (extras.containsKey("bookingID")) {

				Fragment fragmentToDisplay = null;

				String message = extras.getString("userTextMsg");
				String status = extras.getString("st");
				// The ID arrives as a string extra and is parsed to long; a non-numeric value
				// throws NumberFormatException.
				long bookingID = Long.valueOf(extras.getString("bookingID"));

				// These three statuses return early, which skips the notification cancel and the
				// dialog below.
				if (NotificationManager.isStatusAccepted(status)
						|| NotificationManager.isStatusTaxiLate(status)
						|| NotificationManager.isStatusTaxiArrived(status)) {
					// Start the activity to handle the push notification
					final Intent intent = new Intent(this, MainCurrentBookingDetailsFragmentActivity.class);
					// Pass booking ID for future server request
					intent.putExtra(MainCurrentBookingDetailsFragmentActivity.BOOKING_ID, bookingID);
					startActivity(intent);
					// Returns true only for the late status, and false for accepted or arrived.
					return NotificationManager.isStatusTaxiLate(status);
				} else if (NotificationManager.isStatusRejected(status)) {
					// Any other status leaves fragmentToDisplay null, which sends the message to
					// the dialog below.
					fragmentToDisplay = AcceptRejectDemandFragment.newInstance(false, true, bookingID);
				}

				NotificationManager.getInstance().cancelNotification();
				if (fragmentToDisplay == null) {
					ErrorDialog.showMessageDialog(null, message, activity);
				} else {
					// The back stack is cleared down to the list before the rejection fragment is
					// pushed 300 ms later by launchPushFragment.
					popToRoot();
					launchPushFragment(fragmentToDisplay);
				}
			} else if (extras.containsKey(BOOKING_RESULT)) {
				// Read only when there is no bookingID key; its details fragment is pushed with
				// true as the second argument.
				BookingResult bookingResult = (BookingResult) extras.getSerializable(BOOKING_RESULT);
				DemandDetailsFragment detailsFragment = DemandDetailsFragment.newInstance(bookingResult);
				launchNewFragment(detailsFragment, true);
			}
			// Any non-null bundle returns true, even one with neither key.
			return true;
		}
		return false;
	}

	private void launchPushFragment(final Fragment fragmentToDisplay){
		// Posts the push 300 ms later on the current thread's queue, so it runs after popToRoot
		// has finished.
		new Handler().postDelayed(() -> launchNewFragment(fragmentToDisplay, false), 300);
	}

	/**
	 * Writes a booking's day and time into two labels; a null booking leaves both labels
	 * untouched. The time comes from UserManager.getTimeFormatted, using the upper-cased hour
	 * string and the booking's hour and minute. For a maintenant booking, the time is prefixed
	 * with the approximate-now string and " - ". The date reads as the today string only when the
	 * booking is both maintenant and today; otherwise it uses dateFormat.
	 */
	public static void fillDatesLabel(TextView labelDate, TextView labelHours, BookingResult booking) {
		if (booking == null) return;
		boolean maintenant = booking.isMaintenant();
		boolean isToday = Utilities.isToday(booking.getDate());
		Context context = AlphaTaxiApplication.getContext();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(booking.getDate());
		String date, time;
		time = UserManager.getTimeFormatted(context.getString(R.string.hour).toUpperCase(), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		if (maintenant && isToday) {
			date = context.getString(R.string.today);
			time = context.getString(R.string.bookings_now_apprv) + " - " + time;
		} else if (maintenant) {
			date = dateFormat.format(booking.getDate());
			time = context.getString(R.string.bookings_now_apprv) + " - " + time;
		} else {
			date = dateFormat.format(booking.getDate());
		}
		labelDate.setText(date);
		labelHours.setText(time);
	}

	@Override
	public void finish() {
		super.finish();
		// Cleared after super.finish so the static field no longer points at a finishing activity.
		activity = null;
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
