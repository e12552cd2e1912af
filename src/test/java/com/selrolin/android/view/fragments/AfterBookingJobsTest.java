/*
 * Runs the screens used after booking against the test server: the list of my bookings, booking
 * details, cancelling, live tracking of one taxi and the fleet drawn on the departure map. Each
 * test first signs up a new user with signUp, then creates bookings with book, and moves them
 * through states on the server with operate (for example send, onboard, arrived or reject). After
 * that it builds the activities with Robolectric and uses idleUntil to run the main looper until
 * the screen shows the expected state. The booked ids and the tracking screen with its service are
 * kept in fields that the @After method uses to end every booking and tear down the tracking. Map
 * markers are read by reflection, since GoogleMap gives no way to list them.
 */
package com.selrolin.android.view.fragments;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.nineoldandroids.animation.ValueAnimator;
import com.selrolin.android.BookingDetailLooperService;
import com.selrolin.android.R;
import com.selrolin.android.TestServer;
import com.selrolin.android.controller.backend.BookingDeleteOperation;
import com.selrolin.android.controller.backend.BookingOperation;
import com.selrolin.android.controller.backend.OptionsOperation;
import com.selrolin.android.controller.backend.SMSConfirmOperation;
import com.selrolin.android.controller.backend.SignupOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.FleetLocationManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Specific;
import com.selrolin.android.model.TaxiAnimation.TaxiStatus;
import com.selrolin.android.view.AlphaTaxiLoadingDialog;
import com.selrolin.android.view.MainCurrentBookingDetailsFragmentActivity;
import com.selrolin.android.view.MainDemandesFragmentActivity;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.fragments.currentBookingDetails.CurrentBookingDetailsMap;
import com.selrolin.android.view.fragments.location.DepartureMapFragment;

import net.cysalix.android.common.controller.backend.CTHttpError;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static com.selrolin.android.TestServer.idleUntil;
import static com.selrolin.android.TestServer.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs after booking: my bookings, details, cancel, live tracking, the fleet on the map. */
@RunWith(RobolectricTestRunner.class)
public class AfterBookingJobsTest {

	/**
	 * The departure of every booking, and one of the two markers expected in live tracking.
	 */
	private static final LatLng STATION = new LatLng(46.5168, 6.6291);
	private final Application app = RuntimeEnvironment.getApplication();
	private String email;
	/**
	 * Ids of the bookings this test created. JUnit makes a new instance for each test, so the list
	 * never carries over.
	 */
	private final List<Long> booked = new ArrayList<>();
	/**
	 * Set by track and torn down by stopTracking, which uses poller being null to mean nothing is
	 * open.
	 */
	private ActivityController<MainCurrentBookingDetailsFragmentActivity> tracking;
	private ServiceController<BookingDetailLooperService> poller;

	@BeforeClass
	public static void startServer() {
		TestServer.get();
	}

	@Before
	public void stopLeftAnimations() {
		ValueAnimator.clearAllAnimations(); // animations of screens other tests left open
	}

	@After
	public void stopTracking() {
		// stopTracking is also called in the middle of followTaxiLive, to close one screen before
		// the next. Clearing poller keeps the second call from destroying the same controllers
		// again.
		if (poller != null) {
			tracking.pause().stop().destroy();
			poller.destroy();
			poller = null;
		}
		for (long id : booked) {
			TestServer.get().operate(id, "end", null, null, null); // frees the taxis for other tests
		}
	}

