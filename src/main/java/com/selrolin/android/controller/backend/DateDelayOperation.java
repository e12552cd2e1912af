/*
 * Fetches two integers, minDelay and maxDelay, with an unauthenticated GET and passes them to
 * BookingManager.handleSuccessfulDateDelay. The operation's own result is just true, so the values
 * are kept only by the manager.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONObject;

public class DateDelayOperation extends BaseOperation {

	public DateDelayOperation(int id, boolean showLoading, Activity parent) {
		super(id, showLoading, parent);
	}

	@Override
	public Object doMain() throws Exception {

		CTHttpResponse response = doDateDelayRequest();

		JSONObject result = new JSONObject((String) response.response);
		ensureRequestSucceeded(result);

		// Both keys are required: getInt throws JSONException, so a partial reply leaves the
		// manager untouched.
		int minDelay = result.getInt("minDelay");
		int maxDelay = result.getInt("maxDelay");
		BookingManager.getInstance().handleSuccessfulDateDelay(minDelay,
				maxDelay);
		return true;
	}

	public CTHttpResponse doDateDelayRequest()
			throws UnsupportedEncodingException {
		return doRequest(Consts.URL_SERVER + Consts.SERVICES_DATE_DELAY,
				"GET", null, null, null, null,
				ServerConnection.ResponseType.RESP_TYPE_STRING);
	}
}
