/*
 * Drives the app's push flow end to end under Robolectric against the replacement server. Tests
 * sign in through real operations, start screens, and deliver messages to FcmListenerService with
 * push, then inspect posted notifications and started activities. Notification id 107 carries a
 * booking push and 108 an error about a malformed one. Singletons survive between tests in one
 * sandbox, so freshProcessState logs out, unregisters the receiver and clears the push observer
 * and background flag before each test. Fixed idle steps advance the main looper for local work;
 * TestServer.idleUntil is used wherever a network round trip on a background thread must finish.
 */
package com.selrolin.android;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selrolin.android.controller.backend.BookingOperation;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.controller.managers.NotificationManager;
import com.selrolin.android.controller.managers.PushNotificationManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Specific;
import com.selrolin.android.view.MainCurrentBookingDetailsFragmentActivity;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.MainPushNotifFragmentActivity;
import com.selrolin.android.view.PushNotifPopupActivity;
import com.selrolin.android.view.container.MainFragmentActivity;

import net.cysalix.android.common.helper.ErrorDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static com.selrolin.android.TestServer.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: register the token, receive a push, dispatch it, show it, open the booking from it. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private static final String EMAIL = "jean.dupont@example.com";

	private Application app;

	@BeforeClass
	public static void startServer() {
		// Runs before the first @Before, so the server URLs are set before freshProcessState
		// touches any manager.
		TestServer.get();
	}

	@Before
	public void freshProcessState() {
		app = RuntimeEnvironment.getApplication();
		// Each test starts logged out, so tests that need a session sign in themselves.
		UserManager.getInstance().logout();
		// the receiver of an earlier test's app is gone: let home register it again
		NotificationManager.getInstance().unregisterReceiver(app);
		NotificationManager.getInstance().setPushReceivedObserver(null);
		// Static flag shared by all tests; reset so a value left by an earlier test cannot carry
		// over.
		MainFragmentActivity.isAppInBG = false;
	}

	@Test
	public void registersTokenOnceLoggedIn() {
		// Cleared first, so the final check can only pass if signing in itself sends the token.
		PushNotificationManager.getInstance().saveNotificationSentToServer(false);
		Robolectric.buildActivity(MainHomeFragmentActivity.class).setup();
		idle(100);
		// Opening home while logged out must not register the token.
		assertFalse(PushNotificationManager.getInstance().isNotificationSentToServer());

		run(new SigninOperation(EMAIL, "demo1234", 3, false, null));
		// The token upload after sign-in finishes on a background thread, hence polling rather
		// than a fixed idle.
		TestServer.idleUntil(() -> PushNotificationManager.getInstance().isNotificationSentToServer());
	}

	@Test
	public void acceptedPushInForegroundPopsUpAndOpensTracking() {
		run(new SigninOperation(EMAIL, "demo1234", 3, false, null));
		Robolectric.buildActivity(MainHomeFragmentActivity.class).setup();
		idle(100);
		// Drops activities started by the home screen so the next read sees only what the push
		// starts.
		shadowOf(app).clearNextStartedActivities();
		// A fresh id per run, below one billion, so the duplicate check cannot match an earlier
		// run's push; a nanoTime of 12345678901234 gives 678901234.
		String id = String.valueOf(System.nanoTime() % 1_000_000_000L);

		push("userTextMsg", "Votre taxi est en route", "bookingID", id, "st", "Accepted");
		assertEquals("Votre taxi est en route", notification(107).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PushNotifPopupActivity.class.getName(), popup.getComponent().getClassName());
		// Same id and status again at once; the assertion below expects no second popup.
		push("userTextMsg", "Votre taxi est en route", "bookingID", id, "st", "Accepted");
		assertNull("the same booking again within 5 s is dropped", shadowOf(app).getNextStartedActivity());

		// Opens the popup from the exact intent the push started, extras included.
		Robolectric.buildActivity(PushNotifPopupActivity.class, popup).setup();
		idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.push_open), ((TextView) dialog.findViewById(R.id.buttonIncorrectPasswordMessageOk)).getText().toString());
		dialog.findViewById(R.id.buttonIncorrectPasswordMessageOk).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainDemandesFragmentActivity.class.getName(), open.getComponent().getClassName());

		Robolectric.buildActivity(MainDemandesFragmentActivity.class, open).setup();
		// Longer idle than elsewhere so the bookings screen has time to start tracking.
		idle(300);
		Intent tracking = shadowOf(app).getNextStartedActivity();
		assertEquals(MainCurrentBookingDetailsFragmentActivity.class.getName(), tracking.getComponent().getClassName());
		// The id travels as a string in the push and must arrive as a long extra.
		assertEquals(Long.parseLong(id), tracking.getLongExtra("booking_id", 0));
	}

	@Test
	public void rejectedPushNotificationOpensRejectedScreen() {
		run(new SigninOperation(EMAIL, "demo1234", 3, false, null));
		BookingRequest request = new BookingRequest();
		// A real booking that the server then rejects, so the rejected screen can load its
		// address; 1003 and Lausanne reappear below in upper case.
		request.setAddress(new Address(0, "9", "Place", "de la Gare", "Lausanne", 1003));
		request.addSpecific(new Specific(1L, "Esp\u00e8ces", "spe1"));
		BookingResult booking = (BookingResult) run(new BookingOperation("MR", "Jean", "Dupont", "+41", "791234567", EMAIL, null, request, 5, false, null));
		TestServer.get().operate(booking.getBookingAxygestId(), "reject", null, null, null);
		Robolectric.buildActivity(MainHomeFragmentActivity.class).setup();

		push("userTextMsg", "Votre demande est refus\u00e9e", "bookingID", String.valueOf(booking.getBookingAxygestId()), "st", "Rejected");
		// Opens the screen as tapping the notification would, from the intent saved in its
		// PendingIntent.
		Intent open = shadowOf(notification(107).contentIntent).getSavedIntent();
		MainDemandesFragmentActivity screen = Robolectric.buildActivity(MainDemandesFragmentActivity.class, open).setup().get();
		// Polls because the booking details come from the server; the address text shows that
		// loading finished.
		TestServer.idleUntil(() -> screen.findViewById(R.id.textViewAcceptRejectDemandFormDescription) != null
				&& ((TextView) screen.findViewById(R.id.textViewAcceptRejectDemandFormDescription)).getText().toString().contains("1003 LAUSANNE"));
		assertEquals(app.getString(R.string.accepted_rejected_demand_rejected_title),
				((TextView) screen.findViewById(R.id.textViewAcceptRejectDemandFormTitle)).getText().toString());
		assertNull("opening it cancels the notification", notification(107));
	}

	@Test
	public void pushMissingKeyShowsErrorNotification() {
		Robolectric.buildActivity(MainHomeFragmentActivity.class).setup();

		// No bookingID key: the error notification reports BookingID -1 instead of a booking
		// notification.
		push("userTextMsg", "Votre taxi est en route", "st", "Accepted");
		Notification error = notification(108);
		assertTrue(error.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("BookingID: -1"));
		Intent popup = shadowOf(error.contentIntent).getSavedIntent();
		assertEquals(PushNotifPopupActivity.class.getName(), popup.getComponent().getClassName());
		assertNull(notification(107));
		assertEquals("booking", error.getChannelId()); // a channel that exists, or Android 8+ drops it
		// Checks that the channel is really registered, not merely named on the notification.
		assertNotNull(((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("booking"));
	}

	@Test
	public void pushesBeforeTheTrackingsFirstPollAreNotified() {
		Robolectric.buildActivity(MainHomeFragmentActivity.class).setup();
		// The service is created without advancing time, so its first poll has not answered when
		// the pushes arrive.
		Robolectric.buildService(BookingDetailLooperService.class).create(); // listening, its first poll not back yet

		push("userTextMsg", "Votre taxi est arriv\u00e9", "bookingID", "42", "st", "arrived");
		assertEquals("Votre taxi est arriv\u00e9", notification(107).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Replaces the first push under the same id 107; the text check proves it was not
		// swallowed.
		push("userTextMsg", "Votre demande est refus\u00e9e", "bookingID", "43", "st", "Rejected");
		assertEquals("Votre demande est refus\u00e9e", notification(107).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pushScreensOpenedWithoutABookingId() {
		// Cleared so a value from an earlier test cannot satisfy the null check below.
		ErrorDialog.currentMessage = null;
		Robolectric.buildActivity(MainPushNotifFragmentActivity.class).setup(); // no extras: it only closes
		idle(100);
		assertNull(ErrorDialog.currentMessage);

		Intent message = new Intent(app, MainPushNotifFragmentActivity.class).putExtra("userTextMsg", "Bonne ann\u00e9e");
		Robolectric.buildActivity(MainPushNotifFragmentActivity.class, message).setup();
		idle(100);
		assertEquals("Bonne ann\u00e9e", ErrorDialog.currentMessage);

		// Status Info with no bookingID shows only the text.
		Intent info = new Intent(app, PushNotifPopupActivity.class).putExtra("userTextMsg", "Route ferm\u00e9e").putExtra("st", "Info");
		Robolectric.buildActivity(PushNotifPopupActivity.class, info).setup();
		idle(100);
		assertEquals("Route ferm\u00e9e", ErrorDialog.currentMessage);

		Intent accepted = new Intent(app, MainPushNotifFragmentActivity.class).putExtra("userTextMsg", "En route")
				.putExtra("bookingID", "42").putExtra("st", "Accepted");
		MainPushNotifFragmentActivity screen = Robolectric.buildActivity(MainPushNotifFragmentActivity.class, accepted).setup().get();
		// With a booking id and status Accepted the screen goes straight to tracking, with "42"
		// parsed to a long.
		Intent tracking = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainCurrentBookingDetailsFragmentActivity.class.getName(), tracking.getComponent().getClassName());
		assertEquals(42, tracking.getLongExtra("booking_id", 0));
	}

	/** Delivers a message to the app's messaging service as the push host does. */
	private static void push(String... keysAndValues) {
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
		// Arguments are key, value pairs: push("st", "Accepted") puts one extra; an odd count
		// throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		// startCommand hands the intent to the service as the system would; the short idle then
		// runs what it posted to the main looper.
		Robolectric.buildService(FcmListenerService.class, intent).create().startCommand(0, 1);
		idle(50);
	}

	private Notification notification(int id) {
		ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Null when no notification with that id is showing, which the cancel and missing-key
		// checks rely on.
		return notifications.getNotification(id);
	}

	private static void idle(long millis) {
		// Advances only Robolectric's paused main looper clock; background threads are not waited
		// for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
