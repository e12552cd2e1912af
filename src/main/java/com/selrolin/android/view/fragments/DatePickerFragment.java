/*
 * Shows a platform date picker dialog preset to a given day, optionally bounded, and reports the
 * pick through a listener the caller provides. Callers set it up with init or the setters and with
 * setCallBack before showing it, because onCreateDialog reads the fields only then.
 */
package com.selrolin.android.view.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import net.cysalix.android.common.helper.Logger;

public class DatePickerFragment extends DialogFragment {
	private int year = 0;
	private int month = 0;
	private int day = 0;
	/**
	 * A bound of 0 means no limit is applied to the picker.
	 */
	private long maxDate = 0;
	private long minDate = 0;
	android.app.DatePickerDialog.OnDateSetListener onDateSetListener;

	public void init(int year, int month, int day, long minDate, long maxDate) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.minDate = minDate;
		this.maxDate = maxDate;

	}

	/**
	 * Leaves any bounds set earlier unchanged.
	 */
	public void init(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public void setCallBack(
			android.app.DatePickerDialog.OnDateSetListener onDate) {
		onDateSetListener = onDate;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Month is 0-based, as Calendar uses.
		DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
				onDateSetListener, year, month, day);
		Logger.instance().v("Current Time", year + " " + month + " " +
				day, false);
		if (maxDate != 0) {
            Calendar cal = Calendar.getInstance();

			cal.setTimeInMillis(maxDate);
			// Widens the maximum by one hour before applying it.
			cal.add(Calendar.HOUR_OF_DAY, 1);
			datePickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
			Logger.instance().v("Max-Time", cal.getTime(), false);
		}
		if (minDate != 0) {
            Calendar cal2 = Calendar.getInstance();

			cal2.setTimeInMillis(minDate);
			// Moves the minimum two hours earlier, so a minimum of 01:00 becomes 23:00 on the
			// previous day and makes that day selectable.
			cal2.add(Calendar.HOUR_OF_DAY, -2);
			datePickerDialog.getDatePicker().setMinDate(cal2.getTimeInMillis());
			Logger.instance().v("Min-Time", cal2.getTime(), false);
		}

		return datePickerDialog;
	}

	public void setMaxDate(long maxDate) {
		this.maxDate = maxDate;
	}

	public void setMinDate(long minDate) {
		this.minDate = minDate;
	}

}
