/*
 * Drives the home-screen booking flow end to end under Robolectric, against one shared TestServer
 * started once per class. Each test builds the home activity through homeWithDeparture, which
 * resets statics left by earlier tests and injects a geocoded departure. The test then clicks the
 * footer's validate view to step through the options, date, summary, confirmation and waiting
 * screens. Progress is observed by polling with idleUntil on the fragment in simple_fragment, the
 * visible texts, ErrorDialog.currentMessage, or the BookingManager singleton's booking result.
 * TestServer.operate replays accept, reject or end on the registered booking, and closeHome tears
 * the activity down after each test.
 */
package com.selrolin.android.view.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.nineoldandroids.animation.ValueAnimator;
import com.selrolin.android.R;
import com.selrolin.android.TestServer;
import com.selrolin.android.controller.backend.BookingOperation;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.Specific;
import com.selrolin.android.view.LoginActivity;
import com.selrolin.android.view.MainCurrentBookingDetailsFragmentActivity;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.fragments.home.HomeRow;
import com.selrolin.android.view.fragments.location.DepartureMapFragment;

import net.cysalix.android.common.helper.ErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.selrolin.android.TestServer.idleUntil;
import static com.selrolin.android.TestServer.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking from the home screen: date and time, options, book now or later, summary, confirmation, waiting for the taxi. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

	/**
	 * Null until homeWithDeparture builds the activity, since JUnit makes a new instance per test;
	 * closeHome only walks the lifecycle down when a controller exists.
	 */
	private ActivityController<MainHomeFragmentActivity> controller;
	private MainHomeFragmentActivity home;

	@BeforeClass
	public static void startServer() {
		// Called once per class so the shared server exists before the first test; the returned
		// instance is not kept.
		TestServer.get();
	}

	@Before
	public void noAnimationLeftRunning() {
		// Robolectric drops the frames still queued when a test ends; animations they leave behind would keep the new ones from running
		ValueAnimator.clearAllAnimations();
	}

	@After
	public void closeHome() {
		if (controller != null) {
			// Walks the activity down in lifecycle order, so the next test's activity is the only
			// one left running.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void bookNowLoggedInAndTheTaxiIsSent() throws Exception {
		logIn();
		homeWithDeparture();
		// The book-now button goes straight to the summary, which shows the departure and the
		// as-soon-as-possible time.
		home.findViewById(R.id.button_cmd).performClick();
		idleUntil(() -> top() instanceof SummaryFragment);
		assertTrue(shown().contains("Avenue de la Gare 10, 1003 Lausanne"));
		assertTrue(shown().contains("Aujourd'hui, dès que possible"));

		validate();
		idleUntil(() -> top() instanceof ConfirmationFragment);
		// With a logged-in account, the confirmation's registration form is already filled from
		// that account.
		assertEquals("Jean", ((ConfirmationFragment) top()).fragmentRegistrationForm.getFirstName());
		BookingResult booking = send();
		assertTrue(booking.isMaintenant());
		// The server accepts the booking; the app then starts the tracking activity, whose extra
		// carries the booking result with its updated status.
		TestServer.get().operate(booking.getBookingAxygestId(), "accept", null, null, null);

		Intent tracking = started(MainCurrentBookingDetailsFragmentActivity.class);
		assertEquals("11", ((BookingResult) tracking.getSerializableExtra("booking_result")).getStatus());
		// The waiting screen is still the top fragment of the home activity after tracking starts.
		assertTrue(top() instanceof InProgressDemandFragment);
		// Ends the booking on the server, so no open booking is left for later tests.
		TestServer.get().operate(booking.getBookingAxygestId(), "end", null, null, null);
	}

	@Test
	public void bookNowSigningUpOnTheWayAndTheBookingIsRejected() throws Exception {
		UserManager.getInstance().logout();
		homeWithDeparture();
		home.findViewById(R.id.button_cmd).performClick();
		idleUntil(() -> top() instanceof SummaryFragment);
		validate();
		idleUntil(() -> top() instanceof ConfirmationFragment);
		ConfirmationFragment confirmation = (ConfirmationFragment) top();
		// Logged out, the confirmation shows its login and registration layout instead of a ready
		// form.
		assertEquals(View.VISIBLE, confirmation.layoutConfirmationLogin.getVisibility());

		RegisterFormFragment form = confirmation.fragmentRegistrationForm;
		form.editTextRegFormFirstName.setText("Léa");
		form.editTextRegFormLastName.setText("Favre");
		// This is the e-mail of the account logIn uses, so the server refuses the sign-up with the
		// account-exists message.
		form.editTextRegFormEmail.setText("jean.dupont@example.com");
		form.phoneInputLayout.getTextInputLayout().getEditText().setText("791234567");
		form.checkBoxRegFormTermsOfUse.setChecked(true);
		((EditText) form.view.findViewById(R.id.editTextRegFormPassword)).setText("Secret12");
		((EditText) form.view.findViewById(R.id.editTextRegFormPasswordConfirm)).setText("Secret12");
		validate();
		message("Un compte existe déjà avec cet e-mail.");
		ErrorDialog.dismiss();

		// nanoTime makes the e-mail new on every run, so this sign-up is accepted.
		form.editTextRegFormEmail.setText("lea" + System.nanoTime() + "@example.com");
		ConfirmationFragment.lastValiderTimeInMillis = 0; // a user takes more than 3 s to change the e-mail
		validate();
		idleUntil(() -> top() instanceof MobileNumberValidationFragment);
		MobileNumberValidationFragment sms = (MobileNumberValidationFragment) top();
		// The server hands back the SMS code it issued for this user id, standing in for the text
		// message.
		sms.editTextMobileNumberValidationFormCodeSms.setText(TestServer.get().smsCode(sms.userID));
		validate();
		message("Votre numéro a été validé.");
		// The OK button of the validated-number dialog returns the flow to the confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonIncorrectPasswordMessageOk).performClick();
		idleUntil(() -> top() == confirmation && confirmation.isResumed());
		// Now signed up, the user counts as logged in, so the login layout is hidden.
		assertEquals(View.GONE, confirmation.layoutConfirmationLogin.getVisibility());

		// The three-second validation guard is cleared again, so the next click really sends.
		ConfirmationFragment.lastValiderTimeInMillis = 0;
		BookingResult booking = send();
		assertTrue(booking.isMaintenant());
		// After a rejection the app moves to the accept/reject screen with the refusal text.
		TestServer.get().operate(booking.getBookingAxygestId(), "reject", null, null, null);
		idleUntil(() -> top() instanceof AcceptRejectDemandFragment);
		assertTrue(shown().contains("Demande refusée"));
	}

	@Test
	public void bookLaterFromTheMapWithAPastTimeRefused() throws Exception {
		logIn();
		homeWithDeparture();
		// Book later opens the date row in place instead of going to the summary.
		home.findViewById(R.id.button_cmd_later).performClick();
		DateFragment date = HomeFragment.homeFragment.fragmentHomeDatePicker;
		// The row counts as open only once the date fragment is visible and the flipper shows its
		// second child, where the pickers are.
		idleUntil(() -> HomeFragment.homeFragment.currentOpenedRow == HomeRow.LAYOUT_DATE && date.isVisible()
				&& ((ViewFlipper) home.findViewById(R.id.viewFlipperDatePicker)).getDisplayedChild() == 1);

		// Midnight today is already past, so the time is refused with a toast.
		pickTime(0, 0);
		assertEquals("Sélectionner une date de prise en charge à venir", ShadowToast.getTextOfLatestToast());
		// Clears the toast, so the count checked after the date dialog sees only new toasts.
		ShadowToast.reset();
		DatePickerDialog datePicker = datePicker();
		Calendar max = Calendar.getInstance();
		max.add(Calendar.DAY_OF_MONTH, 30);
		max.add(Calendar.HOUR_OF_DAY, 1);
		assertEquals(max.getTimeInMillis(), datePicker.getDatePicker().getMaxDate(), 60_000); // maxDelay 30 days, plus 1 h
		// With these delays the offset is (15 + 5 - 120) minutes, -100, so the minimum lies 6 000
		// 000 ms before now; the one-minute tolerance absorbs the time between the dialog's setup
		// and this check.
		assertEquals(System.currentTimeMillis() + (15 + 5 - 120) * 60_000L, datePicker.getDatePicker().getMinDate(), 60_000); // minDelay 15 min, plus 5 min, less 2 h
		ok(datePicker); // the same day again
		assertEquals(0, ShadowToast.shownToastCount()); // the refused time was not kept

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		datePicker = datePicker();
		// Tomorrow, so any picked time lies in the future and no toast is shown.
		datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		ok(datePicker);
		pickTime(10, 0);
		// The row's label uses the "à HHhMM" form, while the home summary below uses "HH:MM".
		assertEquals("à 10h00", ((TextView) home.findViewById(R.id.textViewLaterTime)).getText().toString());

		// Validating the date row closes it and writes the time into the request.
		validate();
		idleUntil(() -> HomeFragment.homeFragment.currentOpenedRow == null);
		String day = new SimpleDateFormat("dd.MM.").format(tomorrow.getTime());
		// The home screen shows the day as dd.MM. followed by the time.
		idleUntil(() -> shown().contains(day + " à 10:00"));
		// A second validate from the closed home screen moves on to the summary, which shows the
		// full year.
		validate();
		idleUntil(() -> top() instanceof SummaryFragment);
		assertTrue(shown().contains(new SimpleDateFormat("dd.MM.yyyy").format(tomorrow.getTime())));
		validate();
		idleUntil(() -> top() instanceof ConfirmationFragment);
		BookingResult booking = send();
		// The request went out as a later booking, not book-now.
		assertFalse(booking.isMaintenant());
		// No operate call is made for this booking, yet the accept/reject screen reports it
		// accepted with its server id.
		idleUntil(() -> top() instanceof AcceptRejectDemandFragment);
		assertTrue(shown().contains("Demande n° " + booking.getBookingAxygestId() + " acceptée"));
	}

	@Test
	public void chooseTheOptions() throws Exception {
		UserManager.getInstance().logout();
		homeWithDeparture();
		validate(); // "Options": the departure is taken and the options row opens
		OptionsFragment options = HomeFragment.homeFragment.fragmentHomeOptions;
		idleUntil(() -> HomeFragment.homeFragment.currentOpenedRow == HomeRow.LAYOUT_OPTIONS && options.isVisible());
		// The options fragment holds five spinners in view order: the payment one first, then the
		// option spinners.
		List<Spinner> spinners = views(options.getView(), Spinner.class);
		assertEquals(5, spinners.size());
		// The logged-out user gets only the cash and card-to-driver payments after the placeholder
		// label.
		assertEquals("[Payment, Cash, Card to the driver]", labels(spinners.get(0)).toString()); // no deferred invoicing, no saved card
		assertFalse(labels(spinners.get(1)).contains("Luxury")); // for subscribers only

		// Picks the first real entry of each option spinner; the 100 ms idle lets each selection's
		// listener run before the next one.
		for (int i = 1; i < 5; i++) {
			spinners.get(i).setSelection(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		message("Vous ne pouvez choisir que 4 options.");
		// The limit message comes with the last spinner put back to its placeholder.
		assertEquals(0, spinners.get(4).getSelectedItemPosition());

		// Position 0 is the placeholder label, so validation asks for a payment.
		spinners.get(0).setSelection(0);
		validate();
		message("Veuillez choisir un mode de paiement.");

		EditText note = views(options.getView(), EditText.class).get(0);
		// Types 150 characters; the note keeps 140 and reports the limit.
		note.setText(new String(new char[150]).replace('\0', 'a'));
		assertEquals(140, note.length());
		message("140 caractères maximum.");

		spinners.get(0).setSelection(1);
		validate();
		idleUntil(() -> HomeFragment.homeFragment.currentOpenedRow == null);
		// Collects the ids of the specifics the request now holds, in request order, to compare
		// them as one string.
		List<Long> ids = new ArrayList<>();
		for (Specific specific : BookingManager.getInstance().getBookingRequest().getRequestSpecifics()) {
			ids.add(specific.getId());
		}
		assertEquals("[1, 20, 30, 40, 0]", ids.toString());
		// The note is stored cut to 140 characters.
		assertEquals(140, BookingManager.getInstance().getBookingRequest().getRequestDriverMsg().length());
		idleUntil(() -> shown().contains("4 options"));
	}

	/**
	 * Reopening a row right after another one closed must end with that row open and its fragment
	 * visible.
	 */
	@Test
	public void aRowTappedWhileTheClosedOneTidiesUp() throws Exception {
		UserManager.getInstance().logout();
		homeWithDeparture();
		validate(); // the options row opens
		OptionsFragment options = HomeFragment.homeFragment.fragmentHomeOptions;
		idleUntil(() -> HomeFragment.homeFragment.currentOpenedRow == HomeRow.LAYOUT_OPTIONS && options.isVisible());
		// A payment must be chosen, or the validate below shows a message instead of closing the
		// row.
		views(options.getView(), Spinner.class).get(0).setSelection(1);
		validate(); // and closes
		idleUntil(() -> HomeFragment.homeFragment.currentOpenedRow == null);

		HomeFragment.homeFragment.onOpenRowView(HomeRow.LAYOUT_DATE); // as its row's tap does
		idleUntil(() -> HomeFragment.homeFragment.currentOpenedRow == HomeRow.LAYOUT_DATE && HomeFragment.homeFragment.fragmentHomeDatePicker.isVisible());
	}

	@Test
	public void theServerRefusesABookingWhoseAccountPasswordChanged() throws Exception {
		logIn();
		UserManager.getInstance().getUser().setPassword("ancien123"); // changed since on another device
		homeWithDeparture();
		home.findViewById(R.id.button_cmd).performClick();
		idleUntil(() -> top() instanceof SummaryFragment);
		validate();
		idleUntil(() -> top() instanceof ConfirmationFragment);
		// This validate sends the booking with the stale password; the server refuses it, and the
		// dialog's OK logs the user out and starts the login activity.
		validate();
		message("Le mot de passe a changé");
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonIncorrectPasswordMessageOk).performClick();
		assertFalse(UserManager.getInstance().isUserLoggedIn());
		started(LoginActivity.class);
	}

	@Test
	public void theWaitingScreenLeavesOnceForItsOutcome() throws Exception {
		logIn();
		homeWithDeparture();
		BookingManager.getInstance().handleSuccessfulBooking(null); // no booking result yet
		InProgressDemandFragment waiting = InProgressDemandFragment.newInstance();
		home.launchNewFragment(waiting, false);
		idleUntil(() -> waiting.getView() != null && bar(waiting).getProgress() == Consts.PROGRESS_BAR_INTERVAL); // a first tick, with nothing to ask for
		// One step short of full, so the tick that follows finds the bar full.
		bar(waiting).setProgress(99);
		controller.pause().resume(); // the tick on resume finds the bar full: off to the requests
		started(MainDemandesFragmentActivity.class);
		idleUntil(() -> home.getSupportFragmentManager().getBackStackEntryCount() <= 1); // the pop that goBack() posts has run

		// Registers a second booking straight on the server, without the screens, to test the
		// waiting screen with an accepted result.
		BookingRequest request = new BookingRequest();
		request.setAddress(new Address(0, "9", "Place", "de la Gare", "Lausanne", 1003));
		request.addSpecific(new Specific(1L, "Espèces", "spe1"));
		BookingResult booking = (BookingResult) run(new BookingOperation("MR", "Jean", "Dupont", "+41", "791234567",
				"jean.dupont@example.com", null, request, 5, false, null));
		TestServer.get().operate(booking.getBookingAxygestId(), "accept", null, null, null);
		booking.setStatus("11"); // as the accepted push leaves it
		// A waiting screen opened on an accepted booking starts the tracking activity at once.
		home.launchNewFragment(InProgressDemandFragment.newInstance(), false);
		started(MainCurrentBookingDetailsFragmentActivity.class);
		// Gives the poll sent on resume two seconds of wall-clock time to return.
		long polled = System.currentTimeMillis() + 2_000;
		idleUntil(() -> System.currentTimeMillis() > polled); // the poll sent on resume is back
		// The returning poll must not start the tracking activity a second time.
		assertNull(shadowOf(home).getNextStartedActivity());
		TestServer.get().operate(booking.getBookingAxygestId(), "end", null, null, null);
	}

	private static ProgressBar bar(InProgressDemandFragment waiting) {
		// The progress bar of the waiting screen; callers must wait until its view exists.
		return waiting.getView().findViewById(R.id.progressBarProgressLoading);
	}

	private static void logIn() {
		// Logs out first, so the sign-in below replaces any account an earlier test left in the
		// UserManager singleton.
		UserManager.getInstance().logout();
		run(new SigninOperation("jean.dupont@example.com", "demo1234", 3, false, null));
	}

	/** The home screen as the splash opens it, with the departure taken from a search as DepartureMapFragment takes it. */
	private void homeWithDeparture() throws Exception {
		// Clears statics an earlier test may have left set, so message() waits for a new dialog
		// and the activity starts as on a fresh launch.
		ErrorDialog.currentMessage = null;
		MainHomeFragmentActivity.isBackToRoot = false;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainHomeFragmentActivity.class).putExtra("openWhere", true);
		controller = Robolectric.buildActivity(MainHomeFragmentActivity.class, intent).setup();
		home = controller.get();
		// Waits for the payment specific as well, so the departure is not picked before the
		// request is set up.
		idleUntil(() -> HomeFragment.homeFragment.fragmentHomeLocationParam.isFragmentOnScreen()
				&& BookingManager.getInstance().getBookingRequest().getPaymentSpecific() != null);
		DepartureMapFragment departure = HomeFragment.homeFragment.fragmentHomeLocationParam;
		// Builds the app's Address from the first geocoder match and passes its coordinates along.
		android.location.Address found = new Geocoder(home).getFromLocationName("Avenue de la Gare 10, Lausanne", 1).get(0);
		departure.onAddressPicked(new Address(found), new LatLng(found.getLatitude(), found.getLongitude()), false);
	}

	/** Waits for the message dialog with this text. */
	private static void message(String text) {
		// Polls the text of the dialog that is currently shown, which ErrorDialog keeps in its
		// static.
		idleUntil(() -> text.equals(ErrorDialog.currentMessage));
		// Cleared, so a later wait for the same text needs a new dialog.
		ErrorDialog.currentMessage = null;
	}

	private void validate() {
		// The footer's enter view is the validate button on every screen of the flow.
		home.findViewById(R.id.textViewFooterEnter).performClick();
	}

	/** Validates the confirmation and returns the booking the server registered. */
	private BookingResult send() {
		// The result is compared by reference, so a new object from the manager means a new
		// booking, even when the previous one was null.
		BookingResult before = BookingManager.getInstance().getBookingResult();
		validate();
		idleUntil(() -> BookingManager.getInstance().getBookingResult() != before);
		return BookingManager.getInstance().getBookingResult();
	}

	/** Waits for the activity of this class to be started (other intents, such as permission requests, are passed over). */
	private Intent started(Class<?> activity) {
		// A one-element array lets the lambda keep the intent it last read.
		Intent[] intent = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each failed check drops one
		// intent from the queue.
		idleUntil(() -> (intent[0] = shadowOf(home).getNextStartedActivity()) != null && intent[0].getComponent() != null
				&& intent[0].getComponent().getClassName().equals(activity.getName()));
		return intent[0];
	}

	private DatePickerDialog datePicker() {
		return (DatePickerDialog) newDialog(R.id.textViewDateModify);
	}

	/** Taps the view and waits for the dialog it opens. */
	private Dialog newDialog(int id) {
		// Only a dialog different from the latest one before the tap counts, so an earlier dialog
		// still showing is not mistaken for the new one.
		Dialog before = ShadowDialog.getLatestDialog();
		home.findViewById(id).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the dialog's listener has run before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickTime(int hour, int minute) {
		TimePickerDialog timePicker = (TimePickerDialog) newDialog(R.id.textViewTimeModify);
		timePicker.updateTime(hour, minute);
		ok(timePicker);
	}

	private Fragment top() {
		// The simple_fragment container holds the current screen of the booking flow.
		return home.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
	}

	/** The texts on the screen. */
	private String shown() {
		StringBuilder texts = new StringBuilder();
		for (TextView view : views(home.getWindow().getDecorView(), TextView.class)) {
			// Hidden views are skipped, so texts of screens stacked underneath do not match.
			if (view.isShown()) {
				// Each view's text ends with a newline, so contains() checks stay within one
				// view's text.
				texts.append(view.getText()).append('\n');
			}
		}
		return texts.toString();
	}

	/**
	 * Depth first, the root before its children, so results come in view-tree order.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	private static List<String> labels(Spinner spinner) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Inflates each row with no view to reuse, then reads its textViewSpinnerItem label.
			labels.add(((TextView) spinner.getAdapter().getView(i, null, spinner).findViewById(R.id.textViewSpinnerItem)).getText().toString());
		}
		return labels;
	}
}
