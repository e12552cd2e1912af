/*
 * Describes a user profile: an id, a name, a deferred-payment code, an allowed-days code,
 * restriction hours and timetables. The constructor turns the allowed-days code into a list of
 * Days once, through initDaysEnum. setAllowedDays changes only the stored code, so getDaysEnumList
 * keeps returning the list built at construction.
 */
package com.selrolin.android.model;

import java.util.ArrayList;

/**
 * The model UserProfile
 */
public class UserProfile {
	int id = 0;
	String name = "";
	int deferredPayment = 0;
	int allowedDays = 0;
	int restrictionHours = 0;
	/**
	 * The constructor always replaces this null, so after construction the list is never null.
	 */
	ArrayList<Days> daysEnumList = null;
	ArrayList<Timetable> timetables;

	public UserProfile(int id, String name, int deferredPayment, int allowedDays, int restrictionHours, ArrayList<Timetable> timetables) {
		this.id = id;
		this.name = name;
		this.deferredPayment = deferredPayment;
		this.allowedDays = allowedDays;
		this.restrictionHours = restrictionHours;
		this.timetables = timetables;
		initDaysEnum(allowedDays);
	}

	/**
	 * Maps the known codes to day sets: 1 gives Sunday, 2 Saturday, 3 Saturday and Sunday, 4
	 * Monday to Friday, 5 Sunday plus Monday to Friday, 6 Saturday plus Monday to Friday, and 15
	 * all seven days. Any other code, such as 0 or 7, leaves the list empty rather than null.
	 */
	private void initDaysEnum(int allowedDays) {
		daysEnumList = new ArrayList<Days>();
		if (allowedDays == 1) {
			daysEnumList.add(Days.SUNDAY);
		}

		else if (allowedDays == 2) {
			daysEnumList.add(Days.SATURDAY);
		}

		else if (allowedDays == 4) {
			daysEnumList.add(Days.MONDAY);
			daysEnumList.add(Days.TUESDAY);
			daysEnumList.add(Days.WEDNESDAY);
			daysEnumList.add(Days.THURSDAY);
			daysEnumList.add(Days.FRIDAY);
		}

		else if (allowedDays == 3) {
			daysEnumList.add(Days.SATURDAY);
			daysEnumList.add(Days.SUNDAY);
		}

		else if (allowedDays == 5) {
			daysEnumList.add(Days.SUNDAY);
			daysEnumList.add(Days.MONDAY);
			daysEnumList.add(Days.TUESDAY);
			daysEnumList.add(Days.WEDNESDAY);
			daysEnumList.add(Days.THURSDAY);
			daysEnumList.add(Days.FRIDAY);
		}

		else if (allowedDays == 6) {
			daysEnumList.add(Days.SATURDAY);
			daysEnumList.add(Days.MONDAY);
			daysEnumList.add(Days.TUESDAY);
			daysEnumList.add(Days.WEDNESDAY);
			daysEnumList.add(Days.THURSDAY);
			daysEnumList.add(Days.FRIDAY);
		}

		else if (allowedDays == 15) {
			daysEnumList.add(Days.SATURDAY);
			daysEnumList.add(Days.SUNDAY);
			daysEnumList.add(Days.MONDAY);
			daysEnumList.add(Days.TUESDAY);
			daysEnumList.add(Days.WEDNESDAY);
			daysEnumList.add(Days.THURSDAY);
			daysEnumList.add(Days.FRIDAY);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDeferredPayment() {
		return deferredPayment;
	}

	public void setDeferredPayment(int deferredPayment) {
		this.deferredPayment = deferredPayment;
	}

	public int getAllowedDays() {
		return allowedDays;
	}

	public void setAllowedDays(int allowedDays) {
		this.allowedDays = allowedDays;
	}

	public ArrayList<Timetable> getTimetables() {
		return timetables;
	}

	public void setTimetables(ArrayList<Timetable> timetables) {
		this.timetables = timetables;
	}

	/**
	 * Returns the live list, so a caller's edits change this profile's days.
	 */
	public ArrayList<Days> getDaysEnumList() {
		return daysEnumList;
	}

	public int getRestrictionHours() {
		return restrictionHours;
	}

	public void setRestrictionHours(int restrictionHours) {
		this.restrictionHours = restrictionHours;
	}

}
