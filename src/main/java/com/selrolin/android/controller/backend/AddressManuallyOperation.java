/*
 * Looks up address suggestions for a typed address string. doMain sends an unauthenticated GET
 * with the encoded text as the last path segment and parses the string body as JSON.
 * getParsedAddresses then runs the base success check and hands the "suggestions" array to
 * CommonParser.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.model.Address;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

	public class AddressManuallyOperation extends BaseOperation {

		String address;

		public AddressManuallyOperation (String address, int requestCode, boolean cancelable, Activity activity) {
			super(requestCode, cancelable, activity);
			this.address = address;
		}

		@Override
		public Object doMain() throws Exception {
			CTHttpResponse resp = doAddressManuallyRequest();
			JSONObject json = new JSONObject((String) resp.response);

			return getParsedAddresses(json);
		}

		public CTHttpResponse doAddressManuallyRequest() throws UnsupportedEncodingException {
			String method = "GET";

			// URLEncoder does form encoding and turns spaces into '+', which a path segment would
			// not read as a space. So "10 rue X" becomes "10+rue+X" and then "10%20rue%20X".
			String url = Consts.URL_SERVER + Consts.SERVICES_ADDRESS_MANUALLY + "/" + URLEncoder.encode(address, "UTF-8").replaceAll("\\+", "%20");


			// The four nulls leave out the optional request arguments, including authentication,
			// which the user-bound operations pass as their last one.
			return doRequest(url, method,
					null, null, null, null,
					ServerConnection.ResponseType.RESP_TYPE_STRING);
		}

		public ArrayList<Address> getParsedAddresses(JSONObject json) throws JSONException {
			ensureRequestSucceeded(json);

			ArrayList<Address> addresses = null;

			// If json is null the method returns null instead of an empty list. optJSONArray gives
			// null when "suggestions" is missing or is not an array.
			if (json != null) {
				addresses = CommonParser.getAddressesListParsed(json.optJSONArray("suggestions"));
			}

			return addresses;
		}
	}
