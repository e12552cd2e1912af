package com.selrolin.android.controller.managers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selrolin.android.controller.backend.FleetLocationOperation;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.TaxiAnimation.LatLngInterpolator;
import com.selrolin.android.model.TaxiAnimation.Taxi;
import com.selrolin.android.model.TaxiAnimation.TaxiStatus;
import com.selrolin.android.model.TaxiAnimation.TimedLocation;
import com.selrolin.android.view.components.TaxiAnimator;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.cysalix.android.common.controller.backend.RequestObserver;

import org.joda.time.DateTime;

/**
 * Shows the fleet's taxis on a map while it is on screen: it asks the server for the taxis'
 * positions every POLL_INTERVAL_MS, adds a marker for each taxi (green free, red occupied), moves
 * the markers through TaxiAnimator and removes the taxis the server no longer sends.
 * One manager per map and per resume; everything runs on the UI thread.
 */
public class FleetLocationManager implements RequestObserver {

	private static final String TAG = "FleetLocationManager";
	private static final int REQUEST_ID_FLEET_LOCATION = 0x71EE7;
	private static final long POLL_INTERVAL_MS = 10000;
	/** A taxi that moved less than this (km) keeps its marker where it is. */
	private static final double MIN_MOVE_KM = 0.05;
	private static final double EARTH_RADIUS_KM = 6371;

	/**
	 * The manager showing taxis on each map, so a new one started on the same map replaces the
	 * previous one instead of adding a second set of markers.
	 */
	private static final Map<GoogleMap, FleetLocationManager> RUNNING = new WeakHashMap<GoogleMap, FleetLocationManager>();

