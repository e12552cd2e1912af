/*
 * Registers a new account by posting the title, opt-in flag, names, mobile number, email and
 * dialing prefix as multipart form parts. The JSON reply is checked for success, and doMain
 * returns the id the server assigned. No authentication is sent, and no local user state is
 * changed here.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import java.io.UnsupportedEncodingException;

import com.selrolin.android.model.Consts;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupOperation extends BaseOperation {

    /**
     * Flags chosen at construction: isMale picks the title value and isReceivingOffers picks the
     * opt-in value.
     */
    boolean isMale, isReceivingOffers;
	String email,firstName, name, mobileNumber, mobilePrefix;

    public SignupOperation(boolean male, boolean receivingOffers, String firstName, String name, String email, String mobileNumber, String mobilePrefix, int postTag, boolean showProgress, Activity activity) {
		super(postTag, showProgress, activity);
		isMale = male;
        isReceivingOffers = receivingOffers;
        this.firstName = firstName;
		this.name = name;
		this.email = email;
		this.mobileNumber = mobileNumber;
		this.mobilePrefix = mobilePrefix;
	}
	
    @Override
    public Object doMain() throws Exception {
        CTHttpResponse resp = doSignUpRequest();
        JSONObject returnedJSON = new JSONObject((String)resp.response);
        // The int id is returned boxed as an Integer through the Object result.
        return getUserID(returnedJSON);
    }

    private CTHttpResponse doSignUpRequest() throws UnsupportedEncodingException {
        String requestURL = Consts.URL_SERVER + Consts.SERVICES_SIGNUP;

        MultipartEntity requestBody = new MultipartEntity();
        // true sends MR_TITLE and false sends MME_TITLE.
        requestBody.addPart(ServerKeys.TITLE, new StringBody(isMale ? ServerKeys.MR_TITLE : ServerKeys.MME_TITLE));

        // The opt-in flag is sent as the text "1" for true and "0" for false.
        requestBody.addPart(ServerKeys.OPTIN, new StringBody(isReceivingOffers ? "1" : "0"));
        // Only the two name parts use UTF-8. The mobile, email and prefix parts use the library's
        // default charset.
        requestBody.addPart(ServerKeys.FIRSTNAME, new StringBody(firstName, ServerKeys.CHAR_SET_ENCODE));
        requestBody.addPart(ServerKeys.LASTNAME, new StringBody(name, ServerKeys.CHAR_SET_ENCODE));
        requestBody.addPart(ServerKeys.MOBILE, new StringBody(mobileNumber));
        requestBody.addPart(ServerKeys.EMAIL, new StringBody(email));
        // The prefix travels under the "country" part name, because that is the value of
        // MOBILE_PREFIX.
        requestBody.addPart(ServerKeys.MOBILE_PREFIX, new StringBody(mobilePrefix));

        return doRequest(requestURL, "POST", null, null, requestBody, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
    }

	private int getUserID(JSONObject returnedJSON) throws JSONException {
		ensureRequestSucceeded(returnedJSON);
		// getInt throws JSONException when the id is missing or not numeric, so the operation
		// fails instead of returning a default.
		return returnedJSON.getInt(ServerKeys.ID);
	}

}