	@Test
	public void listMyBookings() {
		signUp();
		MainHomeFragmentActivity home = Robolectric.buildActivity(MainHomeFragmentActivity.class).setup().get();
		home.findViewById(R.id.layoutMenuRequests).performClick();
		MainDemandesFragmentActivity list = Robolectric.buildActivity(MainDemandesFragmentActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// With no bookings yet, the empty-list text must show before anything is booked.
		idleUntil(() -> list.findViewById(R.id.textViewDemandesEmpty).getVisibility() == View.VISIBLE);

		BookingResult now = book(null, null);
		// Exactly one day ahead (86 400 000 ms), so the row shows a weekday and date instead of
		// "Aujourd'hui".
		Date date = new Date(System.currentTimeMillis() + 86_400_000L);
		BookingResult later = book(date, null);
		// Accepting the later booking is what makes its row read "Confirmée".
		TestServer.get().operate(later.getBookingAxygestId(), "accept", null, null, null);
		list.findViewById(R.id.layoutMenuRequests).performClick(); // the open item again: refresh
		ListView rows = list.findViewById(R.id.listViewDemandes);
		// Waits for the refreshed adapter to hold both bookings.
		idleUntil(() -> rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null && rows.getAdapter().getCount() == 2);

		View first = rows.getAdapter().getView(0, null, rows); // newest first: the later one
		// The day is the full French weekday followed by dd.MM.yyyy.
		assertEquals(new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.FRANCE).format(date), text(first, R.id.textViewYourDemandFormDay));
		assertEquals("N° " + later.getBookingAxygestId(), text(first, R.id.textViewYourDemandFormNumber));
		assertEquals("Confirmée", text(first, R.id.textViewYourDemandFormStatus));
		// The loading bar is hidden on the confirmed row and shown on the immediate one that has
		// not been sent yet.
		assertEquals(View.GONE, first.findViewById(R.id.progressBookingLoadingBar).getVisibility());
		View second = rows.getAdapter().getView(1, null, rows);
		assertEquals("Aujourd'hui", text(second, R.id.textViewYourDemandFormDay));
		assertTrue(text(second, R.id.textViewYourDemandFormTime).startsWith("Immédiat - "));
		assertEquals(View.VISIBLE, second.findViewById(R.id.progressBookingLoadingBar).getVisibility());

		// Opening the later booking replaces the list with its details in the simple_fragment
		// container.
		rows.performItemClick(first, 0, 0);
		idleUntil(() -> top(list) instanceof DemandDetailsFragment);

		// Sending the immediate booking confirms it. Tapping the menu item then brings the list
		// back and reloads it.
		TestServer.get().operate(now.getBookingAxygestId(), "send", null, null, null);
		list.findViewById(R.id.layoutMenuRequests).performClick();
		idleUntil(() -> top(list) instanceof DemandesListFragment && "Confirmée".equals(text(row(rows, now), R.id.textViewYourDemandFormStatus)));
		// Tapping a confirmed immediate booking opens live tracking, with the whole booking passed
		// under "booking_result".
		tap(rows, now);
		Intent tracked = shadowOf(list).getNextStartedActivity();
		assertEquals(MainCurrentBookingDetailsFragmentActivity.class.getName(), tracked.getComponent().getClassName());
		assertEquals(now.getBookingAxygestId(), ((BookingResult) tracked.getSerializableExtra("booking_result")).getBookingAxygestId());
	}

	@Test
	public void bookingDetails() {
		signUp();
		// Three hours ahead, so the booking is for later but may still fall on today.
		Date date = new Date(System.currentTimeMillis() + 3 * 3_600_000L);
		BookingResult booking = book(date, "Sonnez deux fois");
		// The booking returned by send carries the driver and car fields that the details screen
		// must repeat.
		JsonObject sent = TestServer.get().operate(booking.getBookingAxygestId(), "send", null, null, null).getAsJsonObject("booking");
		MainDemandesFragmentActivity list = Robolectric.buildActivity(MainDemandesFragmentActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listViewDemandes);
		idleUntil(() -> rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		// A freshly built row view is passed as the clicked view; only the position 0 matters for
		// the list.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		idleUntil(() -> top(list) instanceof DemandDetailsFragment && top(list).getView() != null);

		View details = top(list).getView();
		// Address(0, "9", "PL", "DE LA GARE", "LAUSANNE", 1003) is expected to read "9, Place DE
		// LA GARE," on one line and "1003 LAUSANNE" on the next.
		assertEquals("9, Place DE LA GARE,\n1003 LAUSANNE", text(details, R.id.textViewYourDemandSummaryFormDepartureValue));
		// The cash option booked as "Espèces" shows as "Cash". The note is not listed with the
		// options; it shows among the comments.
		assertEquals("Cash", text(details, R.id.textViewSummaryOptionsValues));
		assertEquals("Sonnez deux fois", text(details, R.id.textViewYourDemandSummaryFormCommentsValue));
		assertEquals(sent.get("driverCode").getAsString(), text(details, R.id.driverValue));
		assertEquals(sent.get("brandCar").getAsString() + " " + sent.get("modelCar").getAsString() + " "
				+ sent.get("colorCar").getAsString(), text(details, R.id.carValue));
		assertEquals("N° " + booking.getBookingAxygestId(), text(details, R.id.textViewYourDemandFormNumber));
		assertEquals("Confirmée", text(details, R.id.textViewYourDemandFormStatus));
		assertEquals(new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.FRANCE).format(date), text(details, R.id.textViewYourDemandFormDay));
	}

