/*
 * Fetches the available countries with an unauthenticated GET and turns the reply into a
 * CountryList holding each country's name, code and mobile prefix, plus the server's default
 * country. doMain sends the request and then parses the reply, and parsing first checks the
 * server's success status.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.model.Consts;
import com.selrolin.android.model.Country;
import com.selrolin.android.model.CountryList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryOperation extends BaseOperation {

	public CountryOperation(int id, boolean showLoading, Activity parent) {
		super(id, showLoading, parent);
	}

	@Override
	public Object doMain() throws Exception {
		// The response body is cast to String because the request asks for RESP_TYPE_STRING.
		CTHttpResponse response = doCountryRequest();
		
		JSONObject countryJSONObject = new JSONObject((String) response.response);
		return parseCountries(countryJSONObject);
	}
	
	public CTHttpResponse doCountryRequest() throws UnsupportedEncodingException {
		return doRequest(
				Consts.URL_SERVER + Consts.SERVICES_AVAILABLE_COUNTRIES, 
				"GET", 
				null, 
				null, 
				null, 
				null,
				ServerConnection.ResponseType.RESP_TYPE_STRING);
	}
	
	public CountryList parseCountries(
			JSONObject countryJSONObject) throws JSONException {
		// Runs before any field is read, so a failed reply never reaches the list parsing.
		ensureRequestSucceeded(countryJSONObject);
		
		ArrayList<Country> countries = null;
		// "countries" and "defaultCountry" are both required and throw JSONException when missing;
		// because the default is read before the loop, a missing default fails even with a valid
		// list. Missing fields inside an entry become empty strings.
		JSONArray listArray = countryJSONObject.getJSONArray("countries");
		String defaultCountry = parseDefaultCountry(countryJSONObject);
		if (listArray != null) {
			countries = new ArrayList<Country>();
			for (int i = 0; i < listArray.length(); i++) {
				JSONObject listObject = listArray.getJSONObject(i);
				if (listObject != null || listObject != JSONObject.NULL){
					String countryName = listObject.optString("country");
					String countryCode = listObject.optString("code");
					String countryPrefix = listObject.optString("mobilePrefix");
					
					Country country = new Country(countryPrefix, countryName, countryCode);
					countries.add(country);
				}
			}
			return new CountryList(countries, defaultCountry);
		}
		return null;
	}
	
	private String parseDefaultCountry(JSONObject obj) throws JSONException {
		return obj.getString("defaultCountry");
	}
	
}
