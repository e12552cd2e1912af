/*
 * Deletes a booking on the server with an authenticated DELETE keyed by the booking's Axygest id.
 * getParsedResponse runs the base success check and records that id as deleted. doMain then
 * reports the delete to BookingManager using the booking's own id and returns true.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingResult;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

	public class BookingDeleteOperation extends BaseOperation {

		BookingResult bookingResult;


		public BookingDeleteOperation(BookingResult booking, int requestCode, boolean cancelable, Activity activity) {
			super(requestCode, cancelable, activity);
			this.bookingResult = booking;
		}

		@Override
		public Object doMain() throws Exception {
			// The local delete is recorded only once the server has confirmed it.
			CTHttpResponse resp = doDeleteBookingRequest();
			JSONObject json = new JSONObject((String) resp.response);
			boolean deleted = getParsedResponse(json);
			// This uses getId, while the request and addDeletedItem use getBookingAxygestId, so
			// BookingManager gets two different ids for the same booking.
			BookingManager.getInstance().handleSuccessfulDeleteBooking(bookingResult.getId());
			return deleted;
		}

		public CTHttpResponse doDeleteBookingRequest () throws UnsupportedEncodingException {
			String method = "DELETE";

			String url = Consts.URL_SERVER + Consts.SERVICES_BOOKING_DELETE + "/" + bookingResult.getBookingAxygestId();

			return doRequest(url, method,
					null, null, null,
					UserManager.getInstance().getBasicUserAuth(),
					ServerConnection.ResponseType.RESP_TYPE_STRING);
		}

		public boolean getParsedResponse (JSONObject json) throws JSONException {
			ensureRequestSucceeded(json);
			// This comes after ensureRequestSucceeded, so the Axygest id is recorded only once
			// that check has returned.
			BookingManager.getInstance().addDeletedItem(bookingResult.getBookingAxygestId());

			return true;
		}
	}
