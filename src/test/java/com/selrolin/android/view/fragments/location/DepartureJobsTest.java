/*
 * Drives the departure and destination rows of the home screen under Robolectric, against the
 * shared TestServer. launch resets the booking request, grants location and plants a last known
 * GPS fix before opening the home activity, and waits for STATION whenever the fix lies north of
 * latitude 46.5. The tests then move the map camera with drag, or go through the place search
 * activity built from the intent the home screen started, handing its result back with
 * receiveResult. They also fake a contacts picker through the shadow package manager and a cursor,
 * and use the manual address pop-up. Checks read the departure text view and the BookingManager
 * singleton's request after the footer's validate view is clicked.
 */
package com.selrolin.android.view.fragments.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrolin.android.R;
import com.selrolin.android.TestServer;
import com.selrolin.android.activity.GooglePlaceActivity;
import com.selrolin.android.controller.backend.SigninOperation;
import com.selrolin.android.controller.managers.AddressesManager;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.POI;
import com.selrolin.android.view.MainHomeFragmentActivity;
import com.selrolin.android.view.fragments.HomeFragment;
import com.selrolin.android.view.fragments.OptionsFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.nineoldandroids.animation.ValueAnimator;

import net.cysalix.android.common.helper.ErrorDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import static com.selrolin.android.TestServer.idleUntil;
import static com.selrolin.android.TestServer.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking, the departure: on the map, by searching, from a contact, and the manual address pop-up. */
@RunWith(RobolectricTestRunner.class)
public class DepartureJobsTest {

	/**
	 * The departure text shown for the usual launch fix; launch and several checks wait for this
	 * exact text.
	 */
	private static final String STATION = "9 Place de la Gare 1003";

	/**
	 * Replaced by each launch call.
	 */
	private MainHomeFragmentActivity home;

	@BeforeClass
	public static void startServer() {
		TestServer.get();
	}

	/**
	 * The row animations left running by an earlier test would keep the animation handler, whose
	 * next frame Robolectric dropped with the old looper queue, from ever drawing a frame again.
	 */
	@Before
	public void clearAnimations() {
		ValueAnimator.clearAllAnimations();
	}

	@Test
	public void pickDepartureOnTheMap() {
		launch(46.5168, 6.6291, true);
		DepartureMapFragment map = departureMap();
		idleUntil(map::isFragmentOnScreen);
		// Moving the camera makes the departure follow the new map target.
		drag(map, 46.5203, 6.6348);
		waitForDeparture("20 Rue de Bourg 1003");

		// The near-me button brings the map back to the planted GPS fix, so the station text
		// returns.
		home.findViewById(R.id.imageViewNearMe).performClick();
		waitForDeparture(STATION);
		// Validate stores the shown address in the booking request and opens the options row.
		home.findViewById(R.id.textViewFooterEnter).performClick();
		assertEquals("Place de la Gare", BookingManager.getInstance().getBookingRequest().getAddress().getStreet());
		idleUntil(() -> HomeFragment.homeFragment.getCurrentOpenedFragment() instanceof OptionsFragment);
	}

	/** A point out of the zone (across the lake, in France) is refused: the map goes back to the default point, or to the address shown. */
	@Test
	public void outOfZoneIsRefused() {
		// 46.4010 is below 46.5, so launch does not wait for STATION here.
		launch(46.4010, 6.5910, true);
		DepartureMapFragment map = departureMap();
		// Waits until the map has fallen back to its fixed default latitude.
		idleUntil(() -> map.isFragmentOnScreen() && map.getMap().getCameraPosition().target.latitude == 46.521485);
		assertFalse(departure().getText().toString().contains("Blonay"));
		// Half a second of wall-clock time lets the camera settle before the next drag.
		long settled = System.nanoTime() + 500_000_000L;
		idleUntil(() -> System.nanoTime() > settled);

		drag(map, 46.5203, 6.6348);
		waitForDeparture("20 Rue de Bourg 1003");
		drag(map, 46.4010, 6.5910);
		// Dragging out of the zone brings the camera back north of 46.5 and keeps the address
		// shown before.
		idleUntil(() -> map.getMap().getCameraPosition().target.latitude > 46.5);
		assertEquals("20,  Rue de Bourg - 1003 Lausanne", departure().getText().toString());
	}

