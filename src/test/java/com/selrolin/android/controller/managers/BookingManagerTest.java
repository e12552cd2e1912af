/*
 * Checks the booking manager's rules: the delay bounds it takes from the server, its sorting of
 * status codes into kinds, the weekdays and hours a logged-in profile allows, and the payment
 * fallback when a deferred payment is not allowed at the chosen date. The manager and the user
 * manager are shared singletons, so each test that logs a user in logs out again at its end. The
 * test server is started once per class so that operations sent with run get answers.
 */
package com.selrolin.android.controller.managers;

import com.selrolin.android.TestServer;
import com.selrolin.android.controller.backend.CommonParser;
import com.selrolin.android.controller.backend.DateDelayOperation;
import com.selrolin.android.controller.backend.OptionsOperation;
import com.selrolin.android.model.BookingRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import static com.selrolin.android.TestServer.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** BookingManager's delay, status and date rules. */
@RunWith(RobolectricTestRunner.class)
public class BookingManagerTest {

	private final BookingManager manager = BookingManager.getInstance();

	@BeforeClass
	public static void startServer() {
		TestServer.get();
	}

	@Test
	public void theServerDelaysBoundALaterBooking() {
		run(new DateDelayOperation(1, false, null)); // minDelay 15 minutes, maxDelay 30 days
		assertTrue(manager.isDateDelayRequested());
		Calendar max = Calendar.getInstance();
		// Adding the maximum in whatever unit the manager reports keeps the check independent of
		// how the server's 30 days are expressed.
		max.add(manager.getMaxDelayTimeType(), manager.getMaxDelay());
		// 30 days is 30 × 86,400,000 ms. The one-hour tolerance absorbs a daylight-saving shift
		// inside the window.
		assertEquals(System.currentTimeMillis() + 30 * 86_400_000L, max.getTimeInMillis(), 3_600_000);

		BookingRequest request = new BookingRequest();
		// A request with no date counts as now and is allowed. Its date for the server then lies
		// 16 minutes ahead, one minute past the 15-minute minimum.
		assertTrue(manager.isMinMinutesAllowed(request)); // now
		assertEquals(System.currentTimeMillis() + 16 * 60_000L, request.getRequestDateToServer().getTime(), 1000);
		request.setRequestDate(new Date(System.currentTimeMillis() + 11 * 60_000L)); // 5 minutes of tolerance
		assertTrue(manager.isMinMinutesAllowed(request));
		// 9 minutes is under 15 − 5 = 10, so this date is refused.
		request.setRequestDate(new Date(System.currentTimeMillis() + 9 * 60_000L));
		assertFalse(manager.isMinMinutesAllowed(request));
	}

	@Test
	public void statusCodes() {
		// Each pair is a code and the one kind it must match. An empty kind means none of the four
		// checks accepts it, a null code included.
		String[][] codes = {{"01", "pending"}, {"X2", "pending"}, {"02", "accepted"}, {"12", "accepted"}, {"11", "accepted"},
				{"A2", "canceled"}, {"31", "canceled"}, {"81", "canceled"}, {"89", "canceled"}, {"SU", "canceled"},
				{"Z1", "done"}, {"Z2", "done"}, {"99", ""}, {null, ""}};
		for (String[] code : codes) {
			// The names of all passing checks are joined, so a code matching two kinds shows as
			// e.g. "pendingaccepted" and fails.
			String kinds = (manager.isBookingPending(code[0]) ? "pending" : "") + (manager.isBookingAccepted(code[0]) ? "accepted" : "")
					+ (manager.isBookingCanceled(code[0]) ? "canceled" : "") + (manager.isBookingDone(code[0]) ? "done" : "");
			// The code is the failure message, so a mismatch names it.
			assertEquals(code[0], code[1], kinds);
		}
	}

