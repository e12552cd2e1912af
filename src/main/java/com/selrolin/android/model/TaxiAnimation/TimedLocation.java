/*
 * Pairs a map position with a Joda DateTime and orders instances by that time. The location
 * queue's sorting and its duration calculation both rely on this order.
 */
package com.selrolin.android.model.TaxiAnimation;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;

public class TimedLocation implements Comparable<TimedLocation> {
	private final DateTime time;
	private final LatLng location;

	public LatLng getLocation() {
		return location;
	}

	public TimedLocation(DateTime time, LatLng location) {
		this.time = time;
		this.location = location;
	}

	public DateTime getTime() {
		return time;
	}

	@Override
	public int compareTo(TimedLocation timedLocation) {
		return this.getTime().compareTo(timedLocation.getTime());
	}
}
