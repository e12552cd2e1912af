/*
 * Fetches the card payment configuration with an unauthenticated GET and parses the JSON body into
 * a new AkosCBConfig. The result is stored in the AkosCBManager singleton, replacing the previous
 * config, and doMain returns null, so callers read the result from the manager.
 * AkosCBStatusOperation also runs this directly at the end of its own doMain.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.AkosCBManager;
import com.selrolin.android.model.AkosCBConfig;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONObject;

	public class AkosCBConfigurationOperation extends BaseOperation {

		// Constructor of the class
		public AkosCBConfigurationOperation(int requestCode, boolean isCancelable, Activity activity) {
			super(requestCode, isCancelable, activity);
		}

		@Override
		public Object doMain() throws Exception {
			CTHttpResponse resp = doAkosCBConfigurationRequest();
			JSONObject json = new JSONObject((String) resp.response);
			parseConfiguration(json);

			return null;
		}

		public CTHttpResponse doAkosCBConfigurationRequest () throws UnsupportedEncodingException {
			String method = "GET";
			String url = Consts.URL_SERVER + Consts.SERVICES_AKOSCB_CONFIG;

			return doRequest(url, method,
					null, null, null, null,
					ServerConnection.ResponseType.RESP_TYPE_STRING);
		}

		private void parseConfiguration(JSONObject json) {
			final AkosCBConfig config = new AkosCBConfig();
			// Missing or non-numeric keys give 0 from optInt and NaN from optDouble, so an
			// incomplete response still produces a config. The values just come out as defaults.
			config.setExpiryDaysBeforeEndOfMonth(json.optInt("expiryDaysBeforeEndOfMonth"));
			config.setPreAuthorizationInterval(json.optInt("preauthorizationInterval"));
			config.setOvercharge(json.optDouble("overcharge"));
			config.setMandatoryLimit(json.optDouble("mandatoryLimit"));
			// Replaces the whole previous config, not only the fields that were present.
			AkosCBManager.getInstance().setConfig(config);
		}
	}
