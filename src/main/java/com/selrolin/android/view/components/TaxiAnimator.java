package com.selrolin.android.view.components;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.selrolin.android.controller.managers.FleetLocationManager;
import com.selrolin.android.model.TaxiAnimation.LatLngInterpolator;
import com.selrolin.android.model.TaxiAnimation.Taxi;
import com.selrolin.android.model.TaxiAnimation.TimedLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a taxi marker through the queued timed locations one after another, using the gap between
 * their timestamps as each animation's duration.
 */
public class TaxiAnimator implements ChangeListener
{
	public static final int LONGDELAY = 30000; // delay in milliseconds before retrying the animation for a taxi that jumped to a location
	private static final long ANIMATION_DELAY_LIMIT = 1000000; // if animation delay gets bigger than this, speed up animation of this taxi
	private static String TAG = "taxi animator";
	private final Taxi taxi;
	private final Marker marker;
	private final LatLngInterpolator interpolator;
	private final Handler handler;
	public GoogleMap map;
	private boolean isAnimating;
	private long lastAnimationTime;
	private TimedLocation currentTarget;

	public TaxiAnimator(Taxi taxi, Marker marker, LatLngInterpolator interpolator, Handler handler)
	{
		this.taxi = taxi;
		this.marker = marker;
		this.interpolator = interpolator;
		this.handler = handler;
		// The first queued location is the starting reference; animation only starts from the next
		// one.
		currentTarget = taxi.getLocationQueue()
				.poll(); // take first location as initial target
		taxi.addChangeListener(this);
	}

	public LatLngInterpolator getInterpolator()
	{
		return interpolator;
	}

	public Taxi getTaxi()
	{
		return taxi;
	}

	public Marker getMarker()
	{
		return marker;
	}

	public boolean isAnimating()
	{
		return isAnimating;
	}

	public void setAnimating(boolean animating)
	{
		boolean wasAnimating = isAnimating();
		isAnimating = animating;
		// Starting the queue only on a false-to-true change stops a second animation loop from
		// running at the same time.
		if (wasAnimating != animating && animating) // start a pending animation or event in the queue
			startNextAnimation();
	}

	public boolean isReadyToAnimate()
	{
		return !taxi.getLocationQueue()
				.isEmpty() && marker != null;
	}

	private void startNextAnimation()
	{
		// Ends the loop when animating is off or the queue is empty, so the next Location or
		// addAll change can restart it.
		if (isAnimating() == false || isReadyToAnimate() == false)
		{
			setAnimating(false);
			return;
		}
		TimedLocation nextGoal = taxi.getLocationQueue()
				.poll();
		// A negative or zero result skips the animation through the else branch below.
		long duration = nextGoal.getTime()
				.getMillis() - currentTarget.getTime()
				.getMillis(); // time in ms until we reach new goal
		if (nextGoal.getTime()
				.getMillis() == 0)
		{
			// a zero timestamp means the marker jumps directly to the location
			Log.v(TAG, taxi.getId() + " moving Marker");
			getMarker().setPosition(nextGoal.getLocation());

			currentTarget = nextGoal; // use this goal as start position
			// After a jump this posts a retry 30 s later and stops here.
			handler.postDelayed(() -> startNextAnimation(), LONGDELAY);
			return;
		}
		Log.v(TAG, taxi.getId() + " new goal" + nextGoal.getLocation() + " duration " + duration + " distance " + FleetLocationManager.distanceBetween(marker.getPosition(), nextGoal.getLocation()) * 1000);
		// When the queued work totals more than ANIMATION_DELAY_LIMIT, this leg runs twice as
		// fast; 8000 ms becomes 4000 ms.
		if (taxi.getLocationQueue()
				.getTotalAnimationDuration() > ANIMATION_DELAY_LIMIT)
		{
			// taxi is lagging too much behind, speeding up
			Log.v(TAG, "speeding up animation of taxi " + getTaxi().getId() + "to catch up");
			duration = duration / 2;
		}
		// Distances of 0.05 or less, in the units distanceBetween returns, are skipped; the code
		// logs the distance multiplied by 1000.
		if (duration > 0 && FleetLocationManager.distanceBetween(nextGoal.getLocation(), marker.getPosition()) > 0.05)
		{
			currentTarget = nextGoal;

			animateMarkerToGB(nextGoal.getLocation(), getInterpolator(), duration);
		}
		else
		{
			Log.d(TAG, "taxi: " + taxi.getId() + ": zero length animation");
			// Recursion continues until a leg is long enough or the queue runs out; a long run of
			// skipped entries deepens the stack.
			startNextAnimation();
		}
	}

	private void animateMarkerToGB(final LatLng finalPosition, final LatLngInterpolator latLngInterpolator, final long duration)
	{
		final LatLng startPosition = marker.getPosition();
		final long start = SystemClock.uptimeMillis();
		final Interpolator interpolator = new LinearInterpolator();

		if (finalPosition == null)
			return;

		// Animation frames are posted on the handler
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = Math.min(1f, (float) elapsed / duration);
				float v = interpolator.getInterpolation(t);
				if (marker != null)
				{
					marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));

					// Repeat till progress is complete.
					if (t < 1)
					{
						// Post again 41ms later.
						handler.postDelayed(this, 41);
					}
					else
					{
						startNextAnimation();
					}
					// Recorded on every frame, including the last one.
					lastAnimationTime = SystemClock.uptimeMillis();
				}
			}
		});
	}

	@Override
	public void onChange(String field)
	{
		// The strings come from Taxi; only these three change names do anything here.
		switch (field)
		{
			case "Location":
			case "addAll":
				if (isReadyToAnimate() && !isAnimating())
				{
					setAnimating(true);
				}
				break;
			case "isOccupied":
				getMarker().setIcon(getTaxi().getStatus()
						.getIcon());
				break;
		}
	}


	/**
	 * Get the uptime in milliseconds at which the last animation frame was drawn
	 */
	public long getLastAnimationTime()
	{
		return lastAnimationTime;
	}
}
