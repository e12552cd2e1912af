/*
 * Signs a subscriber in and installs the result as the app's current user. doMain sends the
 * request, parses the JSON reply into a User, and stores it through UserManager. If the config
 * enables AkosCB, it then refreshes the AkosCB status for users who have it, and finally reports
 * the login through handleSuccessfulLogin. The stored password is copied onto the parsed user.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;
import android.util.Log;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.User;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninOperation extends BaseOperation {

	String email, password;
	/**
	 * -1 selects the credential POST in doSignInRequest. Any other value switches to a GET of that
	 * subscriber by id, with no body.
	 */
	int userID = -1;

	public SigninOperation(String email, String password, int postTag, boolean showProgress, Activity activity) {
		super(postTag, showProgress, activity);
		this.email = email;
		this.password = password;
	}

    @Override
    public Object doMain() throws Exception {
        CTHttpResponse resp = doSignInRequest();
        JSONObject responseJSON = new JSONObject((String)resp.response);
        User user = getParsedUser(responseJSON);
        // The user is stored before the AkosCB status call and before handleSuccessfulLogin run.
        UserManager.getInstance().setUser(user);

        if(user.getConfig().isAkosCBEnabled()){
            // Any Throwable from the status refresh is logged and swallowed, so a failing AkosCB
            // call never blocks the login.
            try{
                if(user.isAkosCBUser()) {
                    new AkosCBStatusOperation(0, false, null).doMain();
                }
            }catch(Throwable e){
                Log.w("AKOSCB", "AkosCB Login failed", e);
            }
        }

        UserManager.getInstance().handleSuccessfulLogin(user);

        return user;
    }

    public CTHttpResponse doSignInRequest() throws UnsupportedEncodingException {
        String requestString;
        String method;
        MultipartEntity requestBody = null;
        if (userID != -1){
            requestString = Consts.URL_SERVER + Consts.SERVICES_SUBSCRIBER + "/" + userID;
            method = "GET";
        } else {
            requestString = Consts.URL_SERVER + Consts.SERVICES_SIGNIN;
            requestBody = new MultipartEntity();
            requestBody.addPart(ServerKeys.EMAIL, new StringBody(email));
            requestBody.addPart(ServerKeys.PASSWORD, new StringBody(password));
            method = "POST";
        }
        // The body is null on the GET path. No basic auth is passed on either path.
        return doRequest(requestString, method, null, null, requestBody, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
    }

	public User getParsedUser(JSONObject returnedJSON) throws JSONException, ParseException {
		// Runs before parsing, so a reply that fails the success check never reaches CommonParser.
		ensureRequestSucceeded(returnedJSON);
		User user = CommonParser.getSubscriberParsedUser(returnedJSON);
        if(user != null) {
            // The parsed user gets the password the caller entered, not a value from the response.
            user.setPassword(password);
        }
        return user;
	}
}
