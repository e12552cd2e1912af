/*
 * Gathers the app's fixed settings: feature switches, the server base address, web service paths,
 * map bounds, polling and progress-bar timings, and SharedPreferences names and keys. Apart from
 * URL_SERVER, which reads a system property at class initialisation, every value is a compile-time
 * constant. Java copies such constants into the classes that read them when those classes are
 * compiled. Changing a flag or path here therefore only takes effect once the code using it is
 * rebuilt too.
 */
package com.selrolin.android.model;

import com.selrolin.android.GlobalConsts;

public class Consts extends GlobalConsts {
	public static final boolean CAN_USE_AKOSCB = false;
	public static final boolean IS_PRODUCTION = true;
	public static final boolean IS_DEBUGGABLE = true;
	public static final boolean IS_USING_COUNTRYCODE = true;
	public static final boolean IS_USING_ESTIMATION = false;
	public static final boolean IS_USING_TRACK_DRIVER = true;
	public static final boolean IS_USING_FLEET_LOCATION = true;
	public static final DestinationRequired DESTINATION = DestinationRequired.ENABLED;

	/**
	 * Read from the setting "taxi.server.url" (a system property) when the class is initialised, so
	 * it is not a compile-time constant. Its default, URL_PRODUCTION, is declared further down but
	 * is one, so it is already set here.
	 */
	public static final String URL_SERVER = System.getProperty("taxi.server.url", Consts.URL_PRODUCTION);
	public static final String URL_TERMS_CONDITIONS = "https://reservation.taxi-booking.example/uploads/Conditions_generales.pdf";
	public static final String URL_MANGO_TERMS_CONDITIONS = "";

	public static final String CONTACT_US_MOBILE_NUMBER = "+41210000000";

	public static final String SENDER_ID = "YOUR_SENDER_ID";

	/****** MAP CONSTS ******/
	
	public static final double MAP_LATITUDE_CURRENT = 46.521485;
	public static final double MAP_LONGITUDE_CURRENT = 6.629218;
	// Précise le carré dans lequel est acceptée la place active de prise en charge.
	public static final double PLACE_CORNER_LEFT_LATITUDE = 46.494921;
	public static final double PLACE_CORNER_LEFT_LONGITUDE = 6.538328;
	/**
	 * Each RIGHT value is larger than its LEFT counterpart on both axes, so the LEFT pair gives
	 * the minimum and the RIGHT pair the maximum latitude and longitude of the box.
	 */
	public static final double PLACE_CORNER_RIGHT_LATITUDE = 46.577617;
	public static final double PLACE_CORNER_RIGHT_LONGITUDE = 6.707379;
	
	private static final String URL_STAGING = "https://reservation.taxi-booking.example";
	private static final String URL_PRODUCTION = "https://reservation.taxi-booking.example";
	
