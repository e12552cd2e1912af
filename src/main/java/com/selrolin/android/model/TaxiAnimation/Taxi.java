/*
 * Models a taxi with an id, a status and a time-ordered queue of TimedLocation points, which are
 * read from the head. The inner LocationQueue keeps the points in a linked list. Through the
 * enclosing Taxi it notifies each registered ChangeListener on offer and on bulk add. setStatus
 * also notifies, but poll does not. distance is measured from the current head point.
 */
package com.selrolin.android.model.TaxiAnimation;

import com.selrolin.android.view.components.ChangeListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Taxi implements ChangeListenable {
	private final String id;
	private final LocationQueue locationQueue = new LocationQueue();
	private final List<ChangeListener> changeListeners = new ArrayList<>();
	private TaxiStatus status;

	private Taxi(String id, TaxiStatus status) {
		this.id = id;
		this.status = status;
	}

	public Taxi(String id, List<TimedLocation> locations, TaxiStatus status) {
		this(id, status);
		// Listeners can't be registered yet, so this fill notifies nobody.
		locationQueue.addAll(locations);
	}

	public Taxi(String id, LatLng location, TaxiStatus status) {
		this(id, status);
		// The single point has a null time.
		locationQueue.add(new TimedLocation(null, location));
	}

	public String getId() {
		return id;
	}

	public LocationQueue getLocationQueue() {
		return locationQueue;
	}

	public TaxiStatus getStatus() {
		return status;
	}

	public void setStatus(TaxiStatus status) {
		this.status = status;
		// Listeners get "isOccupied" whichever status is set.
		fireChangeListener("isOccupied");
	}

	/**
	 * Returns the haversine distance in meters from the queue head, using a 6371 km radius. For
	 * example, 0.001 degrees of latitude apart gives about 111 m. peek returns null on an empty
	 * queue, so at least one point is needed.
	 */
	public double distance(double lat, double lng) {
		double rlat = Math.toRadians(lat - locationQueue.peek().getLocation().latitude);
		double rlng = Math.toRadians(lng - locationQueue.peek().getLocation().longitude);
		double rref0 = Math.toRadians(locationQueue.peek().getLocation().latitude);
		double rreff = Math.toRadians(lat);

		double a = Math.sin(rlat / 2) * Math.sin(rlat / 2) +
				Math.cos(rref0) * Math.cos(rreff) *
						Math.sin(rlng / 2) * Math.sin(rlng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = 6371 * c * 1000; // Distance in meters

		return Math.sqrt(Math.pow(d, 2));


	}

	@Override
	public void fireChangeListener(String property) {
		for (ChangeListener listener : changeListeners) {
			listener.onChange(property);
		}
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Non-static, so it can call the enclosing Taxi's fireChangeListener.
	 */
	public class LocationQueue extends AbstractQueue<TimedLocation> {
		List<TimedLocation> locationList = new LinkedList<>();

		@Override
		public Iterator<TimedLocation> iterator() {
			return locationList.iterator();
		}

		@Override
		public int size() {
			return locationList.size();
		}

		@Override
		public boolean offer(TimedLocation timedLocation) {
			locationList.add(timedLocation);
			fireChangeListener("Location");
			// offer always succeeds, so the add inherited from AbstractQueue never throws here and
			// fires "Location" for each point.
			return true;
		}

		@Override
		public TimedLocation poll() {
			if (!locationList.isEmpty()) {
				TimedLocation result = locationList.get(0);
				locationList.remove(0);
				return result;
			} else {
				return null;
			}
		}

		@Override
		public TimedLocation peek() {
			if (!locationList.isEmpty()) {
				return locationList.get(0);
			} else {
				return null;
			}
		}

		/**
		 * Overloads AbstractQueue.addAll(Collection) and does not override it, so it is chosen
		 * only when the argument's static type is List. Only the first new point is compared with
		 * the current last point. If it is later, the batch is appended as given. Otherwise the
		 * whole list is re-sorted by time. Example: held times 10 and 20 with new 30 and 40 append
		 * as is, while new 15 and 25 trigger a sort. An empty queue takes the batch unsorted. One
		 * "addAll" event fires in every case.
		 */
		public void addAll(List<? extends TimedLocation> locations) {
			if (this.isEmpty()) {
				locationList.addAll(locations);
			} else {
				boolean isPlacedAtTheEnd = locations.isEmpty() ||
						locationList.get(locationList.size() - 1).
								compareTo(locations.get(0)) < 0;
				locationList.addAll(locations);
				if (!isPlacedAtTheEnd) {
					Collections.sort(locationList);
				}
			}
			fireChangeListener("addAll");
		}

		public long getTotalAnimationDuration() {
			// Gives the span in milliseconds from the first point to the last; for example, 1000
			// and 4500 give 3500. With zero or one point the result is 0.
			if (this.size() > 1) {
				return locationList.get(locationList.size() - 1).
						getTime().getMillis() -
						locationList.get(0).getTime().getMillis();
			} else {
				return 0;
			}
		}
	}

}
