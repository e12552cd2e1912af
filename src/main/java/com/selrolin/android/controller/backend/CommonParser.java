/*
 * Converts server JSON into app model objects: flat and named (preference) addresses, the
 * subscriber user with its profile, timetables and config, and booking results.
 * getSubscriberParsedUser builds the user by delegating each nested object to a helper:
 * getParsedUserProfile, which in turn uses getParsedTimeTables, then getPreferenceAddressParsed
 * and getAddressParsed, and finally getParsedUserConfig. Every date string goes through one of two
 * shared static formats: a full date-time format for bookings and the last call, and a time-only
 * format for timetables. Most fields are read with opt* and fall back to defaults, while a few
 * required keys use get* and throw JSONException.
 */
package com.selrolin.android.controller.backend;

import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.PreferenceAddress;
import com.selrolin.android.model.Timetable;
import com.selrolin.android.model.User;
import com.selrolin.android.model.UserConfig;
import com.selrolin.android.model.UserProfile;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import net.cysalix.android.common.helper.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonParser {

	/** SimpleDateFormat for booking object. */
	public static SimpleDateFormat BOOKING_SDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/** SimpleDateFormat for UserProfile timetable. */
	public static SimpleDateFormat TIMETABLE_SDF = new SimpleDateFormat(
			"HH:mm:ss", Locale.getDefault());

	/**
	 * Yields null, not an empty list, for a null or empty array; an element that is not a JSON
	 * object makes getJSONObject throw JSONException.
	 */
	public static ArrayList<Address> getAddressesListParsed(JSONArray addressList)
			throws JSONException {
		ArrayList<Address> addresses = null;
		if (addressList != null && addressList.length() > 0) {
			addresses = new ArrayList<Address>();
			for (int i = 0; i < addressList.length(); i++) {
				addresses.add(getAddressParsed(addressList.getJSONObject(i)));
			}
		}
		return addresses;
	}

	public static Address getAddressParsed(JSONObject jsonAddressObject) {
		Address address = null;
		if (jsonAddressObject != null) {
			// optInt gives 0 for a missing id or zipcode; number keeps the string form of whatever
			// value is sent, so 12 and "12" both become "12".
			int id = jsonAddressObject.optInt("id");
			String number = jsonAddressObject.opt("number").toString();

			String stype;
			// The street type is accepted under either key; when both are present "typeStreet"
			// takes priority.
			if (jsonAddressObject.has("typeStreet")) {
				stype = "typeStreet";
			} else {
				stype = "streetType";
			}
			String streetType = jsonAddressObject.optString(stype);

			String street = jsonAddressObject.optString("street");
			String city = jsonAddressObject.optString("city");
			int zipcode = jsonAddressObject.optInt("zipcode");
			address = new Address(id, number, streetType, street, city, zipcode);
		}
		return address;
	}

	/** Get the preference addresses of a User from JSON object */
	public static ArrayList<PreferenceAddress> getPreferenceAddressParsed(
			JSONObject addressObject) throws JSONException {
		ArrayList<PreferenceAddress> addresses = null;
		if (addressObject != null) {
			JSONObject items = addressObject.optJSONObject("items");
			// Items arrive as an object keyed by arbitrary keys rather than an array; the keys
			// themselves are discarded, non-object values are skipped, and list order follows key
			// iteration. With no items the result is null.
			if (items != null && items.length() > 0) {
				addresses = new ArrayList<PreferenceAddress>();
				Iterator<String> keys = items.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					if (items.get(key) instanceof JSONObject) {
						JSONObject itemObject = items.getJSONObject(key);
						Address address = getAddressParsed(itemObject);
						String addressName = itemObject.optString("name");
						int userId = itemObject.optInt("userId");
						addresses.add(new PreferenceAddress(userId,
								addressName, address));
					}
				}
			}
		}
		return addresses;
	}

	/** Get the subscriber User from JSON object */
	public static User getSubscriberParsedUser(JSONObject userObject)
			throws JSONException, ParseException {
		User user = null;

		// Both "subscriber" and "stats" are required: getJSONObject throws JSONException when
		// either is missing, unlike the opt-read fields.
		JSONObject subscriber = userObject.getJSONObject("subscriber");
		int id = subscriber.optInt("usr_id");
		String usr_title = subscriber.optString("usr_title");
		String usr_name = subscriber.optString("usr_name");
		String usr_firstname = subscriber.optString("usr_firstname");
		String usr_lastname = subscriber.optString("usr_lastname");
		String usr_mobile = subscriber.optString("usr_mobile");
		String usr_email = subscriber.optString("usr_email");
		// optBoolean returns false for a missing or non-boolean value, so the flag is true only
		// when the server sends true.
		Boolean isAkosCBUser = Boolean.TRUE.equals(subscriber
				.optBoolean("isAkosCBUser"));
		int usr_optin = subscriber.optInt("usr_optin");
		int usr_type = subscriber.optInt("usr_type");
		String service_code = subscriber.optString("service_code");
		String subscriber_code = subscriber.optString("subscriber_code");
		String usr_companyId = subscriber.optString("usr_companyId");

		UserProfile profile = getParsedUserProfile(subscriber
				.optJSONObject("profile"));
		ArrayList<PreferenceAddress> preferenceAddresses = getPreferenceAddressParsed(subscriber
				.optJSONObject("preferenceAddresses"));
		Address subscriberAddress = getAddressParsed(subscriber
				.optJSONObject("subscriberAddress"));
		String usr_country = subscriber.optString("usr_country");
		JSONObject jsonStats = subscriber.getJSONObject("stats");
		String lastCallDatetime;
		// isNull is true both for a missing key and for JSON null; in either case lastCallDate
		// stays at Date(0), the epoch, instead of being null.
		if (jsonStats.isNull("last_call_datetime"))
			lastCallDatetime = null;
		else
			lastCallDatetime = jsonStats.getString("last_call_datetime");

		Date lastCallDate = new Date(0);
		if (lastCallDatetime != null)
			lastCallDate = BOOKING_SDF.parse(lastCallDatetime);

		// getParsedUserConfig always returns an object, so the user never gets a null config.
		UserConfig config = getParsedUserConfig(subscriber.optJSONObject("config"));
		user = new User(id, usr_title, usr_name, usr_firstname, usr_lastname,
				usr_mobile, usr_email, isAkosCBUser, usr_optin, usr_type,
				profile, config, preferenceAddresses, subscriberAddress,
				service_code, subscriber_code, usr_companyId, usr_country,
				lastCallDate);

		return user;
	}

	/**
	 * Returns null when there is no profile object; the timetables list inside may itself be null
	 * when "timetables" is absent.
	 */
	private static UserProfile getParsedUserProfile(JSONObject profileObject)
			throws ParseException {
		UserProfile userProfile = null;
		if (profileObject != null) {
			int id = profileObject.optInt("id");
			String name = profileObject.optString("name");
			int deferredPayment = profileObject.optInt("deferredPayment");
			int allowedDays = profileObject.optInt("allowedDays");
			int restrictionHours = profileObject.optInt("restrictionHours");

			ArrayList<Timetable> timetables = getParsedTimeTables(profileObject
					.optJSONObject("timetables"));
			userProfile = new UserProfile(id, name, deferredPayment,
					allowedDays, restrictionHours, timetables);
		}
		return userProfile;
	}

	private static UserConfig getParsedUserConfig(JSONObject configObject)
			throws ParseException {
		// Created before the null check so that an absent config still yields a default
		// UserConfig.
		UserConfig config = new UserConfig();
		if (configObject != null) {
			Boolean akosCBEnabled = Boolean.TRUE.equals(configObject
					.optBoolean("akosCBEnabled"));
			// Card payment stays disabled whatever the server sends
			akosCBEnabled = false;

			config.setAkosCBEnabled(akosCBEnabled);
		}
		return config;
	}

	private static ArrayList<Timetable> getParsedTimeTables(JSONObject timeObject)
			throws ParseException {
		// Null when the object or its "items" array is missing, but an empty array gives an empty
		// list, unlike the address parsers.
		ArrayList<Timetable> timetables = null;
		if (timeObject != null) {
			JSONArray tableItems = timeObject.optJSONArray("items");
			if (tableItems != null) {
				timetables = new ArrayList<Timetable>();

				for (int i = 0; i < tableItems.length(); i++) {
					JSONObject tableRow = tableItems.optJSONObject(i);
					int id = tableRow.optInt("id");

					String ts;
					Date start = null;
					ts = tableRow.optString("start");
					// Start and end are parsed only when Utilities.isNullString rejects the
					// string; otherwise they stay null, and a malformed time throws
					// ParseException.
					if (!Utilities.isNullString(ts)) {
						start = TIMETABLE_SDF.parse(ts);
					}

					Date end = null;
					ts = tableRow.optString("end");
					if (!Utilities.isNullString(ts)) {
						end = TIMETABLE_SDF.parse(ts);
					}

					int profileId = tableRow.optInt("profileId");
					timetables.add(new Timetable(id, start, end, profileId));
				}
			}
		}
		return timetables;
	}

	/**
	 * Reads flat booking JSON; each of the five datetime fields is parsed with BOOKING_SDF only
	 * when present, and "userId" is required, so getLong throws JSONException without it.
	 */
	public static BookingResult getBookingResult(JSONObject json)
			throws JSONException, ParseException {

		BookingResult result;
		long id = json.optLong("id");

		String ds = json.optString("callDatetime");
		Date callDatetime = null;
		if (!Utilities.isNullString(ds)) {
			callDatetime = BOOKING_SDF.parse(ds);
		}

		ds = json.optString("bookingDatetime");
		Date bookingDatetime = null;
		if (!Utilities.isNullString(ds)) {
			bookingDatetime = BOOKING_SDF.parse(ds);
		}
		ds = json.optString("bookingConfirmedDatetime");

		Date bookingConfirmedDatetime = null;
		if (!Utilities.isNullString(ds)) {
			bookingConfirmedDatetime = BOOKING_SDF.parse(ds);
		}

		ds = json.optString("onSiteDatetime");

		Date onSiteDatetime = null;
		if (!Utilities.isNullString(ds)) {
			onSiteDatetime = BOOKING_SDF.parse(ds);
		}
		ds = json.optString("onBoardDatetime");

		Date onBoardDatetime = null;
		if (!Utilities.isNullString(ds)) {
			onBoardDatetime = BOOKING_SDF.parse(ds);
		}

		long userId = json.getLong("userId");
		// A numeric bookingAxygestId is used directly; any other value is parsed as a JSON object
		// and the value of its first key is taken, e.g. {"a":"42"} gives 42. A missing value or an
		// empty object leaves 0, and non-numeric text throws NumberFormatException.
		long bookingAxygestId = 0;
		Object axygestIdValue = json.opt("bookingAxygestId");

		if (axygestIdValue != null && !Utilities.isNullString(axygestIdValue.toString())) {
			if (axygestIdValue instanceof Number) {
				bookingAxygestId = Long.valueOf(axygestIdValue.toString());
			}
			else {
				JSONObject map = new JSONObject(axygestIdValue.toString());

				Iterator<String> it = map.keys();
				if (it.hasNext()) {
					bookingAxygestId = Long
							.valueOf(map.get(it.next()).toString());
				}
			}
		}

		String number = json.opt("number").toString();
		// The -1 default lets callers tell a missing value apart from a real 0.
		int waitingForDriver = json.optInt("waitingForDriver", -1);
		String streetType = json.optString("streetType");
		String street = json.optString("street");
		String city = json.optString("city");
		int zipcode = json.optInt("zipcode");
		String status = json.optString("status");
		String driverCode = json.optString("driverCode");
		String brandCar = json.optString("brandCar");
		String colorCar = json.optString("colorCar");
		String modelCar = json.optString("modelCar");
		String usrMessage = json.optString("usr_message");
		String poiPrecision = json.optString("poi_precision");
		String poiDesignation = json.optString("poi_designation");
		String driverArrivalTime = json.optString("driverArrivalTime");

		String specificIds = json.optString("specificIds");

		Double driverLatitude = json.optDouble("driverLat");
		Double driverLongitude = json.optDouble("driverLng");

		LatLng driverPosition;

		// A position of exactly 0,0 is treated as no driver position, so driverPosition is null in
		// that case.
		if (driverLatitude == 0 && driverLongitude == 0)
			driverPosition = null;
		else
			driverPosition = new LatLng(driverLatitude, driverLongitude);

		ArrayList<Long> specificIdList = null;
		// Spaces are stripped before splitting on commas, so "3, 5,7" gives [3, 5, 7]; any
		// non-numeric piece throws NumberFormatException.
		if (!Utilities.isNullString(specificIds)) {
			specificIdList = new ArrayList<Long>();
			String[] splitIds = specificIds.replaceAll(" ", "").split(",");
			for (String id_str : splitIds) {
				specificIdList.add(Long.valueOf(id_str.trim()));
			}
		}

		// A pending booking with a booking date is reported as a pre-booking
		if (BookingManager.getInstance().isBookingPending(status)) {
			if (bookingDatetime != null)
				status = "11";

		}
		String destination = json.optString("destination");

		String usr_firstName = json.optString("usr_firstname");
		String usr_lastName = json.optString("usr_lastname");
		String client_reference = json.optString("client_reference");

		String cardId = null;
		// org.json's optString turns JSON null into the string "null", so isNull is checked first
		// to keep cardId a real null.
		if (!json.isNull("cardId")) {
			cardId = json.optString("cardId");
		}

		result = new BookingResult(id, callDatetime, bookingDatetime,
				bookingConfirmedDatetime, userId, bookingAxygestId, number,
				waitingForDriver, streetType, street, city, zipcode, status,
				driverCode, brandCar, colorCar, modelCar, usrMessage,
				specificIdList, driverArrivalTime, poiPrecision,
				poiDesignation, driverPosition, destination, usr_firstName,
				usr_lastName, client_reference, cardId);

		// These four values are not constructor arguments and are set afterwards; optDouble yields
		// NaN for missing departure coordinates.
		result.setOnBoardTime(onBoardDatetime);
		result.setOnSiteTime(onSiteDatetime);
		result.setDepLatitude(json.optDouble("depLatitude"));
		result.setDepLongitude(json.optDouble("depLongitude"));

		return result;

	}

}
