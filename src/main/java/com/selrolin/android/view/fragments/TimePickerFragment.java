/*
 * Wraps a 24-hour TimePickerDialog in a DialogFragment. Callers set the start hour, minute and
 * listener through the setters before showing it, and onCreateDialog builds the dialog from those
 * fields. Unset fields stay at midnight with no listener.
 */
package com.selrolin.android.view.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment {

    private int hourOfDay;
    private int minutes;
    private TimePickerDialog.OnTimeSetListener onTimeSetListener;

    public TimePickerFragment() {

    }
    public void setDefaultTime(int hourOfDay, int minutes) {
        this.hourOfDay = hourOfDay;
        this.minutes = minutes;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        this.onTimeSetListener = onTimeSetListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getContext(), onTimeSetListener, hourOfDay, minutes, true);
    }
}
