/*
 * Holds the JSON field names, multipart form part names and fixed values that the backend
 * operations use when they build requests and read responses. Requests are built by putting these
 * strings as part names into MultipartEntity bodies. Responses are read by passing them to
 * JSONObject getters. Several constants share one string value, so a key may be reached through
 * more than one name. The class has no state or behaviour beyond these constants and the charset
 * used for non-ASCII text parts.
 */
package com.selrolin.android.controller.backend;

import java.nio.charset.Charset;

public class ServerKeys {
    /**
     * Charset passed to StringBody for text that may hold accented or non-Latin characters, such
     * as names and profile address fields. StringBody parts built without it use the library's
     * default charset instead.
     */
    public static final Charset CHAR_SET_ENCODE = Charset.forName("UTF-8");
    public static final String VERSION = "versionNumber";
    public static final String IS_AKOSCB_USER = "isAkosCBUser";
    public static final String AKOSCB_ENABLED = "akosCBEnabled";
    /**
     * Carries the same "userId" string as USER_ID further down, so either constant produces the
     * same key on the wire.
     */
    public static final String USERID = "userId";
    /**
     * SigninOperation sends the entered password under this part name, next to EMAIL, in the
     * credential POST.
     */
    public static final String PASSWORD = "password";

    /*---------------  Profile ---------------- */
    public static final String PROFILE = "profile";
    /**
     * The PROFILE_* keys are the multipart part names UpdateProfileOperation uses when it posts
     * the address, nationality and birth date. Each text part is encoded with CHAR_SET_ENCODE.
     */
    public static final String PROFILE_NATIONALITY = "nationality";
    public static final String PROFILE_ADDRESS_LINE_1 = "addressLine1";
    public static final String PROFILE_ADDRESS_LINE_2 = "addressLine2";
    public static final String PROFILE_ZIP = "zip";
    public static final String PROFILE_CITY = "city";
    public static final String PROFILE_COUNTRY = "country";
    /**
     * UpdateProfileOperation sends the birth date under this key as a yyyy-MM-dd string.
     * CARD_LIST_BIRTH_DATE carries the same "birthDate" text.
     */
    public static final String PROFILE_BIRTH_DATE = "birthDate";
    public static final String PROFILE_BLOCKED = "blocked";
    public static final String PROFILE_PENDING_DOCUMENTS = "hasPendingDocuments";
    /**
     * The passport and both identity card sides are sent as binary ByteArrayBody parts under these
     * keys, and only when an image is present.
     */
    public static final String PROFILE_PASSPORT = "passport";
    public static final String PROFILE_IDENTITY_CARD_RECTO = "cniRecto";
    public static final String PROFILE_IDENTITY_CARD_VERSO = "cniVerso";
    public static final String PROFILE_DOCUMENTS = "documents";
    public static final String PROFILE_STATUS = "status";

    /* ---------------- Signin/signup ------------ */
    public static final String MR_TITLE = "MR";
    /**
     * SignupOperation sends MR_TITLE when the male flag is true and MME_TITLE otherwise, under the
     * TITLE key.
     */
    public static final String MME_TITLE = "MME";
    /**
     * The usr_-prefixed keys form a separate naming family from the unprefixed TITLE, EMAIL and
     * FIRSTNAME keys. The two families are not interchangeable on the wire.
     */
    public static final String USR_TITLE = "usr_title";
    public static final String USR_OPTIN = "usr_optin";
    public static final String USR_FIRSTNAME = "usr_firstname";
    public static final String USR_LASTNAME = "usr_lastname";
    public static final String USR_EMAIL = "usr_email";
    public static final String USR_MOBILE = "usr_mobile";
    public static final String USR_COUNTRY = "usr_country";

    /*---------------  Users ------------------ */
    public static final String NAME = "name";
    /**
     * Part name that carries MR_TITLE or MME_TITLE in the signup request.
     */
    public static final String TITLE = "title";
    public static final String MOBILE = "mobile";
    /**
     * Used as the login identifier in the sign-in POST and as a plain field in the signup POST.
     */
    public static final String EMAIL = "email";
    public static final String COUNTRY_DEFAULT = "defaultCountry";
    public static final String COUNTRYARRAY = "countries";
    public static final String USR_ID = "usr_id";
    public static final String USR_TYPE = "usr_type";
    public static final String USR_NAME = "usr_name";
    public static final String USR_COMPANY_ID = "usr_companyId";
    public static final String USR_MESSAGE = "usr_message";
    /**
     * FIRSTNAME and LASTNAME are the signup part names for the first name and family name, and
     * both are encoded as UTF-8.
     */
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    /**
     * Read with getInt from the signup response to obtain the new account id, and from the profile
     * update response to compare against the current user's id. CARD_LIST_ID has the same "id"
     * value.
     */
    public static final String ID = "id";
    public static final String USER_ID = "userId";

