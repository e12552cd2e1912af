/*
 * Builds a multipart booking request from a BookingRequest plus the customer's contact fields,
 * POSTs it to the booking service and turns the JSON reply into a BookingResult. doMain drives the
 * flow: doBookingRequest assembles and sends the form, then getBookingResult checks the reply for
 * a card pre-authorisation error before parsing its "booking" object, and only a fully parsed
 * result reaches BookingManager. Before sending, a user of the AKOS card kind who requested the
 * AKOS_CB_SPE specific must pass profile and card checks. Each failed check is thrown as a
 * CTHttpError with status 400, and no request is made.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.controller.managers.OptionsManager;
import com.selrolin.android.controller.managers.ProfileManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Card;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.POI;
import com.selrolin.android.model.Profile;
import com.selrolin.android.model.Specific;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

import org.apache.http.ParseException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingOperation extends BaseOperation {
	
	/**
	 * Contact fields copied from the constructor; each is added as a form part only when
	 * Utilities.isNullString returns false for it, so missing values are simply left out of the
	 * form.
	 */
	String clientReference, firstname, lastname, 
		mobile, email, country, title;
	/**
	 * The request being booked; doBookingRequest reads it and, in demo mode, also adds a specific
	 * to it, so the caller's object is changed as a side effect.
	 */
	BookingRequest booking;
	/**
	 * Kept for the demo-mode preference lookup and for the localized error strings thrown during
	 * the card checks; the same activity is also handed to the base class.
	 */
	Activity activity;

	public BookingOperation(String title, String firstname, String lastname, 
			String country, String mobile, String email,
			String clientReference, BookingRequest booking, int requestId, boolean interactive, Activity activity) {
		super(requestId, interactive, activity);
		this.activity = activity;
		this.booking = booking;
		this.title = title;
		this.firstname = firstname;
		this.lastname = lastname;		
		this.mobile = mobile;
		this.email = email;
		this.country = country;
		this.clientReference = clientReference;
	}


	@Override
	public Object doMain() throws Exception {
		// Any exception from sending, JSON parsing or the error checks propagates before
		// BookingManager is told, so handleSuccessfulBooking only ever receives a parsed result.
		CTHttpResponse response = doBookingRequest();
		JSONObject o = new JSONObject((String)(response.response));
		BookingResult result = getBookingResult(o);
		BookingManager.getInstance().handleSuccessfulBooking(result);
		return result;
	}

	private CTHttpResponse doBookingRequest() throws Exception {
		MultipartEntity formEntity = new MultipartEntity();
		// Parts are appended in the order written here; the whole address block is skipped when
		// the request has no pickup address.
		formEntity.addPart("booking_source", new StringBody("Android", ServerKeys.CHAR_SET_ENCODE));
		// ============ Start of address =========================//
		if (booking.getAddress() != null) {
			Address addr=booking.getAddress();
			// City, street and street type are upper-cased with the device's default locale; these
			// getters are dereferenced directly, so they must not return null.
			formEntity.addPart("address[city]",  new StringBody(addr.getCity().toUpperCase(Locale.getDefault()),ServerKeys.CHAR_SET_ENCODE));	
			formEntity.addPart("address[street]",  new StringBody(addr.getStreet().toUpperCase(Locale.getDefault()),ServerKeys.CHAR_SET_ENCODE));
			formEntity.addPart("address[streetType]",  new StringBody(addr.getTypeStreet().toUpperCase(Locale.getDefault()),ServerKeys.CHAR_SET_ENCODE));
			// String concatenation turns the zip code into text, e.g. 75001 becomes "75001"; the
			// street number is sent as an empty string when the address has none.
			formEntity.addPart("address[zipcode]",  new StringBody(""+addr.getZipcode(),ServerKeys.CHAR_SET_ENCODE));
			formEntity.addPart("address[number]",  new StringBody((addr.hasStreetNumber()?addr.getNumber():""),ServerKeys.CHAR_SET_ENCODE));
			formEntity.addPart("address[latitude]", new StringBody(Double.toString(addr.getLatitude()),ServerKeys.CHAR_SET_ENCODE));
			formEntity.addPart("address[longitude]", new StringBody(Double.toString(addr.getLongitude()),ServerKeys.CHAR_SET_ENCODE));
			// Only addresses flagged as Google addresses carry the isGOOGLE flag and the free-text
			// "depart" label.
			if(addr.isGoogleAddress()){			
				formEntity.addPart("address[isGOOGLE]", new StringBody(Boolean.toString(true)));
				formEntity.addPart("depart",  new StringBody(addr.getAddressLabel(),ServerKeys.CHAR_SET_ENCODE));
			}
			// The isPOI flag is sent in both branches, true or false; POI precision and
			// designation are added only when non-empty.
			if(addr instanceof POI){
				formEntity.addPart("address[isPOI]", new StringBody(Boolean.toString(true)));
				POI poi= (POI)addr;
				if (!(Utilities.isNullString(poi.getPrecision()))) {
					formEntity.addPart("address[poi_precision]",  new StringBody(poi.getPrecision(),ServerKeys.CHAR_SET_ENCODE));
				}			
				if (!(Utilities.isNullString(poi.getLabel()))) {
					formEntity.addPart("address[poi_designation]",  new StringBody(poi.getLabel(),ServerKeys.CHAR_SET_ENCODE));
				}
			}else{
				formEntity.addPart("address[isPOI]", new StringBody(Boolean.toString(false)));

			}
		}
		// Logged before the null check, so a missing date logs "Req-Date: null" and the
		// bookingDatetime part is then omitted.
		Logger.instance().v("Booking-Operation", "Req-Date: "+ booking.getRequestDate(), false);

		if (booking.getRequestDate() != null) {
			formEntity.addPart("bookingDatetime", new StringBody(CommonParser.BOOKING_SDF.format(booking.getRequestDate())));
		}
		try{
			// Demo mode is read from the private "MODE_DEMO" preferences; any exception here is
			// swallowed, and the booking continues without the demo specific.
			SharedPreferences prefMode = activity.getSharedPreferences("MODE_DEMO", Context.MODE_PRIVATE);
			if(prefMode.getBoolean("mode_demo", false)){				
				Specific specific= new Specific(60L,"Demo", "spe6");
				booking.addSpecific(specific);
			}
		}catch(Exception ex){}

		// Each specific becomes one part keyed by its category, e.g. the demo specific yields
		// "specifics[spe6]" = "60"; specifics without a category key are skipped, and two
		// specifics sharing a key each add their own part.
		if ((booking.getRequestSpecifics() != null) && (booking.getRequestSpecifics().size() > 0)) {
			for (Specific sp : booking.getRequestSpecifics()) {	
				if (!(Utilities.isNullString(sp.getCategoryKey()))) {
					formEntity.addPart("specifics["+sp.getCategoryKey()+"]", new StringBody(""+sp.getId()));
				}
			}			
		}		
		if (!(Utilities.isNullString(booking.getRequestDriverMsg()))) {
			formEntity.addPart("message",  new StringBody(booking.getRequestDriverMsg(),ServerKeys.CHAR_SET_ENCODE));
		}	
		if (!(Utilities.isNullString(title))) {
			formEntity.addPart("title",  new StringBody(title,ServerKeys.CHAR_SET_ENCODE));
		}
		if (!(Utilities.isNullString(firstname))) {
			formEntity.addPart("firstname",  new StringBody(firstname,ServerKeys.CHAR_SET_ENCODE));	
		}
		if (!(Utilities.isNullString(lastname))) {
			formEntity.addPart("lastname",  new StringBody(lastname,ServerKeys.CHAR_SET_ENCODE));
		}
		if (!(Utilities.isNullString(country))) {
			formEntity.addPart("country",  new StringBody(country,ServerKeys.CHAR_SET_ENCODE));
		}
		if (!(Utilities.isNullString(mobile))) {
			formEntity.addPart("mobile",  new StringBody(mobile,ServerKeys.CHAR_SET_ENCODE));
		}
		if (!(Utilities.isNullString(email))) {
			formEntity.addPart("email",  new StringBody(email,ServerKeys.CHAR_SET_ENCODE));
		}
		if (!(Utilities.isNullString(clientReference))) {
			formEntity.addPart("clientreference",  new StringBody(clientReference,ServerKeys.CHAR_SET_ENCODE));
		}
		// ----------------- add destination ----------------- //
		if(booking.getAddressDestination() != null) {
			// The destination label falls back to getLabelForLocationScreen when the address label
			// is null or empty; the coordinates are turned into text by concatenation.
			String destinationLabel = (booking.getAddressDestination().getAddressLabel() != null && !booking.getAddressDestination().getAddressLabel().isEmpty()) ? booking.getAddressDestination().getAddressLabel() : booking.getAddressDestination().getLabelForLocationScreen();
			formEntity.addPart("destination", new StringBody(destinationLabel,ServerKeys.CHAR_SET_ENCODE));
			formEntity.addPart("destinationLatitude", new StringBody(booking.getAddressDestination().getLatitude()+"",ServerKeys.CHAR_SET_ENCODE));
			formEntity.addPart("destinationLongitude", new StringBody(booking.getAddressDestination().getLongitude()+"",ServerKeys.CHAR_SET_ENCODE));
			if(booking.getAddressDestination() instanceof POI){
				// Only POI destinations send their address id, as destinationPoiId.
				formEntity.addPart("destinationPoiId", new StringBody( booking.getAddressDestination().getAddressId()+"",ServerKeys.CHAR_SET_ENCODE));
			}
		}
		// Subscriber users also send their service ID as "sCode".
		if (UserManager.getInstance().isUserSubscriber()) {
			formEntity.addPart("sCode", new StringBody(UserManager.getInstance().getUser().getServiceID(),ServerKeys.CHAR_SET_ENCODE));
		}

		// Card checks apply only to this user kind and only when the specific AKOS_CB_SPE was
		// requested. The break makes the checks and the single "card" part happen at most once,
		// even if that specific appears twice.
		if (UserManager.getInstance().isAkosCBUser() && booking.getRequestSpecifics() != null) {
			for (Specific sp : booking.getRequestSpecifics()) {
				if (sp.getId() == OptionsManager.AKOS_CB_SPE) {
					// update profile
					new AkosCBStatusOperation(0, false, null).doMain();
					// The profile is read only after the status operation above has returned; a
					// null or blocked profile ends the booking with the cards_list_blocked error.
					Profile profile = ProfileManager.getInstance().getProfile();
					if (profile != null && !profile.isBlocked()) {
						// send default card if any
						Card defaultCard = CardsManager.getInstance().getPreferredCard();
						if (defaultCard != null) {
							// check the profile status
							String status = profile.getStatus();
							// Having a card is not enough: a profile in either
							// mandatory-submission status is rejected before the expiry check.
							if ("MANDATORY_SUBMISSION_NEEDED".equals(status) || "MANDATORY_SUBMISSION_PENDING".equals(status)) {
								throw new CTHttpError(activity.getString(R.string.bookings_profile_incomplete), 400, null);
							}

							// check if the card is expiring
							Date queried = booking.getRequestDate();
							// Expiry is judged against the requested booking date, or against the
							// current time when no date was given.
							if (CardsManager.checkExpired(defaultCard, queried == null ? new Date() : queried)) {
								throw new CTHttpError(activity.getString(R.string.bookings_card_expired), 400, null);
							}

							// add the user card in the request
							formEntity.addPart("card", new StringBody(String.valueOf(defaultCard.getId()), ServerKeys.CHAR_SET_ENCODE));
						} else {
							// show an error asking to add a card
							throw new CTHttpError(activity.getString(R.string.bookings_cards_list_empty), 400, null);
						}
					} else {
						throw new CTHttpError(activity.getString(R.string.cards_list_blocked), 400, null);
					}
					break;
				}
			}
		}
		try {
			// The form is written to a buffer only so its body can be logged; parse or I/O
			// failures here are printed, and the request is still sent.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int)formEntity.getContentLength());
			formEntity.writeTo(out);
			
			String requestBody = new String(out.toByteArray());
			Logger.instance().v("Booking-Body", requestBody, false);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Sent as POST with the user's basic auth and a string response type, which doMain relies
		// on when it casts response.response to String.
		return doRequest(	Consts.URL_SERVER + Consts.SERVICES_BOOKING,
				"POST", null, null,  formEntity, UserManager.getInstance().getBasicUserAuth(),
				ServerConnection.ResponseType.RESP_TYPE_STRING);
	}
		

	private BookingResult getBookingResult(JSONObject o) throws JSONException, java.text.ParseException {
		// Runs before ensureRequestSucceeded so that a 400.8 reply produces the card-specific
		// message rather than whatever the generic check reports.
		checkBookingError(o);
		ensureRequestSucceeded(o);
		JSONObject bookingObj = o.getJSONObject("booking");
		return CommonParser.getBookingResult(bookingObj);
	}
	
	/**
	 * Only a statusCode equal to 400.8 is handled: the label "error.card.inactive" gets the
	 * inactive-card message and any other label gets the generic card-failure message, with the
	 * numeric code kept in the thrown CTHttpError. A null object or any other code returns without
	 * throwing.
	 */
	private void checkBookingError(JSONObject o) {
		if (o == null) {
			return;
		}
		String statusCode = o.optString("statusCode");
		String label = o.optString("errorLabel");
		if (!Utilities.isNullString(statusCode) && (Double.valueOf(statusCode)) == 400.8) {
			if ("error.card.inactive".equals(label)) {
				throw new CTHttpError("Echec de la pr\u00e9autorisation effectu\u00e9e sur votre carte bancaire\n\nVotre carte bancaire a \u00e9t\u00e9 d\u00e9sactiv\u00e9e. Veuillez s\u00e9lectionner un autre moyen de paiement, svp.",
						Double.valueOf(statusCode), null);
			} else {
				throw new CTHttpError("Echec de la pr\u00e9autorisation effectu\u00e9e sur votre carte bancaire\n\nVeuillez s\u00e9lectionner une autre carte bancaire ou un autre moyen de paiement",
						Double.valueOf(statusCode), null);
			}
		}
	}
}
