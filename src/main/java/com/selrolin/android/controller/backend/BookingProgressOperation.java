/*
 * Fetches one booking's current details from the server by its id and parses the reply into a
 * BookingResult; doMain sends the GET through doProgressBookingRequest and hands the JSON text to
 * getParsedBookingResult.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;
import android.util.Log;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingProgressOperation extends BaseOperation {

	String id;

	public BookingProgressOperation(String id, int requestId, boolean interactive, Activity callingActivity) {
		super(requestId, interactive, callingActivity);
		this.id = id;
	}

	@Override
	public Object doMain() throws Exception {
		Log.d("BookingProgressOpe", "doing bookingprogress main for booking: " + id);

		CTHttpResponse response = doProgressBookingRequest();
		return getParsedBookingResult(new JSONObject((String)response.response));
	}

	public CTHttpResponse doProgressBookingRequest() throws UnsupportedEncodingException {		
		// The id is appended as a path segment, so id "42" requests SERVICES_BOOKING_DETAILS +
		// "/42".
		return doRequest(	Consts.URL_SERVER + Consts.SERVICES_BOOKING_DETAILS + "/" + id,
				"GET", null, null, null, UserManager.getInstance().getBasicUserAuth(),
				ServerConnection.ResponseType.RESP_TYPE_STRING);
	}

	public BookingResult getParsedBookingResult(JSONObject o) throws JSONException, ParseException {
		// Unlike BookingOperation, there is no card-error check and no manager update here; the
		// parsed result is only returned to the caller.
		ensureRequestSucceeded(o);
		JSONObject bookingObj = o.getJSONObject("booking");
		return CommonParser.getBookingResult(bookingObj);
	}

}
