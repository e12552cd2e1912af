package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.User;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Utilities;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation used for sending the SMS confirmation code entered by
 * the user, logging the user in when the code is accepted.
 */
public class SMSConfirmOperation extends BaseOperation {

	long userID;
	String smsCode;
	private final String password;

	public SMSConfirmOperation(long userID, String smsCode, String password, int opId,
                               boolean fgr, Activity cbContext) {
		super(opId, fgr, cbContext);

		this.userID = userID;
		this.smsCode = smsCode;
        this.password = password;
	}

	@Override
	public Object doMain() throws Exception {
		CTHttpResponse response = doSmsConfirmationRequest();
		JSONObject jsonObject = new JSONObject((String) response.response);
		User currentUser = getParsedUser(jsonObject);

        // The password given by the user is kept on the user object, since the response does not
        // return it.
        currentUser.setPassword(password);
		UserManager.getInstance().handleSuccessfulLogin(currentUser);
		// The registration time is the device clock at the moment the code was accepted, in
		// milliseconds.
		UserManager.getInstance().saveRegisterUserTime(Calendar.getInstance().getTimeInMillis());
        UserManager.getInstance().scheduleExpiringTokenPass();

		return currentUser;
	}

    /**
     * Builds and send the request with all the data needed.
     *
     * @return the HTTP response from the server
     *
     * @throws UnsupportedEncodingException in case of character encode issue
     */
	public CTHttpResponse doSmsConfirmationRequest() throws UnsupportedEncodingException {
		MultipartEntity params = new MultipartEntity();
		// The id is sent as decimal text, for example 42 gives "42".
		params.addPart("userId", new StringBody("" + userID));
		params.addPart("smsCode", new StringBody(smsCode));
        params.addPart("password", new StringBody(password));

		String url = Consts.URL_SERVER + Consts.SERVICES_SMS_CONFIRMATION;
		String httpMethod = "POST";

		// Sent without auth, since the user is not logged in until this succeeds.
		CTHttpResponse response = doRequest(url, httpMethod,
                null, null, params, null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
		return response;
	}

	/**
	 * parses the information from the JSON object and creates a user object with the information.
	 * @param jsonObject server response as JSON Object
	 * @return User object created with server response data
	 */
	public User getParsedUser(JSONObject jsonObject) throws JSONException, ParseException {
		// Checks run before parsing, so a rejected code throws before any user data is read.
		checkResults(jsonObject);
		User user = CommonParser.getSubscriberParsedUser(jsonObject);
        // getString throws when tokenPassword is missing, even if the user parsed.
        String tokenPassword = jsonObject.getString("tokenPassword");
        if (user != null) {
            user.setTokenPassword(tokenPassword);
        }
		return user;
	}

	/**
	 * Verifies that the sent SMS was the right one and if not throws an exception.
	 * @param jsonObject server response as JSON Object
	 */
    private void checkResults(JSONObject jsonObject)  {
		if(jsonObject != null){
            String statusCodeString = jsonObject.optString("statusCode");
            String statusMessage = jsonObject.optString("statusMessage");
            // A missing statusCode passes the check, so only an explicit code other than "200"
            // fails.
            if(!Utilities.isNullString(statusCodeString)){
                // Both tests compare with "400", so only 400 gives the "Code incorrect" message.
                if("400".equals(statusCodeString) || "400".equals(statusCodeString)){
                    throw new CTHttpError("Code incorrect", Double.valueOf(statusCodeString), null);
                } else if(!"200".equals(statusCodeString)) {
                    // Double.valueOf throws NumberFormatException if the status code is not
                    // numeric.
                    throw new CTHttpError(statusMessage, Double.valueOf(statusCodeString), null);
                }
            }
        }
    }
}
