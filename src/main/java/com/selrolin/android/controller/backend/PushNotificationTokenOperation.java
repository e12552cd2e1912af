package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.PushNotificationManager;
import com.selrolin.android.controller.managers.UserManager;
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

/**
 * Sends the device push notification token to the server and records
 * whether it was sent successfully.
 */
public class PushNotificationTokenOperation extends BaseOperation {

	private String deviceToken;

	public PushNotificationTokenOperation(String deviceToken, int opId,
			boolean showLoadingDialog, Activity cbContext) {
		super(opId, showLoadingDialog, cbContext);

		this.deviceToken = deviceToken;
	}

	@Override
	public Object doMain() throws Exception {
		CTHttpResponse response = sendDeviceTokenRequest();
		JSONObject jsonObject = new JSONObject((String) response.response);
        // isSuccess either returns true or throws, so false is never saved here; on an error the
        // saved flag is not touched.
        boolean saveSent = isSuccess(jsonObject);
        PushNotificationManager.getInstance().saveNotificationSentToServer(saveSent);
		return saveSent;
	}

    /**
     * Takes care of building the connection with the server
     * and sending the device token to its endpoint.
     *
     * @return the HTTP response from the server.
     */
    public CTHttpResponse sendDeviceTokenRequest()
			throws UnsupportedEncodingException {

		MultipartEntity params = new MultipartEntity();
		params.addPart("mobileType", new StringBody("android"));
		params.addPart("mobileToken", new StringBody(deviceToken));
		// The version number is sent as a fixed string and does not come from the installed
		// package.
		params.addPart("versionNumber", new StringBody("2.0.47"));

		String url = Consts.URL_SERVER + Consts.SERVICES_NOTIFICATION_TOKEN;
		String httpMethod = "POST";

		// Sent with the stored user's basic auth, so the user must be logged in for the call to be
		// authorized.
		return doRequest(url, httpMethod, null, null,
				params, UserManager.getInstance().getBasicUserAuth(),
                ServerConnection.ResponseType.RESP_TYPE_STRING);
	}

	/**
	 * verifies that the server returned a success status
	 * @param jsObject server response as JSON Object
	 * @return true if no error was detected
	 */
	public boolean isSuccess(JSONObject jsObject) throws JSONException, ParseException {
        // if errors, ensureRequestSucceeded will throw an exception
        ensureRequestSucceeded(jsObject);
		// Reaching this line means ensureRequestSucceeded did not throw.
		return true;
	}
}
