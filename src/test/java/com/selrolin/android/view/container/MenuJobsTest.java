/*
 * Exercises menu entries of the home screen against the test server: legal notices loaded into a
 * WebView, closing the cards screen when another menu screen opens, opening messages after an
 * expired card was removed, and the contact-us call that needs the call permission. Before each
 * test, openHome builds a fresh home screen and empties the list of started activities. Each test
 * can then read, through the application's shadow, only the activities its own clicks started.
 * Several singletons (UserManager, CardsManager, MessagesManager) hold state across tests, so
 * tests that change it restore it.
 */
package com.selrolin.android.view.container;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.selrolin.android.R;
import com.selrolin.android.TestServer;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.controller.managers.MessagesManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Consts;
import com.selrolin.android.view.MainCardsFragmentActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.MainLegalesFragmentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu entries: legal notices and contact us. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	/**
	 * The application whose shadow records the activities started by any screen.
	 */
	private Application app;
	private MainHomeFragmentActivity home;

	@BeforeClass
	public static void startServer() {
		TestServer.get();
	}

	@Before
	public void openHome() {
		app = RuntimeEnvironment.getApplication();
		// The UserManager singleton outlives each test, so its legal text is reset before the home
		// screen is built.
		UserManager.getInstance().setLegales("");
		home = Robolectric.buildActivity(MainHomeFragmentActivity.class).setup().get();
		// Lets the home screen's start-up work run, then drops whatever it started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(app).clearNextStartedActivities();
	}

	@Test
	public void legalNoticesFromTheServerInTheWebView() {
		home.findViewById(R.id.textViewmenuMentionsLegales).performClick();
		Intent legal = shadowOf(app).getNextStartedActivity();
		assertEquals(MainLegalesFragmentActivity.class.getName(), legal.getComponent().getClassName());

		// The legal screen is built from the very intent the menu produced, so it gets the same
		// extras.
		MainLegalesFragmentActivity screen = Robolectric.buildActivity(MainLegalesFragmentActivity.class, legal).setup().get();
		WebView webView = screen.findViewById(R.id.webViewLegalDescription);
		// Polls until the WebView has received HTML through loadDataWithBaseURL, which the shadow
		// records.
		TestServer.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		// The page itself is the failure message, so a mismatch shows what was loaded.
		assertTrue(page, page.contains("Mentions l\u00e9gales") && page.contains("contactez la centrale"));
	}

	@Test
	public void anotherMenuScreenClosesTheCardsScreen() {
		// Signs in synchronously before the cards screen is built.
		TestServer.run(new SigninOperation("jean.dupont@example.com", "demo1234", 3, false, null));
		MainCardsFragmentActivity cards = Robolectric.buildActivity(MainCardsFragmentActivity.class).setup().get();
		home.findViewById(R.id.textViewmenuMentionsLegales).performClick();
		// Opening the legal screen is what must make the cards screen finish; the cards screen is
		// never closed by the test itself.
		Robolectric.buildActivity(MainLegalesFragmentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		assertTrue(cards.isFinishing());
	}

	@Test
	public void messagesOnceTheExpiredCardIsGone() {
		TestServer.run(new SigninOperation("jean.dupont@example.com", "demo1234", 3, false, null));
		// Lets the work posted after sign-in finish before the singletons are changed by hand.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		CardsManager.getInstance().setCards(null); // the expired card an earlier check found is deleted since
		// Both message flags are raised while no cards exist. The test has no assertion, so it
		// passes as long as the click and the 100 ms that follow throw nothing.
		MessagesManager.getInstance().setExpiredCardsFlag(true);
		MessagesManager.getInstance().setExpiringCardFlag(true);
		try {
			home.findViewById(R.id.layoutFooterMessages).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		} finally {
			MessagesManager.getInstance().setExpiredCardsFlag(false);
			MessagesManager.getInstance().clearMessages();
		}
	}

	@Test
	public void contactUsAsksCallPermissionThenCallsTheCentre() {
		home.findViewById(R.id.layoutMenuContactUs).performClick();
		// The request code 1 checked here is the one passed back to onRequestPermissionsResult
		// below.
		assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);

		// The shadow grants the permission, but the result callback is not delivered by itself, so
		// the test calls it directly with a granted result.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		home.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.contact_us_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, which starts the call.
		shadowOf(Looper.getMainLooper()).idle();

		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial intent's data is "tel:" followed by the contact number from Consts.
		assertEquals(Uri.parse("tel:" + Consts.CONTACT_US_MOBILE_NUMBER), call.getData());
	}
}