	private final GoogleMap map;
	/** Runs the polling; each taxi's animation has a handler of its own. */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LatLngInterpolator interpolator = new LatLngInterpolator.LinearFixed();
	/** Shown taxis by id. */
	private final Map<String, ShownTaxi> shownTaxis = new HashMap<String, ShownTaxi>();
	private LatLng latLngDeparture;
	private boolean running;
	private FleetLocationOperation pendingOperation;

	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			poll();
		}
	};

	public FleetLocationManager(GoogleMap map) {
		this.map = map;
	}

	/**
	 * The point the radius filter measures from (GlobalConsts.FLEET_POSITION_RADIUS_ENABLED).
	 */
	public void setLatLngDeparture(LatLng latLngDeparture) {
		this.latLngDeparture = latLngDeparture;
	}

	/**
	 * Starts showing the taxis and polling their positions until stopAnimating().
	 */
	public void animateTaxis() {
		// Returns early while running, so repeated calls start no second poll loop.
		if (!Consts.IS_USING_FLEET_LOCATION || map == null || running) {
			return;
		}
		FleetLocationManager previous = RUNNING.get(map);
		if (previous != null && previous != this) {
			// Stopping the previous manager removes its markers, so each map shows only one set of
			// taxis.
			previous.stopAnimating();
		}
		RUNNING.put(map, this);
		running = true;
		poll();
	}

	/**
	 * Stops polling and animating and removes the taxis' markers. Harmless when not running.
	 */
	public void stopAnimating() {
		running = false;
		// The null token removes every queued poll. Each taxi's animation callbacks are cleared by
		// ShownTaxi.remove().
		handler.removeCallbacksAndMessages(null);
		if (pendingOperation != null) {
			// The observer is removed before the cancel, so a late answer does not reach this
			// manager. handleRequestFinished also checks running.
			pendingOperation.removeRequestObserver(this);
			pendingOperation.cancel(false);
			pendingOperation = null;
		}
		for (ShownTaxi shown : shownTaxis.values()) {
			shown.remove();
		}
		shownTaxis.clear();
		// Removes only its own entry, so a newer manager on the same map stays registered.
		if (map != null && RUNNING.get(map) == this) {
			RUNNING.remove(map);
		}
	}

	/**
	 * Moves the reference point of the radius filter and refreshes the taxis at once.
	 */
	public void updateMarker(LatLng position) {
		this.latLngDeparture = position;
		// While a request is pending, the new departure is used by the next poll instead.
		if (running && pendingOperation == null) {
			handler.removeCallbacks(pollRunnable);
			poll();
		}
	}

	/**
	 * Great-circle distance in kilometres.
	 */
	public static double distanceBetween(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Haversine formula. 0.001 degree of latitude is about 0.111 km.
		return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private void poll() {
		// Allows at most one request at a time.
		if (!running || pendingOperation != null) {
			return;
		}
		FleetLocationOperation operation = new FleetLocationOperation(REQUEST_ID_FLEET_LOCATION, false, null, latLngDeparture, false);
		operation.addRequestObserver(this);
		pendingOperation = operation;
		// Not on the serial executor: a slow answer must not hold up the user's own requests.
		operation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void handleRequestFinished(Integer requestId, Throwable error, Object result) {
		// Cleared first, on success and on error alike, so the next poll can start.
		pendingOperation = null;
		if (!running) {
			return;
		}
		// After an error, the taxis already shown stay as they are until the next answer.
		if (error != null) {
			Log.w(TAG, "Fleet positions not received: " + error);
		} else if (result instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Taxi> taxis = (Collection<Taxi>) result;
			showTaxis(taxis);
		}
		// Removing before posting leaves exactly one poll scheduled, even after updateMarker
		// polled early.
		handler.removeCallbacks(pollRunnable);
		handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
	}

	@Override
	public void updateStatus(Integer requestId, String status) {
		// no progress to show
	}

	@Override
	public void requestCanceled(Integer requestId, Throwable error) {
		// stopAnimating cancels the request; nothing else cancels it
	}

	private void showTaxis(Collection<Taxi> taxis) {
		LatLng reference = getRadiusReference();
		Set<String> seen = new HashSet<String>();
		DateTime now = DateTime.now();

		for (Taxi received : taxis) {
			// Only the first queued location of each received taxi is used.
			TimedLocation first = received.getLocationQueue().peek();
			if (received.getId() == null || first == null || first.getLocation() == null || received.getStatus() == null) {
				continue;
			}
			LatLng position = first.getLocation();
			// The radius is in metres and the distance in km, hence the factor of 1000.
			if (reference != null && distanceBetween(reference, position) * 1000 > Consts.FLEET_POSITION_RADIUS) {
				continue;
			}
			// Taxis filtered out are left out of seen, so the loop below removes their markers.
			seen.add(received.getId());

			ShownTaxi shown = shownTaxis.get(received.getId());
			if (shown == null) {
				shownTaxis.put(received.getId(), new ShownTaxi(received.getId(), position, received.getStatus(), now));
			} else {
				shown.update(position, received.getStatus(), now);
			}
		}

		// An empty answer removes every taxi. A result that is not a Collection never reaches
		// here, so the taxis stay.
		Iterator<Map.Entry<String, ShownTaxi>> i = shownTaxis.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, ShownTaxi> entry = i.next();
			if (!seen.contains(entry.getKey())) {
				entry.getValue().remove();
				i.remove();
			}
		}
	}

	/**
	 * The radius filter's centre: the departure, else the map's centre; null when the filter is
	 * off.
	 */
	private LatLng getRadiusReference() {
		if (!Consts.FLEET_POSITION_RADIUS_ENABLED) {
			return null;
		}
		if (latLngDeparture != null) {
			return latLngDeparture;
		}
		CameraPosition camera = map.getCameraPosition();
		return camera != null ? camera.target : null;
	}

	/**
	 * A taxi on the map: its marker, its animator and the last position queued for it.
	 */
	private class ShownTaxi {
		/**
		 * Each taxi has its own handler, so remove() clears only this taxi's callbacks.
		 */
		private final Handler taxiHandler = new Handler(Looper.getMainLooper());
		private final TaxiAnimator animator;
		private TimedLocation lastQueued;

		ShownTaxi(String id, LatLng position, TaxiStatus status, DateTime now) {
			// The location from the server has no time; the animator needs one for each position.
			lastQueued = new TimedLocation(now, position);
			Taxi taxi = new Taxi(id, Collections.singletonList(lastQueued), status);
			Marker marker = map.addMarker(new MarkerOptions().position(position).icon(status.getIcon()));
			animator = new TaxiAnimator(taxi, marker, interpolator, taxiHandler);
			animator.map = map;
		}

		/**
		 * A new status changes the icon; a move queues the position, which starts the animation.
		 */
		void update(LatLng position, TaxiStatus status, DateTime now) {
			Taxi taxi = animator.getTaxi();
			if (taxi.getStatus() != status) {
				taxi.setStatus(status);
			}
			// Measured from the last queued position, not the marker, so small moves add up. Three
			// moves of 20 m queue the third at 60 m.
			if (distanceBetween(lastQueued.getLocation(), position) > MIN_MOVE_KM) {
				// The marker moves over the time between two queued positions: the time since the
				// last one, at most one poll interval.
				long elapsed = Math.min(now.getMillis() - lastQueued.getTime().getMillis(), POLL_INTERVAL_MS);
				// Times are built on the last queued time, not on now. The 1 ms minimum keeps the
				// times strictly increasing even if the clock went back. For example, answers 14 s
				// apart give a step of 10 s.
				lastQueued = new TimedLocation(lastQueued.getTime().plus(Math.max(elapsed, 1)), position);
				taxi.getLocationQueue().add(lastQueued);
			}
		}

		void remove() {
			// The listener is detached before the marker is removed, so a later taxi change
			// doesn't move a removed marker.
			animator.getTaxi().removeChangeListener(animator);
			animator.setAnimating(false);
			taxiHandler.removeCallbacksAndMessages(null);
			if (animator.getMarker() != null) {
				animator.getMarker().remove();
			}
		}
	}
}