    /* ---------------- Zones ------------------ */
    public static final String SPE = "spe";
    public static final String TYPE = "type";
    public static final String NUMBER = "number";
    public static final String MIN_DELAY = "minDelay";
    public static final String MAX_DELAY = "maxDelay";
    public static final String DRIVER_ARRIVAL_TIME = "driverArrivalTime";
    /**
     * Second choice when UpdateProfileOperation extracts an error message: it is consulted only
     * when LABEL is absent from the error body.
     */
    public static final String ERROR_LABEL = "errorLabel";

    /* --------------- Addresses --------------- */
    public static final String MESSAGE = "message";
    public static final String POIS = "pois";
    /**
     * Shares the "city" value with PROFILE_CITY, and COUNTRY below shares "country" with
     * PROFILE_COUNTRY, COUNTRY_NAME, MOBILE_PREFIX and CARD_LIST_COUNTRY.
     */
    public static final String CITY = "city";
    public static final String COUNTRY = "country";
    public static final String ZIPCODE = "zipcode";
    public static final String TEXT = "text";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String SUGGESTIONS = "suggestions";
    public static final String STREET = "street";
    public static final String STREETNUMBER = "streetNumber";
    /**
     * Same string as COUNTRY, so both constants name the same field.
     */
    public static final String COUNTRY_NAME = "country";
    public static final String COUNTRY_CODE = "code";
    public static final String POI_PRECISION = "poi_precision";
    public static final String POI_DESIGNATION = "poi_designation";
    public static final String PRECISION = "precision";
    public static final String DESTINATION_LATITUDE = "destinationLatitude";
    public static final String DESTINATION_LONGITUDE = "destinationLongitude";
    public static final String STREETTYPE = "streetType";
    public static final String TYPE_STREET = "typeStreet";
    public static final String WAITING_FOR_DRIVER = "waitingForDriver";

    /* ---------------- Timetable ------------------- */
    public static final String STATUS = "status";
    public static final String STATUS_CODE = "statusCode";
    public static final String STATUS_MESSAGE = "statusMessage";
    public static final String RESTRICTION_HOURS = "restrictionHours";
    public static final String SERVICE_CODE = "service_code";
    public static final String SUBSCRIBER_CODE = "subscriber_code";
    public static final String LIST = "list";
    public static final String LIST_TIMETABLE = "listTimetable";
    public static final String VALUES = "values";
    public static final String DESCRIPTION = "description";
    /**
     * First key UpdateProfileOperation looks for in an error body. If present, its text becomes
     * the message of the rethrown CTHttpError.
     */
    public static final String LABEL = "label";
    public static final String START = "start";
    public static final String END = "end";
    public static final String S_CODE = "sCode";
    public static final String ALLOWED_DAYS = "allowedDays";

    /* -------------- Mobile info ------------------ */
    public static final String MOBILE_TOKEN = "mobileToken";
    public static final String MOBILE_TYPE = "mobileType";

    /* ------------- Calls ------------------------- */
    public static final String BOOKING = "booking";
    public static final String BOOKING_ON_SITE_DATE_TIME = "onSiteDatetime";
    public static final String BOOKING_PAB = "onBoardDatetime";
    public static final String BOOKINGS = "bookings";
    public static final String BOOKING_SOURCE = "booking_source";
    public static final String BOOKING_CONFIRMED_DATETIME = "bookingConfirmedDatetime";
    public static final String CALL_DATETIME = "callDatetime";

    /* ------------- Misc. ------------------------ */
    public static final String CONFIG = "config";
    /**
     * Each bracketed name puts an address sub-field under the address prefix. For example,
     * address[zipcode] pairs the prefix with the same sub-field name as the standalone ZIPCODE
     * key.
     */
    public static final String ADDRESS_LATITUDE = "address[latitude]";
    public static final String ADDRESS_CITY = "address[city]";
    public static final String ADDRESS_STREET = "address[street]";
    public static final String ADDRESS_ZIP_CODE = "address[zipcode]";
    public static final String ADDRESS_NUMBER = "address[number]";
    public static final String ADDRESS_STREET_TYPE = "address[streetType]";
    public static final String ADDRESS_LONGITUDE = "address[longitude]";
    public static final String ADDRESS_POI_DESIGNATION = "address[poi_designation]";
    public static final String ADDRESS_POI_PRECISION = "address[poi_precision]";
    public static final String ADDRESS_ISPOI = "address[isPOI]";
    public static final String ADDRESS_ISGOOGLE = "address[isGOOGLE]";
    public static final String CLIENT_REFERENCE = "clientreference";
    public static final String DEFAULT_PAYMENT_OPTION = "defaultPaymentOption";
    public static final String BOOKING_AXYGEST_ID = "bookingAxygestId";
    public static final String BOOKING_DATETIME = "bookingDatetime";
    public static final String WAITTIME = "waittime";
    public static final String DESTINATION = "destination";
    public static final String CATEGORY = "category";
    public static final String CATEGORY_ID = "categoryId";
    public static final String MODEL_CAR = "modelCar";
    public static final String COLOR_CAR = "colorCar";
    public static final String BRAND_CAR = "brandCar";
    public static final String DRIVER_CODE = "driverCode";
    public static final String ITEMS = "items";
    public static final String LIST_PREFERENCE_ADDRESS = "listPreferenceAddress";
    public static final String TIMETABLES = "timetables";

