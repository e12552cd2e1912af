/*
 * Checks the no-network path in two ways. A splash screen built while offline must not move on,
 * and must show the offline message in the shared message dialog, whose OK finishes the screen and
 * kills the process. A home screen that goes to the background while online and comes back offline
 * must show the same message. Each test first cuts the network with goOffline, then runs the main
 * looper with idle, and checks the result with offlineDialog, which fetches the latest dialog and
 * asserts its text.
 */
package com.selrolin.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.selrolin.android.R;
import com.selrolin.android.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline guard: no network at start or on return from the background → the offline dialog, OK quits. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGuardTest {

	@BeforeClass
	public static void startServer() {
		// Called once for the class, before any test builds an activity.
		TestServer.get();
	}

	@Test
	public void offlineAtStartShowsDialogAndOkQuits() {
		// The network has to be gone before the splash is built, so that its start-up check
		// already sees it missing.
		goOffline();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Gives delayed work posted at start a full second, so a redirect would have happened by
		// now if it were going to.
		idle(1000);
		assertNull("no redirect while offline", shadowOf(splash).getNextStartedActivity());

		Dialog dialog = offlineDialog();
		// The offline dialog reuses the incorrect-password layout, so its OK button carries that
		// id. The click must both finish the splash and kill the process.
		dialog.findViewById(R.id.buttonIncorrectPasswordMessageOk).performClick();
		assertTrue(splash.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void offlineOnReturnFromBackgroundShowsDialog() {
		ActivityController<MainHomeFragmentActivity> home = Robolectric.buildActivity(MainHomeFragmentActivity.class).setup();
		// The screen is sent to the background while still online, so the offline state is only
		// seen on the way back.
		home.pause().stop();
		idle(300);
		goOffline();
		// The full return sequence runs the activity's restart, start and resume callbacks in the
		// order the system would call them.
		home.restart().start().resume();
		idle(100);
		// The return value is unused here; the call itself asserts that the offline message is
		// showing.
		offlineDialog();
	}

	private static Dialog offlineDialog() {
		// Takes whichever dialog was shown last. If none was shown, the findViewById below fails
		// on null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(R.id.textViewIncorrectPasswordMessageDescription);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_internet_connection), message.getText().toString());
		return dialog;
	}

	private static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadowed ConnectivityManager reports no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static void idle(long millis) {
		// Runs every main-looper task that falls due within the given time, with the looper's
		// clock advanced by that amount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