	@Test
	public void searchDeparture() {
		UserManager.getInstance().logout();
		// Signs in, so the account's saved addresses can show up in the search.
		run(new SigninOperation("jean.dupont@example.com", "demo1234", 1, false, null));
		launch(46.5168, 6.6291, true);
		departure().performClick();
		// Tapping the departure starts the search activity with the current departure as its
		// default text.
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(STATION, search.getStringExtra(GooglePlaceActivity.DEFAULT_ADDRESS));
		// The search activity is built from that intent, as the system would start it.
		GooglePlaceActivity places = Robolectric.buildActivity(GooglePlaceActivity.class, search).setup().get();
		RecyclerView list = places.findViewById(R.id.recycler_view_places_list);
		EditText text = places.findViewById(R.id.edit_text_address);

		// The points of interest must be loaded before typing, or the first filter has nothing to
		// match.
		idleUntil(() -> AddressesManager.getInstance().getPoisList() != null);
		text.setText("Bureau");
		idleUntil(() -> list.getAdapter().getItemCount() > 0 && label(list, 0).equals("Bureau"));
		text.setText("Gare Lausanne");
		// saved addresses, then points of interest, then the place predictions
		idleUntil(() -> list.getAdapter().getItemCount() > 2 && label(list, 0).equals("Gare de Lausanne"));
		assertEquals("Gare de Renens", label(list, 1));
		// Rows are bound by hand, so the last position is read through row() rather than from the
		// laid-out list.
		View last = row(list, list.getAdapter().getItemCount() - 1);
		assertTrue(((TextView) last.findViewById(R.id.text_view_secondary)).getText().toString().endsWith("Lausanne, Suisse"));
		row(list, 0).findViewById(R.id.item_place).performClick();
		// Robolectric does not route results between the two activities, so the search's result
		// intent is handed to the home activity by hand.
		shadowOf(home).receiveResult(search, Activity.RESULT_OK, shadowOf(places).getResultIntent());

		BookingRequest request = BookingManager.getInstance().getBookingRequest();
		// A place picked from the points of interest is kept as a POI, not a plain address.
		idleUntil(() -> departureMap().getAddressPicked() instanceof POI);
		assertTrue(departure().getText().toString().contains("Gare"));
		// With a POI departure, booking for later is disabled.
		assertFalse(home.findViewById(R.id.button_cmd_later).isEnabled());
		home.findViewById(R.id.textViewFooterEnter).performClick();
		assertEquals("Gare de Lausanne", ((POI) request.getAddress()).getLabel());
	}

	@Test
	public void searchAndClearDestination() {
		launch(46.5168, 6.6291, true);
		TextView destination = home.findViewById(R.id.textViewDestination);
		destination.performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		// The destination tap starts the same search activity, marked by the isDestination extra.
		assertTrue(search.hasExtra("isDestination"));
		GooglePlaceActivity places = Robolectric.buildActivity(GooglePlaceActivity.class, search).setup().get();
		RecyclerView list = places.findViewById(R.id.recycler_view_places_list);
		((EditText) places.findViewById(R.id.edit_text_address)).setText("Rue de Bourg 20");
		idleUntil(() -> list.getAdapter().getItemCount() > 0);
		row(list, 0).findViewById(R.id.item_place).performClick();
		shadowOf(home).receiveResult(search, Activity.RESULT_OK, shadowOf(places).getResultIntent());

		BookingRequest request = BookingManager.getInstance().getBookingRequest();
		idleUntil(() -> destination.getText().length() > 0);
		// The destination row shows the picked address, and the departure stays unchanged.
		assertEquals("20,  Rue de Bourg - 1003 Lausanne", destination.getText().toString());
		assertEquals("Rue de Bourg", request.getAddressDestination().getStreet());
		assertEquals(STATION, departure().getText().toString());

		// The clear button empties the row and removes the destination from the request.
		home.findViewById(R.id.empty_destination_address).performClick();
		idleUntil(() -> destination.getText().length() == 0);
		assertNull(request.getAddressDestination());
	}