	public static final String SERVICES_SIGNIN = "/ws/subscribers/login";
	public static final String SERVICES_SIGNUP = "/ws/subscribers";
	public static final String SERVICES_FORGET_PASSWORD = "/ws/subscribers/reinitpassword";
	public static final String SERVICES_SMS_CONFIRMATION = "/ws/subscribers/checksmscode";
	public static final String SERVICES_SMS_RESEND = "/ws/subscribers/sendsmscode";
	/**
	 * SERVICES_BOOKING, SERVICES_BOOKINGS_LIST, SERVICES_BOOKING_DETAILS and
	 * SERVICES_BOOKING_DELETE hold the same path but are separate constants, so editing one leaves
	 * the other three unchanged.
	 */
	public static final String SERVICES_BOOKING = "/ws/bookings";
	public static final String SERVICES_BOOKINGS_LIST = "/ws/bookings";
	public static final String SERVICES_BOOKING_DETAILS = "/ws/bookings";
	public static final String SERVICES_BOOKING_DELETE = "/ws/bookings";
	public static final String SERVICES_SUBSCRIBER = "/ws/subscribers";
	public static final String SERVICES_AVAILABLE_COUNTRIES = "/ws/misc/countries";
	public static final String SERVICES_ADDRESS_MANUALLY = "/ws/misc/address";
	public static final String SERVICES_NOTIFICATION_TOKEN = "/ws/subscribers/setMobileId";
	public static final String SERVICES_MENTIONS_LEGALES = "/ws/legalNotices";
	public static final String SERVICES_DATE_DELAY = "/ws/misc/minMaxDelay";
	public static final String SERVICES_AKOSCB_CONFIG = "/ws/akoscbmisc/config";
	public static final String SERVICES_AKOSCB_USER = "/ws/akoscbuser";
	/**
	 * SERVICES_CARDS, SERVICES_SET_PREFERRED_CARD and SERVICES_DELETE_CARD also share one path,
	 * while SERVICES_CARD differs only by the missing s; keep them apart when editing.
	 */
	public static final String SERVICES_CARDS = "/ws/cards";
	/**
	 * SERVICES_CARD_CONFIRMED and SERVICES_CARD_RENEW, unlike the other paths, do not start with
	 * /ws.
	 */
	public static final String SERVICES_CARD_CONFIRMED = "/cardConfirmed";
	public static final String SERVICES_ESTIMATION_TIME = "/ws/bookings/waittime";
	public static final String SERVICES_POIS = "/ws/misc/pois";
	public static final String SERVICES_OPTIONS = "/ws/misc/formspecifics";
	public static final String SERVICES_SET_PREFERRED_CARD = "/ws/cards";
	public static final String SERVICES_DELETE_CARD = "/ws/cards";
	public static final String SERVICES_CARD = "/ws/card";
	public static final String SERVICES_CARD_RENEW = "/renew-card";
	public static final String SERVICES_FLEET_LOCATION = "/ws/misc/locations";
	
	public static final String KEY_MODE_DE_PAIEMENT = "Spe1";
	public static final String KEY_TYPE_DE_VEHICULE = "Spe2";
	public static final String KEY_NOMBRE_DE_PASSAGER = "Spe3";
	
	public static final int OPTIONS_SELECTION_MAX = 4;
	
	public static final int BOOKING_NOT_STRICTLY_MINUTES = 5;
	
	public static final int MIN_EXTRA_TIME_OPERATION = 5;
	
	public static final int MAINTENANT_MAX_DELAY = 30;
	
	// step of the progress bar, which travels between 0 and 100%
	public static final int PROGRESS_BAR_INTERVAL = 2;
	
	//total number of request send by polling
	public static final int PROGRESS_BAR_TOTAL_REQUEST = 48;
	
	// the interval measured in seconds between polling request
	public static final int PROGRESS_BAR_HITS_INTERVAL = 10;
	
	/**
	 * Total polling span in seconds: 48 requests spaced 10 seconds apart give 480 seconds, and the
	 * total follows either factor when it changes.
	 */
	public static final int PROGRESS_BAR_TOTAL_WAIT_TIME = PROGRESS_BAR_TOTAL_REQUEST * PROGRESS_BAR_HITS_INTERVAL;
	
	public static final int PROGRESS_BAR_ANIM_DURATION = 500;
	
	// minimal keyboard height to show/hide keyboard
	public static final int MIN_KEYBOARD_HEIGHT = 200;

	// token will expire after X hours
	public static final int USER_TOKEN_EXPIRE_TIME = 24;

	/* *************************************************************************** */
	/* ****************************** SharedPreferences ************************** */
	/* *************************************************************************** */
	
	/* Name of the file */
	public static final String PREF_FILE_NAME 	= "prefFileName";
	/**
	 * Names of SharedPreferences files; renaming one makes data saved under the old name
	 * unreachable, since nothing here copies it across.
	 */
	public static final String PREF_USER_FILE 	= "prefUserFile";

	/* Keys of the file's values */
	public static final String PREF_USER_KEY 	= "prefUserKey";
	/**
	 * Keys inside those files; as with the file names, a changed key no longer finds values stored
	 * under the previous one.
	 */
	public static final String PREF_NOTIFICATION_TOKEN_IS_SENT_KEY = "prefNotifTokenIsSentKey";

	// last logged in user key
	public static final String PREF_LAST_LOGGED_EMAIL = "lastLoggedinEmailKey";
	public static final String PREF_LAST_LOGGED_TYPE = "lastLoggedinTypeKey";

	// user registration time
	public static final String PREF_REG_USER_TIME_KEY = "regUserTimeKey";
}
