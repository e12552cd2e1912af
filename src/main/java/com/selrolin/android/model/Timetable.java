package com.selrolin.android.model;

import java.util.Date;

/**
 * A time window of a user profile; only the time of day of start and end counts.
 */
public class Timetable {
	int id;
	Date start;
	Date end;
	int profileId;

	public Timetable(int id, Date start, Date end, int profileId) {
		this.id = id;
		this.start = start;
		this.end = end;
		this.profileId = profileId;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	/**
	 * Both times are known; whether the window is usable is left to the caller.
	 */
	public boolean hasValidTimes() {
		// Start is not compared with end. A window that crosses midnight, with end before start,
		// still counts as valid.
		return start != null && end != null;
	}
}