	@Test
	public void cancelBooking() {
		signUp();
		// Two immediate bookings: the first is put on board, the second is left as booked, so only
		// the second may be cancelled.
		BookingResult onBoard = book(null, null);
		TestServer.get().operate(onBoard.getBookingAxygestId(), "onboard", null, null, null);
		BookingResult booking = book(null, null);
		MainDemandesFragmentActivity list = Robolectric.buildActivity(MainDemandesFragmentActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listViewDemandes);
		idleUntil(() -> rows.getVisibility() == View.VISIBLE && rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// The footer belongs to the activity, so this one view is checked for both bookings.
		View cancel = list.findViewById(R.id.textViewFooterCancel);

		tap(rows, onBoard);
		idleUntil(() -> top(list) instanceof DemandDetailsFragment);
		assertEquals(View.GONE, cancel.getVisibility());
		list.findViewById(R.id.textViewFooterEnter).performClick(); // "Retour"
		idleUntil(() -> top(list) instanceof DemandesListFragment);

		tap(rows, booking);
		// Waits for the cancel footer as well, since it may appear after the details fragment.
		idleUntil(() -> top(list) instanceof DemandDetailsFragment && cancel.getVisibility() == View.VISIBLE);
		cancel.performClick();
		confirmCancel(booking);
		idleUntil(() -> top(list) instanceof DemandesListFragment);
		// The list row and the server must both show the cancellation: "Supprimée" on screen and
		// "SU" on the server.
		assertEquals("Supprimée", text(row(rows, booking), R.id.textViewYourDemandFormStatus));
		assertEquals("SU", status(booking));

		BookingResult followed = book(null, null); // and from the live tracking's footer
		TestServer.get().operate(followed.getBookingAxygestId(), "send", null, null, null);
		MainCurrentBookingDetailsFragmentActivity screen = track(followed.getBookingAxygestId());
		// Waits for the first details to arrive, so the cancel acts on a loaded booking.
		idleUntil(() -> text(screen, R.id.textViewYourDemandFormComment).startsWith("Votre taxi"));
		screen.findViewById(R.id.textViewFooterCancel).performClick();
		confirmCancel(followed);
		// After cancelling from tracking, the screen opens the list of bookings.
		assertEquals(MainDemandesFragmentActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("SU", status(followed));
	}

	@Test
	public void aCancelTheServerRefusesKeepsTheBooking() {
		signUp();
		BookingResult onBoard = book(null, null);
		TestServer.get().operate(onBoard.getBookingAxygestId(), "onboard", null, null, null);
		// The local list is seeded with the on-board booking, so its status can be read back after
		// the refused delete.
		BookingManager.getInstance().setMyBookingsList(new ArrayList<>(Collections.singletonList(onBoard)));
		String status = onBoard.getStatus();

		// run hands back what the operation produced. A refused delete gives a CTHttpError object
		// instead of throwing, and the stored status must stay the same.
		assertTrue(run(new BookingDeleteOperation(onBoard, 5, false, null)) instanceof CTHttpError);
		assertEquals(status, BookingManager.getInstance().getMyBookingsList().get(0).getStatus());
	}

	@Test
	public void detailsFromTheHomeMenuAreLoadedFromTheServer() {
		signUp();
		BookingResult booking = book(null, null);
		BookingManager.getInstance().setMyBookingsList(new ArrayList<>(Collections.singletonList(booking)));
		// The local copy still holds the state from before onboard, so the missing cancel footer
		// shows the details came from the server.
		TestServer.get().operate(booking.getBookingAxygestId(), "onboard", null, null, null); // since the list was read
		MainHomeFragmentActivity home = Robolectric.buildActivity(MainHomeFragmentActivity.class).setup().get();

		// The fragment is created from the booking's local id, not from its number on the server.
		DemandDetailsFragment details = DemandDetailsFragment.newInstance(booking.getId());
		home.launchNewFragment(details, false);
		idleUntil(() -> details.getView() != null
				&& ("N° " + booking.getBookingAxygestId()).equals(text(details.getView(), R.id.textViewYourDemandFormNumber)));
		assertEquals(View.GONE, home.findViewById(R.id.textViewFooterCancel).getVisibility()); // no cancel once on board
	}

	/** Answers yes to the cancel question, then OK to the success message. */
	private static void confirmCancel(BookingResult booking) {
		// The question names "(Aujourd'hui)", so this helper fits only bookings for today. It
		// polls the static ErrorDialog.currentMessage that signUp resets.
		idleUntil(() -> ("Voulez-vous annuler la demande n° " + booking.getBookingAxygestId() + " (Aujourd'hui) ?").equals(ErrorDialog.currentMessage));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonIncorrectPasswordMessageCancel).performClick(); // "Oui"
		idleUntil(() -> ("La demande n° " + booking.getBookingAxygestId() + " a été annulée.").equals(ErrorDialog.currentMessage));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonIncorrectPasswordMessageOk).performClick();
		// Runs the work posted by the OK click before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String status(BookingResult booking) {
		// Called with a null action and read only for the booking's status on the server.
		return TestServer.get().operate(booking.getBookingAxygestId(), null, null, null, null).getAsJsonObject("booking").get("status").getAsString();
	}

