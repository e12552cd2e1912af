package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.model.Consts;
import com.selrolin.android.model.User;

import java.io.UnsupportedEncodingException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * networkOperation used for requesting a SMS with a confirmation code
 * to the server. This operation is particularly used when trying to
 * recover an initial SMS confirmation code that user may have not
 * receivec the first time.
 */
public class SMSResendOperation extends BaseOperation {

	long userID;

	public SMSResendOperation(long userID, int opId, boolean showLoadingDialog, Activity cbContext) {
		super(opId, showLoadingDialog, cbContext);

		this.userID = userID;
	}

	@Override
	public Object doMain() throws Exception {
		// The response is not parsed, so an error body still returns true; only an exception from
		// the request fails the operation.
		doSmsConfirmationRequest();
        return true;
	}

	/**
	 * Builds and sends the request to the endpoint.
	 *
	 * @return the response of the request has a <code>CtHttpResponse</code>
	 * @throws java.io.UnsupportedEncodingException on encoding error
	 */
	public CTHttpResponse doSmsConfirmationRequest()
			throws UnsupportedEncodingException {

		MultipartEntity params = new MultipartEntity();
		params.addPart("userId", new StringBody("" + userID));

		String url = Consts.URL_SERVER + Consts.SERVICES_SMS_RESEND;
		String httpMethod = "POST";

		return doRequest(url, httpMethod,
                null, null, params, null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
	}

	public User getParsedUser(JSONObject jsonObject) throws JSONException {
        // Throws on an error response; otherwise the result is always null.
        ensureRequestSucceeded(jsonObject);
		return null;
	}

}