    public static final String SPECIFICS = "specifics";
    public static final String SPECIFIC_IDS = "specificIds";
    public static final String OPTIN = "optin";
    /**
     * SignupOperation sends the mobile dialing prefix under this constant, so on the wire it
     * appears as the "country" part. TELEPHONE_PREFIX, by contrast, holds "mobilePrefix".
     */
    public static final String MOBILE_PREFIX = "country";
    public static final String REFUSED_REASON = "refusedReason";
    public static final String REFUSED_MESSAGE = "refusedMessage";

    public static final String SUBSCRIBER = "subscriber";
    public static final String SUBSCRIBER_ADDRESS = "subscriberAddress";
    public static final String PREFERENCE_ADDRESSES = "preferenceAddresses";
    
    // User/Profile 
    public static final String PROFILE_ID = "profileId";
    
    // Validation
    public static final String SMS_CODE = "smsCode";
    
    // Payment
    public static final String DEFERRED_PAYMENT = "deferredPayment";
    public static final String DEFERRED_OPTION = "deferredOption";
    public static final String CARD_REGISTRATION_URL = "cardRegistrationUrl";
    /**
     * Has the same "registrationData" value as CARD_CONFIRM_REGISTRATION_DATA.
     */
    public static final String CARD_REGISTRATION_DATA = "registrationData";
    public static final String CARD = "card";
    /**
     * Its value is "mobilePrefix", unlike MOBILE_PREFIX, whose value is "country".
     */
    public static final String TELEPHONE_PREFIX = "mobilePrefix";

    // Pre authorization card
    public static final String CARD_TOKEN_DATA = "data";
    /**
     * Field names for the card number, expiration date, CVV and access key reference sent together
     * under the CARD_TOKEN_DATA ("data") name.
     */
    public static final String CARD_TOKEN_CARD_NUMBER = "cardNumber";
    public static final String CARD_TOKEN_EXPIRATION_DATE = "cardExpirationDate";
    public static final String CARD_TOKEN_CVV = "cardCvx";
    public static final String CARD_TOKEN_ACCESS_KEY_REF = "accessKeyRef";

    // Payment Card Confirm
    public static final String URL_REDIRECT = "urlRedirect";
    public static final String CARD_REGISTRATION_ACCESS_KEY = "accessKey";

    public static final String CARD_CONFIRM_REDIRECT_URL = "redirectUrl";
    public static final String CARD_CONFIRM_REGISTRATION_DATA = "registrationData";
    public static final String CARD_CONFIRM_3DS_CONFIRMATION_URL = "card3DSConfirmationUrl";

    // Card list
    public static final String CARD_LIST_CARDS = "cards";
    public static final String CARD_LIST_RENEW_CARD_ID = "previousCard";
    public static final String CARD_LIST_PREFERRED = "preferredCard";
    public static final String CARD_LIST_ALIAS = "alias";
    /**
     * CARD_LIST_BIRTH_DATE, CARD_LIST_NATIONALITY and CARD_LIST_COUNTRY reuse the same strings as
     * the matching profile keys.
     */
    public static final String CARD_LIST_BIRTH_DATE = "birthDate";
    public static final String CARD_LIST_NATIONALITY = "nationality";
    public static final String CARD_LIST_COUNTRY = "country";
    public static final String CARD_LIST_LAST_DIGITS = "lastDigits";
    public static final String CARD_LIST_EXPIRATION_DATE = "expirationDate";
    public static final String CARD_LIST_STATE = "state";
    public static final String CARD_LIST_CAN_BE_DELETED = "canBeDeleted";
    /**
     * CARD_LIST_TYPE and CARD_LIST_ID repeat the values of TYPE and ID.
     */
    public static final String CARD_LIST_TYPE = "type";
    public static final String CARD_LIST_ID = "id";
    public static final String ADDRESS_DEPART="depart";

    public static final String TOKEN_PASSWORD = "tokenPassword";
}
