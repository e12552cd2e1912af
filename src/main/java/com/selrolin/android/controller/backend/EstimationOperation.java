/*
 * Posts an address as multipart form fields to the estimation service and returns the integer
 * "waittime" from the reply. doMain sends the request, parses the body as JSON, then checks
 * success before reading the value.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.model.Address;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class EstimationOperation extends BaseOperation {

	Address address;
	
	public EstimationOperation(Address address, int id, boolean showLoading, Activity parent) {
		super(id, showLoading, parent);
		this.address = address;
	}

	@Override
	public Object doMain() throws Exception {
		CTHttpResponse response = doEstimationRequest();
		
		JSONObject result = new JSONObject((String) response.response);
		
		return getWaitingTime(result);
	}
	
	private CTHttpResponse doEstimationRequest() throws UnsupportedEncodingException {
		MultipartEntity entity = new MultipartEntity();
		
		// With a null address, an empty multipart body is still posted. Text fields use
		// ServerKeys.CHAR_SET_ENCODE, while number and zipcode are sent as concatenated strings
		// with StringBody's default charset, e.g. zipcode 12345 becomes "12345".
		if (address != null) {
			entity.addPart("number", new StringBody(""+address.getNumber()));
			entity.addPart("city", new StringBody(address.getCity(), ServerKeys.CHAR_SET_ENCODE));
			entity.addPart("street", new StringBody(address.getStreet(), ServerKeys.CHAR_SET_ENCODE));
			entity.addPart("streetType", new StringBody(address.getTypeStreet(), ServerKeys.CHAR_SET_ENCODE));
			entity.addPart("zipcode", new StringBody(""+address.getZipcode()));
		}
		
		return doRequest(
				Consts.URL_SERVER + Consts.SERVICES_ESTIMATION_TIME, 
				"POST", 
				null,
				null, 
				entity, 
				null,
				ServerConnection.ResponseType.RESP_TYPE_STRING);
	}
	
	/**
	 * "waittime" is required: getInt throws JSONException when it is missing or not numeric.
	 */
	public int getWaitingTime(JSONObject obj) throws JSONException, ParseException {
		ensureRequestSucceeded(obj);
		return obj.getInt("waittime");
	}

}
