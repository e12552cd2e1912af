/*
 * Drives the app's account screens under Robolectric, from the launcher activity through the side
 * menu, against the local test server. It checks the messages, fields and logged-in state each
 * flow leaves behind. show sets up an activity and records its controller so close can end it
 * after the test. next waits for the intent an activity starts and shows the activity it names.
 * Server answers arrive asynchronously, so waits poll a condition through TestServer.idleUntil.
 * Dialogs are found by comparing the latest dialog before and after an action.
 */
package com.selrolin.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lamudi.phonefield.PhoneInputLayout;
import com.selrolin.android.R;
import com.selrolin.android.TestServer;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.controller.managers.ProfileManager;
import com.selrolin.android.controller.managers.UserLoginObserver;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.User;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.fragments.CardsListFragment;
import com.selrolin.android.view.fragments.MobileNumberValidationFragment;
import com.selrolin.android.view.fragments.RegisterFormFragment;

import net.cysalix.android.common.helper.CustomErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the start (SplashActivity to the home screen, then the side menu), through
 * the app's screens against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * An account the test server already holds, refused at sign-up as existing and accepted at
	 * login with SEED_PASSWORD.
	 */
	private static final String SEED = "jean.dupont@example.com";
	private static final String SEED_PASSWORD = "demo1234";

	/** The activities shown, the last one last. */
	private final List<ActivityController<?>> shown = new ArrayList<>();
	/**
	 * The controller set up most recently, used where a test drives that activity's lifecycle or
	 * follows what it starts.
	 */
	private ActivityController<?> last;

	@BeforeClass
	public static void startServer() {
		TestServer.get();
	}

	@Before
	public void loggedOut() {
		UserManager.getInstance().logout();
	}

	/**
	 * Ends the activities shown, so that none stays a login observer of the next tests; their
	 * animations end first (the animators' list is static and would end them in a later test).
	 */
	@After
	public void close() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shown.forEach(ActivityController::close);
	}

	@Test
	public void signUp() {
		Activity registration = open(startApp(), R.id.layoutMenuRegister);
		fillSignupForm(registration, SEED);
		// The server refuses the existing e-mail, and the refusal appears as the e-mail-exists
		// message.
		assertEquals(text(R.string.error_reg_email_exist), message(() -> click(registration, R.id.textViewFooterEnter)));

		// a number libphonenumber accepts but the service refuses (a five-digit national number)
		type(registration, R.id.editTextRegFormEmail, unique());
		phone(registration, "+500 31234");
		// The form itself finds no error, so the invalid-phone message that follows comes from the
		// server's answer.
		assertEquals("", ((RegisterFormFragment) ((FragmentActivity) registration).getSupportFragmentManager()
				.findFragmentById(R.id.fragmentRegistrationForm)).getErrorMsg());
		assertEquals(text(R.string.error_invalid_phone), message(() -> click(registration, R.id.textViewFooterEnter)));

		phone(registration, "791234567");
		click(registration, R.id.textViewFooterEnter);
		// Success moves to the SMS code screen within the same activity, and no user is logged in
		// yet.
		TestServer.idleUntil(() -> smsScreen(registration) != null);
		assertTrue(registration.findViewById(R.id.editTextMobileNumberValidationFormCodeSms).isShown());
		assertFalse(UserManager.getInstance().isUserLoggedIn());
	}

	@Test
	public void confirmMobileNumberBySmsAndResend() {
		String email = unique();
		Activity registration = open(startApp(), R.id.layoutMenuRegister);
		fillSignupForm(registration, email);
		click(registration, R.id.textViewFooterEnter);
		TestServer.idleUntil(() -> smsScreen(registration) != null);
		// The user id reaches the SMS fragment as an argument; the test uses it to ask the server
		// for the recorded code.
		int userId = smsScreen(registration).getArguments().getInt("userIDKeyBundle");

		// An empty code field gives its own message.
		assertEquals(text(R.string.error_sms_conf_empty), message(() -> click(registration, R.id.textViewFooterEnter)));
		String code = TestServer.get().smsCode(userId);
		// A code that cannot be the real one: 000000, or 111111 if the real code is 000000.
		type(registration, R.id.editTextMobileNumberValidationFormCodeSms, "000000".equals(code) ? "111111" : "000000");
		assertEquals(text(R.string.error_sms_code), message(() -> click(registration, R.id.textViewFooterEnter)));

		// Each of three resends raises the sent toast. Resetting the toast record between them
		// makes each wait look for a new toast rather than the previous one.
		for (int i = 0; i < 3; i++) {
			click(registration, R.id.buttonMobileNumberValidationFormAnotherCode);
			TestServer.idleUntil(() -> text(R.string.mobile_number_validation_sms_sent).equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
		}
		// A fourth resend is refused with the maximum-reached message.
		assertEquals(text(R.string.mobile_number_validation_max_sms_resend),
				message(() -> click(registration, R.id.buttonMobileNumberValidationFormAnotherCode)));

		type(registration, R.id.editTextMobileNumberValidationFormCodeSms, TestServer.get().smsCode(userId));
		// The success message is a dialog, and its OK button finishes the activity.
		Dialog success = dialog(() -> click(registration, R.id.textViewFooterEnter));
		assertEquals(text(R.string.mobile_number_sms_code_success), messageOf(success));
		success.findViewById(R.id.buttonIncorrectPasswordMessageOk).performClick();
		TestServer.idleUntil(registration::isFinishing);
		// logged in with the password typed in the form, and kept for the next start
		assertEquals(email, new UserManager().getUser().getEmail());
		assertEquals("Secret12", UserManager.getInstance().getUser().getPassword());
	}

	@Test
	public void logIn() {
		// The login screen opens on the individual form. An empty submit, a malformed e-mail and a
		// wrong password each show their own message.
		MainHomeFragmentActivity home = startApp();
		Activity login = open(home, R.id.layoutMenuLogin);
		View particulier = form(login, R.id.fragmentLoginParticulerLoginForm);
		assertTrue(particulier.isShown());

		assertEquals(text(R.string.error_login_email_pass_empty), message(() -> click(particulier, R.id.textViewLoginFormFooterEnter)));
		// An address with nothing after the @ fails the format check before the password matters.
		type(particulier, R.id.editTextLoginFormEmail, "jean.dupont@");
		type(particulier, R.id.editTextLoginFormPassword, SEED_PASSWORD);
		assertEquals(text(R.string.login_incorrect_email), message(() -> click(particulier, R.id.textViewLoginFormFooterEnter)));
		type(particulier, R.id.editTextLoginFormEmail, SEED);
		type(particulier, R.id.editTextLoginFormPassword, "wrong-password");
		assertEquals(text(R.string.error_login_invalid_user), message(() -> click(particulier, R.id.textViewLoginFormFooterEnter)));

		// Switches to the subscriber form, where a successful login finishes the login activity.
		click(login, R.id.textViewLoginSubscribe);
		View subscriber = form(login, R.id.fragmentLoginSubscriberLoginForm);
		assertTrue(subscriber.isShown());
		type(subscriber, R.id.editTextLoginFormEmail, SEED);
		type(subscriber, R.id.editTextLoginFormPassword, SEED_PASSWORD);
		click(subscriber, R.id.textViewLoginFormFooterEnter);
		TestServer.idleUntil(login::isFinishing);

		assertEquals(SEED, new UserManager().getUser().getEmail());
		// The last e-mail and the subscriber type are stored, and the next login screen uses them
		// to choose its form.
		assertEquals(SEED, UserManager.getInstance().getLastLoggedInEmail());
		assertTrue(UserManager.getInstance().isAbonneLastLoggedInType());
		// The home menu shows the name only after the login reaches it, so the test waits for the
		// row to become visible.
		TestServer.idleUntil(() -> home.findViewById(R.id.layoutMenuUserName).getVisibility() == View.VISIBLE);
		// The name shows as the first name and the last name's initial.
		assertEquals("Jean D.", textOf(home, R.id.textViewmenuUserName));

		// the next login screen (here after logging out) offers the e-mail in the subscriber's form
		Activity again = open(home, R.id.layoutMenuDisconnect);
		assertEquals(SEED, textOf(form(again, R.id.fragmentLoginSubscriberLoginForm), R.id.editTextLoginFormEmail));
	}

	@Test
	public void goOnAsGuest() {
		// Opened directly, without the start flow. Its footer button finishes it and starts the
		// home screen with no user.
		Activity login = show(Robolectric.buildActivity(LoginActivity.class));
		assertTrue(login.findViewById(R.id.textViewLoginFooterEnter).isShown());
		click(login, R.id.textViewLoginFooterEnter);
		assertTrue(login.isFinishing());
		assertEquals(MainHomeFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(UserManager.getInstance().isUserLoggedIn());
	}

	@Test
	public void resetForgottenPassword() {
		Activity login = open(startApp(), R.id.layoutMenuLogin);
		View particulier = form(login, R.id.fragmentLoginParticulerLoginForm);
		// The forgotten-password link switches the individual form to its reset page, and the
		// title changes with it.
		click(particulier, R.id.layoutLoginForgetPass);
		assertEquals("Mot de passe", textOf(login, R.id.textViewLoginParticuler));
		assertEquals(text(R.string.login_emtpy_email), message(() -> click(particulier, R.id.textViewLoginForgetFooterEnter)));

		type(particulier, R.id.editTextLoginForgetPassEmail, SEED);
		Dialog done = dialog(() -> click(particulier, R.id.textViewLoginForgetFooterEnter));
		assertEquals(text(R.string.success_resetting_password), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
		// After a successful reset the flipper returns to its first child, the login page.
		assertEquals(0, ((ViewFlipper) particulier).getDisplayedChild());
	}

	@Test
	public void silentReLoginAtStartAndOnReturn() {
		// Signs in, then alters the stored first name, so seeing the real name again proves the
		// start signed in anew.
		TestServer.run(new SigninOperation(SEED, SEED_PASSWORD, 1, false, null));
		UserManager.getInstance().getUser().setFirstname("Stale");
		startApp();
		// the start signed in again: the user is the service's one
		assertEquals("Jean", UserManager.getInstance().getUser().getFirstname());

		// The home activity is paused and stopped, then 300 ms pass so the handlers posted by the
		// pause run.
		ActivityController<?> controller = last;
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// what the pause found (the count of resumed activities is static and spans the tests)
		MainFragmentActivity.isAppInBG = true;
		boolean[] signedIn = new boolean[1];
		// The observer records the login that coming back from the background triggers.
		UserLoginObserver observer = new UserLoginObserver() {
			@Override
			public void onUserLoggedIn(User user) {
				signedIn[0] = true;
			}

			@Override
			public void onUserLoggedOut() {
			}
		};
		UserManager.getInstance().addLoginObserver(observer);
		// Restarting and resuming the same activity stands in for coming back to the app.
		controller.restart().start().resume();
		TestServer.idleUntil(() -> signedIn[0]);
		// Removes the observer and clears the flag, since both are shared state later tests see.
		UserManager.getInstance().removeLoginObserver(observer);
		MainFragmentActivity.isAppInBG = false;
	}

	@Test
	public void logOutWhenTokenPasswordExpiredOrRefused() throws Exception {
		TestServer.run(new SigninOperation(SEED, SEED_PASSWORD, 1, false, null));
		// Moves the registration time back 25 hours (25 × 3,600,000 ms), and the start that
		// follows ends logged out.
		UserManager.getInstance().saveRegisterUserTime(System.currentTimeMillis() - 25 * 3600_000L);
		assertMenuLoggedOut(startApp());
		assertFalse(new UserManager().isUserLoggedIn());

		// the password was changed elsewhere: the home screen's check gets 401
		TestServer.run(new SigninOperation(SEED, SEED_PASSWORD, 1, false, null));
		UserManager.getInstance().getUser().setPassword("changed-elsewhere");
		// the check runs at most every ten minutes, and that date outlives a test
		java.lang.reflect.Field lastCheck = UserManager.class.getDeclaredField("lastAutherizationCheckDate");
		lastCheck.setAccessible(true);
		// Clearing the private last-check date by reflection lets this start run the check at
		// once.
		lastCheck.set(UserManager.getInstance(), null);
		// The stale password gets a 401, and the home screen answers with a dialog. Its OK logs
		// out and starts the login activity.
		Dialog changed = dialog(this::startApp);
		assertEquals("Le mot de passe a chang\u00e9", messageOf(changed));
		changed.findViewById(R.id.buttonIncorrectPasswordMessageOk).performClick();
		assertFalse(new UserManager().isUserLoggedIn());
		assertTrue(next(last.get()) instanceof LoginActivity);
	}

	@Test
	public void viewProfile() {
		TestServer.run(new SigninOperation(SEED, SEED_PASSWORD, 1, false, null));
		// The profile shows title and name, e-mail and the formatted phone number. The subscriber
		// number row stays hidden for this account.
		Activity profile = open(startApp(), R.id.layoutMenuUserName);
		assertEquals("MR Jean Dupont", textOf(profile, R.id.textViewMyAccountFormName));
		assertEquals(SEED, textOf(profile, R.id.textViewMyAccountFormEmail));
		assertEquals(text(R.string.my_account_telephone) + " +41 79 123 45 67", textOf(profile, R.id.textViewMyAccountFormTelephoneNumber));
		assertFalse(profile.findViewById(R.id.textViewMyAccountFormSubscriberNumber).isShown());

		((MainFragmentActivity) profile).launchNewFragment(new CardsListFragment(), false); // a screen over it sets the footer
		// Half a second lets the fragment transaction settle before popping back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		((MainFragmentActivity) profile).getSupportFragmentManager().popBackStack();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Back on the profile, the footer must read OK again, not the text the screen above set.
		assertEquals(text(R.string.ok), textOf(profile, R.id.textViewFooterEnter));
	}

	@Test
	public void aCameraThatReturnsNoPicture() {
		TestServer.run(new SigninOperation(SEED, SEED_PASSWORD, 1, false, null));
		MainProfileFormFragmentActivity form = (MainProfileFormFragmentActivity) show(Robolectric.buildActivity(MainProfileFormFragmentActivity.class));
		// The test passes only if neither a null intent nor an empty one throws, and no recto
		// image is stored.
		form.onActivityResult(MainProfileFormFragmentActivity.REQUEST_ID_SCAN_IDENTITY_CARD_RECTO, Activity.RESULT_OK, null);
		form.onActivityResult(MainProfileFormFragmentActivity.REQUEST_ID_SCAN_IDENTITY_CARD_RECTO, Activity.RESULT_OK, new Intent());
		assertNull(ProfileManager.getInstance().getIdentityCardRectoImage());
	}

	@Test
	public void logOut() {
		TestServer.run(new SigninOperation(SEED, SEED_PASSWORD, 1, false, null));
		MainHomeFragmentActivity home = startApp();
		Activity login = open(home, R.id.layoutMenuDisconnect);
		assertTrue(login instanceof LoginActivity);
		assertFalse(new UserManager().isUserLoggedIn());
		// Disconnecting from the menu leaves the home screen's menu in its logged-out state.
		assertMenuLoggedOut(home);
	}

	// ------------------------------------------------------------------ helpers

	/** The README's start: the launcher activity, followed to the home screen. */
	private MainHomeFragmentActivity startApp() {
		// Shows the launcher activity, then the activity it starts, which must be the home screen
		// for the cast to hold.
		return (MainHomeFragmentActivity) next(show(Robolectric.buildActivity(SplashActivity.class)));
	}

	private Activity show(ActivityController<? extends Activity> controller) {
		// setup takes the activity through create, start and resume. Its controller is kept for
		// close and for tests that drive the lifecycle.
		last = controller.setup();
		shown.add(last);
		return last.get();
	}

	/** Taps a row of the side menu and shows the activity it starts. */
	private Activity open(Activity from, int menuRow) {
		click(from, menuRow);
		return next(from);
	}

	private Activity next(Activity from) {
		// A one-element array holds the intent because the lambda cannot assign a local variable.
		Intent[] started = new Intent[1];
		// intents without a component (the permission request of the home screen) are no screens
		TestServer.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null && started[0].getComponent() != null);
		try {
			// The activity is built from the class the intent names and receives that intent, as a
			// real start would.
			Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
			return show(Robolectric.buildActivity(type, started[0]));
		} catch (ClassNotFoundException e) {
			// A class name that cannot be loaded fails the test as an assertion.
			throw new AssertionError(e);
		}
	}

	private static void fillSignupForm(Activity registration, String email) {
		type(registration, R.id.editTextRegFormFirstName, "Anne");
		type(registration, R.id.editTextRegFormLastName, "Rochat");
		type(registration, R.id.editTextRegFormEmail, email);
		phone(registration, "791234567");
		type(registration, R.id.editTextRegFormPassword, "Secret12");
		type(registration, R.id.editTextRegFormPasswordConfirm, "Secret12");
		click(registration, R.id.checkBoxRegFormTermsOfUse);
	}

	private static void phone(Activity registration, String number) {
		((PhoneInputLayout) registration.findViewById(R.id.phone_input_layout)).getTextInputLayout().getEditText().setText(number);
	}

	/**
	 * Returns the SMS fragment only once it is resumed, so a wait on it ends when the screen is
	 * actually up; before that it returns null.
	 */
	private static MobileNumberValidationFragment smsScreen(Activity activity) {
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (f instanceof MobileNumberValidationFragment && f.isResumed()) {
				return (MobileNumberValidationFragment) f;
			}
		}
		return null;
	}

	private static View form(Activity login, int fragmentId) {
		// Lookups stay within the fragment's root view because both login forms reuse the same
		// view ids.
		return ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(fragmentId).getView();
	}

	private static void assertMenuLoggedOut(Activity activity) {
		TestServer.idleUntil(() -> activity.findViewById(R.id.layoutMenuLogin).getVisibility() == View.VISIBLE);
		// The name row must be INVISIBLE, not GONE, once the login row is visible.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutMenuUserName).getVisibility());
		assertFalse(UserManager.getInstance().isUserLoggedIn());
	}

	/** Runs the action and waits for the message dialog it leads to; returns its text and closes it. */
	private static String message(Runnable action) {
		Dialog dialog = dialog(action);
		String text = messageOf(dialog);
		// Closing the dialog lets the next taps reach the form underneath.
		dialog.dismiss();
		return text;
	}

	/** Runs the action and waits for a new dialog other than a loading one. */
	private static Dialog dialog(Runnable action) {
		// Remembered so that a dialog already present before the action is not taken for the new
		// one.
		Dialog before = ShadowDialog.getLatestDialog();
		action.run();
		BooleanSupplier shown = () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Loading dialogs shown during a request are skipped, so the wait ends on the message
			// that follows them.
			return d != before && d != null && d.isShowing() && !(d instanceof AlphaTaxiLoadingDialog) && !(d instanceof ProgressDialog);
		};
		TestServer.idleUntil(shown);
		return ShadowDialog.getLatestDialog();
	}

	private static String messageOf(Dialog dialog) {
		// Messages are expected in the custom error dialog, whose description view holds the text.
		assertTrue(dialog instanceof CustomErrorDialog);
		return ((TextView) dialog.findViewById(R.id.textViewIncorrectPasswordMessageDescription)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static String textOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String textOf(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(int id) {
		// Strings come from the app's resources, so the assertions follow the displayed language.
		return AlphaTaxiApplication.getContext().getString(id);
	}

	private static String unique() {
		// nanoTime makes each address new to the server, so sign-up does not refuse it as
		// existing.
		return "new" + System.nanoTime() + "@example.com";
	}
}
