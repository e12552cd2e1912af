/*
 * Fetches the user's bookings with a GET, parses every entry of the reply's "bookings" object into
 * a BookingResult, and passes the list to BookingManager before returning it. doMain calls
 * doBookingsRequest and then getBookingResults, so the manager is updated only when the whole
 * reply parsed.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingsListOperation extends BaseOperation {

	public BookingsListOperation(int requestId, boolean interactive, Activity callingActivity) {
		super(requestId, interactive, callingActivity);
	}

	@Override
	public Object doMain() throws Exception {
		CTHttpResponse response = doBookingsRequest();
		ArrayList<BookingResult> results = getBookingResults(new JSONObject((String)response.response));
		BookingManager.getInstance().handleSuccessfulBookingsList(results);
		return results;
	}

	public CTHttpResponse doBookingsRequest() throws UnsupportedEncodingException {
		return doRequest(	Consts.URL_SERVER + Consts.SERVICES_BOOKINGS_LIST , 
				"GET", null, null, null, UserManager.getInstance().getBasicUserAuth(),
				ServerConnection.ResponseType.RESP_TYPE_STRING);
	}

	public ArrayList<BookingResult> getBookingResults(JSONObject o) throws JSONException, ParseException {
		ensureRequestSucceeded(o);
		// optJSONObject returns null for a missing or non-object "bookings" value; that gives an
		// empty list, which is still handed to the manager.
		JSONObject bookingsObj = o.optJSONObject("bookings");
		ArrayList<BookingResult> results = new ArrayList<BookingResult>();
		if (bookingsObj != null) {
			// The keys are used only to reach each booking and are not kept; each value must
			// itself be a JSON object, or getJSONObject throws and the whole list is lost.
			Iterator<String> keysCursor = bookingsObj.keys();
			JSONObject oTemp;
			while(keysCursor.hasNext()) {
				oTemp = bookingsObj.getJSONObject(keysCursor.next());
				results.add(CommonParser.getBookingResult(oTemp));
			}
		}
		return results;
	}
}
