package com.selrolin.android.model;

import java.util.Calendar;

/**
 * Weekdays of a profile's allowed days. Saved by name with the user, so the names must not change.
 */
public enum Days {
	/**
	 * getDay maps each value by its own case, so the order of these constants does not affect it.
	 */
	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

	public static Days getDay(Calendar calendar) {
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				return SUNDAY;
			case Calendar.MONDAY:
				return MONDAY;
			case Calendar.TUESDAY:
				return TUESDAY;
			case Calendar.WEDNESDAY:
				return WEDNESDAY;
			case Calendar.THURSDAY:
				return THURSDAY;
			case Calendar.FRIDAY:
				return FRIDAY;
			case Calendar.SATURDAY:
				return SATURDAY;
			// DAY_OF_WEEK is always 1 to 7, so in practice this line is not reached.
			default:
				return null;
		}
	}
}