	@Test
	public void followTaxiLive() {
		signUp();
		long id = book(null, null).getBookingAxygestId();
		// The fifth argument, 6.0, is what the screen must show as "6 min".
		JsonObject sent = TestServer.get().operate(id, "send", null, null, 6.0).getAsJsonObject("booking");
		MainCurrentBookingDetailsFragmentActivity screen = track(id);
		Dialog loading = ShadowDialog.getLatestDialog(); // until the first details come
		assertTrue(loading instanceof AlphaTaxiLoadingDialog && loading.isShowing());
		// The loading dialog must close, and the taxi's arrival time must show.
		idleUntil(() -> !loading.isShowing() && text(screen, R.id.textViewYourDemandFormComment).startsWith("Votre taxi arrive dans 6 min."));
		GoogleMap map = map(fragment(screen, CurrentBookingDetailsMap.class).getChildFragmentManager(), R.id.map_view);
		// Two markers are expected: the taxi at the driver position from send, and the departure
		// at STATION.
		idleUntil(() -> markers(map).size() == 2);
		assertTrue(shows(map, new LatLng(sent.get("driverLat").getAsDouble(), sent.get("driverLng").getAsDouble())));
		assertTrue(shows(map, STATION));

		// Closes this tracking screen and its service before track opens the next one, since track
		// overwrites both fields.
		stopTracking();
		TestServer.get().operate(id, "arrived", null, null, null);
		MainCurrentBookingDetailsFragmentActivity arrived = track(id);
		idleUntil(() -> text(arrived, R.id.textViewYourDemandFormComment).startsWith("Votre taxi est arrivé"));
		assertEquals(View.VISIBLE, arrived.findViewById(R.id.taxi_arrived_warning).getVisibility());

		stopTracking();
		TestServer.get().operate(id, "onboard", null, null, null);
		MainCurrentBookingDetailsFragmentActivity onBoard = track(id);
		// Once on board, the tracking screen moves on to the list of bookings by itself. The
		// booking is passed under "bookingResult", a different key from the one used for tracking.
		idleUntil(() -> shadowOf(onBoard).peekNextStartedActivity() != null);
		Intent details = shadowOf(onBoard).getNextStartedActivity();
		assertEquals(MainDemandesFragmentActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(BookingResult.BookingStatus.PERSON_ON_BOARD, ((BookingResult) details.getSerializableExtra("bookingResult")).getBookingStatus());

		stopTracking();
		long rejected = book(null, null).getBookingAxygestId();
		TestServer.get().operate(rejected, "reject", null, null, null);
		MainCurrentBookingDetailsFragmentActivity cancelled = track(rejected);
		// A rejected booking shows AcceptRejectDemandFragment on top of the tracking screen.
		idleUntil(() -> top(cancelled) instanceof AcceptRejectDemandFragment);

		stopTracking();
		// An unknown id must end in the not-found message; @After tears down this last screen.
		track(999_999_999L);
		idleUntil(() -> "Réservation introuvable".equals(ErrorDialog.currentMessage));
	}

	@Test
	public void fleetOnTheDepartureMap() {
		signUp();
		MainHomeFragmentActivity home = Robolectric.buildActivity(MainHomeFragmentActivity.class).setup().get();
		DepartureMapFragment departure = (DepartureMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentHomeLocationParam);
		GoogleMap map = map(departure.getChildFragmentManager(), R.id.mapViewLocation);
		// The departure map must draw six taxis, free and occupied together.
		idleUntil(() -> taxis(map, TaxiStatus.FREE).size() + taxis(map, TaxiStatus.OCCUPIED).size() == 6);

		long id = book(null, null).getBookingAxygestId();
		JsonObject sent = TestServer.get().operate(id, "send", null, null, null).getAsJsonObject("booking");
		// The taxi's position when it was sent, used below to find its marker.
		LatLng from = new LatLng(sent.get("driverLat").getAsDouble(), sent.get("driverLng").getAsDouble());
		LatLng to = new LatLng(46.52, 6.63);
		wait10s(); // the next poll: the taxi sent turns occupied
		idleUntil(() -> taxis(map, TaxiStatus.OCCUPIED).stream().anyMatch(m -> near(m.getPosition(), from)));
		// Keeps the marker object itself, whose position is read again while it moves.
		Marker taxi = taxis(map, TaxiStatus.OCCUPIED).stream().filter(m -> near(m.getPosition(), from)).findFirst().get();
		// A null action with coordinates moves the driver to the given point.
		TestServer.get().operate(id, null, to.latitude, to.longitude, null);
		wait10s();
		idleUntil(() -> !near(taxi.getPosition(), from)); // it drives there, frame by frame
		idleUntil(() -> FleetLocationManager.distanceBetween(taxi.getPosition(), to) < 0.001); // and stops on it
	}

	private void signUp() {
		// Logs out, and clears the static dialog message so that waits on currentMessage cannot
		// match a message left by an earlier test.
		UserManager.getInstance().logout();
		ErrorDialog.currentMessage = null;
		// nanoTime makes each sign-up address unique, so repeated runs never reuse an account.
		email = "suivi" + System.nanoTime() + "@example.com";
		// The sign-up result is the new user's id. It is used to read that user's SMS code from
		// the server and confirm the account.
		int userId = (Integer) run(new SignupOperation(false, false, "Anne", "Rochat", email, "791234567", "+41", 1, false, null));
		run(new SMSConfirmOperation(userId, TestServer.get().smsCode(userId), "Secret12", 2, false, null));
		run(new OptionsOperation(3, false, null));
	}

	/** A booking from the station, as ConfirmationFragment sends it: now (date null) or later, cash, with a note. */
	private BookingResult book(Date date, String note) {
		Address departure = new Address(0, "9", "PL", "DE LA GARE", "LAUSANNE", 1003);
		departure.setLatitude(STATION.latitude);
		departure.setLongitude(STATION.longitude);
		BookingRequest request = new BookingRequest();
		request.setAddress(departure);
		request.setRequestDate(date);
		request.addSpecific(new Specific(1, "Espèces", "spe1"));
		if (note != null) {
			// A note is added as a one-argument Specific, which the details screen lists among the
			// comments.
			request.addSpecific(new Specific(note));
		}
		// Uses the email set by signUp, so signUp must run first. Every id is recorded for the
		// @After cleanup.
		BookingResult booking = (BookingResult) run(new BookingOperation("MME", "Anne", "Rochat", "+41", "791234567", email, "", request, 4, false, null));
		booked.add(booking.getBookingAxygestId());
		return booking;
	}

	/** Opens the live tracking of a booking as a push does (id only), and runs the service it starts. */
	private MainCurrentBookingDetailsFragmentActivity track(long bookingId) {
		Intent intent = new Intent(app, MainCurrentBookingDetailsFragmentActivity.class).putExtra("booking_id", bookingId);
		tracking = Robolectric.buildActivity(MainCurrentBookingDetailsFragmentActivity.class, intent).setup();
		// The activity only asks for the service to start. The test takes that intent and runs the
		// service itself, with startId 1.
		poller = Robolectric.buildService(BookingDetailLooperService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return tracking.get();
	}

	/** The row of a booking, found by its number. */
	private static View row(ListView rows, BookingResult booking) {
		return rows.getAdapter().getView(position(rows, booking), null, rows);
	}

	private static void tap(ListView rows, BookingResult booking) {
		// The row's own position is passed to the click, with 0 as the row id.
		rows.performItemClick(row(rows, booking), position(rows, booking), 0);
	}

	private static int position(ListView rows, BookingResult booking) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Matches on the "N° " number text. If no row matches, the AssertionError below names
			// the booking.
			if (text(rows.getAdapter().getView(i, null, rows), R.id.textViewYourDemandFormNumber).equals("N° " + booking.getBookingAxygestId())) {
				return i;
			}
		}
		throw new AssertionError("no row for " + booking.getBookingAxygestId());
	}

