/*
 * Downloads the legal notice text with an unauthenticated GET, stores it on UserManager via
 * setLegales and returns it as the operation's result.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MentionLegalesOperation extends BaseOperation {

	public MentionLegalesOperation(int id, boolean showLoading, Activity parent) {
		super(id, showLoading, parent);
	}

	@Override
	public Object doMain() throws Exception {
		CTHttpResponse response = doMentionLegalesRequest();

		JSONObject result = new JSONObject((String) response.response);
		String legales = getParsedLegales(result);

		UserManager.getInstance().setLegales(legales);

		return legales;
	}

	public CTHttpResponse doMentionLegalesRequest()
			throws UnsupportedEncodingException {
		return doRequest(Consts.URL_SERVER + Consts.SERVICES_MENTIONS_LEGALES,
				"GET", null, null, null, null,
				ServerConnection.ResponseType.RESP_TYPE_STRING);
	}

	public String getParsedLegales(JSONObject obj) throws JSONException {
		// The success check runs before the null check; "text" is required, so getString throws
		// JSONException when it is missing and UserManager is left unchanged.
		ensureRequestSucceeded(obj);

		String legales = null;
		if (obj != null)
			legales = obj.getString("text");

		return legales;
	}

}