	@Test
	public void theProfileAllowsWeekdaysInItsHours() throws Exception {
		// Starts logged out, since a user left over from another test would bring its profile's
		// restrictions.
		UserManager.getInstance().logout();
		// hasValidDate reads this same request, so dates set on it below take effect without
		// passing it in.
		BookingRequest request = manager.getNewBookingRequest();
		request.setRequestDate(next(Calendar.SATURDAY, 22, 0));
		assertTrue(manager.hasValidDate()); // no restriction without a user

		logInWithProfile(1);
		request.setRequestDate(next(Calendar.MONDAY, 8, 0));
		assertTrue(manager.hasValidDate());
		request.setRequestDate(next(Calendar.FRIDAY, 18, 0));
		assertTrue(manager.hasValidDate());
		// 18:00 itself is allowed but 18:01 is not, so the end of the window is inclusive to the
		// minute.
		request.setRequestDate(next(Calendar.FRIDAY, 18, 1));
		assertFalse(manager.hasValidDate());
		// Saturday falls outside the Monday-to-Friday days even within the hours.
		request.setRequestDate(next(Calendar.SATURDAY, 10, 0));
		assertFalse(manager.hasValidDate());

		logInWithProfile(0); // hours not restricted
		request.setRequestDate(next(Calendar.TUESDAY, 22, 0));
		assertTrue(manager.hasValidDate());
		UserManager.getInstance().logout();
	}

	@Test
	public void aDeferredPaymentNotAllowedAtTheDateFallsBackToCash() throws Exception {
		// Loads the server's options first, since the fallback payment is taken from them.
		run(new OptionsOperation(1, false, null));
		logInWithProfile(1);
		BookingRequest request = manager.getNewBookingRequest();
		request.setRequestDate(next(Calendar.MONDAY, 10, 0));
		// With the specifics cleared, the recalculation chooses the payment from scratch.
		request.getRequestSpecifics().clear();
		// Returns false on a Monday inside the window, where deferred payment is allowed. On
		// Saturday it returns true, having swapped the payment.
		assertFalse(manager.recalculateDefaultSpecificity());
		assertEquals(OptionsManager.DEFERRED_SPE, request.getPaymentSpecific().getId()); // the default of a deferred-payment account

		request.setRequestDate(next(Calendar.SATURDAY, 10, 0));
		assertTrue(manager.recalculateDefaultSpecificity());
		assertEquals(1, request.getPaymentSpecific().getId()); // cash, the server's default payment
		// The swap replaces the payment rather than adding one, leaving a single specific.
		assertEquals(1, request.getRequestSpecifics().size());
		UserManager.getInstance().logout();
	}

	/** A subscriber with deferred payment, Monday to Friday (allowed days 4), 08:00 to 18:00 when restrictionHours is 1, as the login parses it. */
	private static void logInWithProfile(int restrictionHours) throws Exception {
		// Goes through the same subscriber parser as the login. Only restrictionHours changes
		// between calls, and the unquoted keys are accepted by org.json.
		UserManager.getInstance().setUser(CommonParser.getSubscriberParsedUser(new JSONObject("{subscriber: {usr_id: 7, service_code: 'S7', stats: {},"
				+ " profile: {deferredPayment: 1, allowedDays: 4, restrictionHours: " + restrictionHours + ","
				+ " timetables: {items: [{id: 1, start: '08:00:00', end: '18:00:00'}]}}}}")));
	}

	/**
	 * Returns the first such weekday strictly after today, at the given hour and minute; seconds
	 * and milliseconds stay those of now.
	 */
	private static Date next(int day, int hour, int minute) {
		Calendar date = Calendar.getInstance();
		// Starting from tomorrow keeps the date well in the future even when today is the
		// requested weekday.
		date.add(Calendar.DAY_OF_MONTH, 1);
		while (date.get(Calendar.DAY_OF_WEEK) != day) {
			date.add(Calendar.DAY_OF_MONTH, 1);
		}
		date.set(Calendar.HOUR_OF_DAY, hour);
		date.set(Calendar.MINUTE, minute);
		return date.getTime();
	}
}
