/*
 * Feeds a TaxiAnimator a taxi whose list of timed positions is prepared by hand, and checks where
 * the marker ends up. The animator posts its work on a main-looper Handler, so the tests move it
 * forward only by idling that looper for a set time. One test gives a position timed before the
 * current one; the other gives an early one that becomes a jump, followed by a later normal move.
 */
package com.selrolin.android.view.components;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selrolin.android.model.TaxiAnimation.LatLngInterpolator;
import com.selrolin.android.model.TaxiAnimation.Taxi;
import com.selrolin.android.model.TaxiAnimation.TaxiStatus;
import com.selrolin.android.model.TaxiAnimation.TimedLocation;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A taxi's marker moving through the timed positions that the fleet poll queues. */
@RunWith(RobolectricTestRunner.class)
public class TaxiAnimatorTest {
	/**
	 * Three points, each 0.02 degrees further north and east than the one before.
	 */
	private static final LatLng A = new LatLng(46.51, 6.62), B = new LatLng(46.53, 6.64), C = new LatLng(46.55, 6.66);

	@Test
	public void aPositionTimedBeforeTheCurrentOneIsSkipped() {
		// B is timed at 500 ms, earlier than A at 1 000 ms. After two seconds the marker must
		// still be on A and the animator must have stopped.
		TaxiAnimator animator = animate(at(1_000, A), at(500, B));
		idle(2_000);
		assertFalse(animator.isAnimating());
		assertAt(A, animator.getMarker());
	}

	@Test
	public void aJumpWaitsForTheRetryBeforeTheNextMove() {
		// B is timed at 0, before A, yet it must be on the marker within one second. C at 5 000 ms
		// must be reached only after LONGDELAY has passed, plus 6 s.
		TaxiAnimator animator = animate(at(1_000, A), at(0, B), at(5_000, C));
		idle(1_000);
		assertAt(B, animator.getMarker());
		idle(TaxiAnimator.LONGDELAY + 6_000);
		assertAt(C, animator.getMarker());
	}

	private static TaxiAnimator animate(TimedLocation... positions) {
		// The positions are wrapped in a new ArrayList, so the taxi gets a resizable list rather
		// than the fixed-size view from Arrays.asList.
		Taxi taxi = new Taxi("7", new ArrayList<>(Arrays.asList(positions)), TaxiStatus.FREE);
		// The marker starts on the first timed position, so the animation begins from A.
		Marker marker = new Marker(new MarkerOptions().position(positions[0].getLocation()), new ArrayList<>());
		// A Handler on the main looper makes every posted step run only when a test idles that
		// looper.
		TaxiAnimator animator = new TaxiAnimator(taxi, marker, new LatLngInterpolator.LinearFixed(), new Handler(Looper.getMainLooper()));
		animator.setAnimating(true);
		return animator;
	}

	private static TimedLocation at(long millis, LatLng position) {
		// The times are epoch milliseconds and only matter relative to each other; 0, 500, 1 000
		// and 5 000 are offsets on one shared clock.
		return new TimedLocation(new DateTime(millis), position);
	}

	private static void assertAt(LatLng expected, Marker marker) {
		// The tolerance of 1e-9 degrees asks for the exact point, not just a nearby one.
		assertEquals(expected.latitude, marker.getPosition().latitude, 1e-9);
		assertEquals(expected.longitude, marker.getPosition().longitude, 1e-9);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