	@Test
	public void departureFromContact() throws Exception {
		launch(46.5168, 6.6291, true);
		View addressBook = home.findViewById(R.id.imageViewLocationAddressBook);
		// Without the permission, the first tap only asks for READ_CONTACTS.
		addressBook.performClick();
		PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Grants the permission and delivers the answer by hand, as the system would.
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// No activity can handle the pick yet, so an error dialog is shown instead.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Impossible d'ouvrir l'application contacts", message.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// with a contacts app
		ComponentName picker = new ComponentName("com.android.contacts", "com.android.contacts.Picker");
		// Registers a picker for ACTION_PICK on postal addresses, so the second tap finds an
		// activity to start.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(picker);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(picker, filter);
		Uri contact = Uri.parse("content://com.android.contacts/data/7");
		// The cursor has one row and returns the same address string for any column.
		shadowOf(home.getContentResolver()).setCursor(contact, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndexOrThrow(String column) { return 0; }
			@Override public String getString(int column) { return "Avenue de Cour 30, 1007 Lausanne"; }
			@Override public void close() { }
		});
		addressBook.performClick();
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the picked contact; the home screen reads its postal address and opens the
		// search prefilled with it.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(GooglePlaceActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Avenue de Cour 30, 1007 Lausanne", search.getStringExtra(GooglePlaceActivity.DEFAULT_ADDRESS));
	}

	/**
	 * The departure map offers the manual address pop-up when the address shown is not the one picked
	 * (the request was reset while the location is off): suggestions from the booking service, empty
	 * text, no suggestion.
	 */
	@Test
	public void manualAddressPopup() {
		// Opened without the departure row.
		launch(46.5168, 6.6291, false);
		// Location is denied after launch, so the departure is not taken from the fix again.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		home.findViewById(R.id.homeHeaderImage).performClick();
		// The header image and then the place row reopen the departure map.
		home.getSupportFragmentManager().findFragmentById(R.id.homePlaceRowFragment).getView().performClick();
		idleUntil(departureMap()::isFragmentOnScreen);
		// Validating when the address shown is not the one picked opens the manual address pop-up.
		home.findViewById(R.id.textViewFooterEnter).performClick();
		ListView suggestions = home.findViewById(R.id.listVeiewAddressesManually);
		idleUntil(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0);
		EditText text = home.findViewById(R.id.editTextAddress);
		// The pop-up text starts with the departure shown.
		assertEquals(STATION, text.getText().toString());

		text.setText("");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> home.getString(R.string.error_address_empty).equals(ErrorDialog.currentMessage));
		text.setText("Chemin Inconnu 5");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An address with no suggestion brings a message carrying this phone number.
		idleUntil(() -> home.getString(R.string.error_empty_suggestions, "+41210000000").equals(ErrorDialog.currentMessage));
		text.setText("Rue de Bourg 20");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0);
		// Picking a suggestion sets the departure in the upper-case form the booking service
		// returns.
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		idleUntil(() -> departure().getText().toString().contains("BOURG"));
		home.findViewById(R.id.textViewFooterEnter).performClick();
		// The street is stored in that upper-case form too.
		assertEquals("DE BOURG", BookingManager.getInstance().getBookingRequest().getAddress().getStreet());
	}

	private void launch(double latitude, double longitude, boolean openWhere) {
		Application app = RuntimeEnvironment.getApplication();
		// Starts a fresh request, so a departure or destination from an earlier test does not
		// carry over.
		BookingManager.getInstance().getNewBookingRequest();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		// The planted last known fix is the position the home screen starts from.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// openWhere: as the splash screen opens it, with the departure row open
		Intent intent = new Intent(app, MainHomeFragmentActivity.class).putExtra("openWhere", openWhere);
		home = Robolectric.buildActivity(MainHomeFragmentActivity.class, intent).setup().get();
		// Only fixes north of 46.5 lead to the station text; a southern fix such as 46.4010 is
		// left unwaited.
		if (latitude > 46.5) {
			waitForDeparture(STATION);
		}
	}

	private DepartureMapFragment departureMap() {
		// The departure map fragment, found by its id in the home layout.
		return (DepartureMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentHomeLocationParam);
	}

	private TextView departure() {
		return home.findViewById(R.id.textViewLocationAddress);
	}

	private void waitForDeparture(String text) {
		idleUntil(() -> departure().getText().toString().equals(text));
	}

	/** The user drags the map: the camera moves there. */
	private static void drag(DepartureMapFragment map, double latitude, double longitude) {
		// Zoom 17 and an animated camera move stand in for the user's drag.
		map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(17).build()));
	}

	private static View row(RecyclerView list, int position) {
		// Creates and binds a fresh holder for the position, so a row can be read without the list
		// laying it out.
		RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
		list.getAdapter().bindViewHolder(holder, position);
		return holder.itemView;
	}

	private static String label(RecyclerView list, int position) {
		// Reads the label of the row at this position.
		return ((TextView) row(list, position).findViewById(R.id.text_view_label)).getText().toString();
	}
}
