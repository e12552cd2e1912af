/*
 * Custom LinearLayout that draws a booking progress bar and advances it on a timer.
 * setBookingProgress must be called first: it stores the shared BookingProgress and owning
 * fragment that every later step reads. startAndUpdateTimer catches up on time missed since the
 * last update, then schedules a single-thread executor to call UpdateProgressBar every 10 seconds.
 * UpdateProgressBar computes the next value off the main thread and sends it as a message. The
 * handler then stores it in BookingProgress, stamps the time, and animates or sets the bar. The
 * handler stops the timer once the fragment is no longer added.
 */
package com.selrolin.android.view.components;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.model.Consts;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.cysalix.android.common.helper.Logger;

public class BookingLoadingBar extends LinearLayout
{
	ProgressBar  progressBookingLoading;
	BookingProgress bookingProgress;
	Fragment fragment;
	boolean isAnimate = false;
	private ScheduledExecutorService scheduler;

	/**
	 * Created with the view, so it is bound to the looper of the constructing thread; the progress
	 * value travels in msg.what.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			int progress = msg.what;

			bookingProgress.currentProgress = progress;
			bookingProgress.lastProgressUpdateTime = Calendar.getInstance()
					.getTime();
			Logger.instance()
					.v("New Progress", progress + " " + bookingProgress.bookingResult.getBookingAxygestId() + "  isAdded: " + fragment.isAdded() + " deattached: " + fragment.isDetached(), false);
			if (isAnimate == true)
			{
				ObjectAnimator animation = ObjectAnimator.ofInt(progressBookingLoading, "progress", progress); // animate towards the new value
				animation.setDuration(Consts.PROGRESS_BAR_ANIM_DURATION);
				animation.start();
			}
			else
				progressBookingLoading.setProgress(progress);

			// Stops further ticks once the fragment is gone; the value in this message is still
			// applied.
			if (!fragment.isAdded())
				stopTimer();


		}
	};
	/**
	 * Runs on the scheduler thread and passes false, so a normal tick may switch animation on.
	 */
	private Runnable refreshJob = () -> UpdateProgressBar(false);

	public BookingLoadingBar(Context context)
	{
		this(context, null);
	}

	public BookingLoadingBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		View barView = LayoutInflater.from(getContext())
				.inflate(R.layout.booking_loading_bar, null);
		progressBookingLoading = barView.findViewById(R.id.progressBookingLoading);
		progressBookingLoading.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(R.dimen.inprogress_demand_bar_height)));
		this.removeAllViews();
		this.addView(barView, layoutParams);
	}

	public void setBookingProgress(BookingProgress data, Fragment fragment)
	{
		bookingProgress = data;
		this.fragment = fragment;
		// Each call replaces the data and restarts the schedule from the new data's timestamp.
		startAndUpdateTimer();
	}

	public void startAndUpdateTimer()
	{
		if (bookingProgress != null)
		{
			int timeSpan = -1;
			long delayDifference = 0;
			if (bookingProgress.lastProgressUpdateTime == null)
			{
				// Progress never updated yet: the first tick fires immediately.
				timeSpan = 0;// update Progress Bar
			}
			else
			{
				progressBookingLoading.setProgress(bookingProgress.currentProgress);
				long diff = Calendar.getInstance()
						.getTime()
						.getTime() - bookingProgress.lastProgressUpdateTime.getTime();
				// Only whole seconds modulo 60 count, so 75 s elapsed becomes 15.
				diff = TimeUnit.MILLISECONDS.toSeconds(diff) % 60;
				// if at least 10 seconds have elapsed we should update the progress Bar
				if (diff >= 10)
				{
					// Example: diff 25 gives timeSpan 5, delayDifference 2 and progress +20, so
					// the next tick lands back on the 10-second grid.
					timeSpan = (int) (10 - (diff % 10));
					delayDifference = diff / 10;
					bookingProgress.currentProgress += delayDifference * 10;

					// The catch-up jump is shown without animation.
					isAnimate = false;
					UpdateProgressBar(true);

				}
				else// the diference of last update and now is not sufficient for updating progressBar
				{
					// Example: diff 3 gives a first tick after 7 seconds.
					timeSpan = (10 - (int) diff);
					Logger.instance()
							.v("", "", false);
				}
			}

			if (timeSpan != -1)
			{
				// Shuts down any earlier scheduler so ticks from two timers never interleave.
				stopTimer();
				scheduler = Executors.newScheduledThreadPool(1);
				scheduler.scheduleAtFixedRate(refreshJob, timeSpan, 10, TimeUnit.SECONDS);
			}

		}
	}

	/**
	 * If adding PROGRESS_BAR_INTERVAL would pass 100, newProgress stays 0 and 0 is sent;
	 * isAdjustingBack true leaves isAnimate unchanged.
	 */
	public void UpdateProgressBar(boolean isAdjustingBack)
	{
		int newProgress = 0;
		if (bookingProgress.currentProgress + Consts.PROGRESS_BAR_INTERVAL > 100)
		{
			if (!isAdjustingBack)
				isAnimate = false;
		}
		else
		{
			newProgress = bookingProgress.currentProgress + Consts.PROGRESS_BAR_INTERVAL;
			isAnimate = isAdjustingBack ? isAnimate : true;
		}


		// Hands the value to the handler's thread because the caller may be the scheduler thread.
		handler.sendEmptyMessage(newProgress);

	}

	public void stopTimer()
	{
		if (scheduler != null)
		{
			// shutdown lets a running tick finish but starts no new ones.
			scheduler.shutdown();
			scheduler = null;
		}

	}

}