	private static void wait10s() {
		// Ten seconds of main-looper time, long enough for the next fleet poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(FragmentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Fragment top(FragmentActivity activity) {
		// The simple_fragment container holds the screen currently shown inside the activity.
		return activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
	}

	private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		// No fragment of that type: the failure names the class that was looked for.
		throw new AssertionError(type.getSimpleName());
	}

	private static GoogleMap map(androidx.fragment.app.FragmentManager fm, int id) {
		// A one-element array lets the lambda store the map that getMapAsync delivers later.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) fm.findFragmentById(id)).getMapAsync(m -> map[0] = m);
		idleUntil(() -> map[0] != null);
		return map[0];
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> markers(GoogleMap map) {
		// A copy, so the caller can iterate while markers keep being added or moved.
		return new ArrayList<>((List<Marker>) field(map, "markers"));
	}

	private static List<Marker> taxis(GoogleMap map, TaxiStatus status) {
		// Icons are compared by identity, so a marker counts only if it holds the exact icon
		// object of that status.
		return markers(map).stream().filter(m -> field(m, "icon") == status.getIcon()).collect(Collectors.toList());
	}

	/** What the map stand-in keeps and the real map API does not give back. */
	private static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only in the object's own class, not in its superclasses. Any
			// reflection failure is turned into an AssertionError.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean shows(GoogleMap map, LatLng position) {
		return markers(map).stream().anyMatch(m -> near(m.getPosition(), position));
	}

	private static boolean near(LatLng a, LatLng b) {
		// Positions closer than 0.001, as FleetLocationManager.distanceBetween measures them,
		// count as the same place.
		return FleetLocationManager.distanceBetween(a, b) < 0.001;
	}
}
