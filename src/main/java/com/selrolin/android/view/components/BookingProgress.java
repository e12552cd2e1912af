/*
 * Mutable holder for a booking result, its current progress value and the time of the last update;
 * BookingLoadingBar reads and writes these fields directly.
 */
package com.selrolin.android.view.components;

import com.selrolin.android.model.BookingResult;

import java.util.Date;

public class BookingProgress
{
	public BookingResult bookingResult;
	public int currentProgress;
	public Date lastProgressUpdateTime;

	public BookingProgress(BookingResult data, int currentProgress, Date lastProgressUpdateTime)
	{
		this.bookingResult = data;
		this.currentProgress = currentProgress;
		this.lastProgressUpdateTime = lastProgressUpdateTime;
	}
}
