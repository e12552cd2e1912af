/*
 * Turns a failed HTTP call into a new CTHttpError and always throws, so handleHTTPError never
 * returns normally. The thrown message is the server's label when one can be parsed, otherwise the
 * generic key.
 */
package com.selrolin.android.controller.backend;

import android.util.Log;

import net.cysalix.android.common.controller.backend.CTHttpError;

import org.json.JSONObject;

	public class AkosCbHttpErrorHandler {

		public AkosCbHttpErrorHandler() {
		}

		public void handleHTTPError(CTHttpError httpE) {
			String serverMessage = null;
			String keyError = "mango.error.generic";
			// Only 500, 400 and 403 responses have their body parsed for a message; every other
			// status code falls straight to the generic key.
			switch(httpE.getStatusCode()) {
				case 500:
				case 400:
				case 403:
					if(httpE.getResponseError() != null) {
						Log.e("AkosCbHttpErrorHandler", "an unexpected error has occurred: " + httpE.getResponseError());
						serverMessage = parseErrorMessage(httpE.getResponseError());
					} else {
						Log.e("AkosCbHttpErrorHandler", "an unexpected error has occurred: " + httpE.getErrorMsg());
					}
					break;
				default:
					Log.e("AkosCbHttpErrorHandler", "an unexpected error has occurred: " + httpE.getErrorMsg());
					break;
			}

			if(serverMessage == null) {
				serverMessage = keyError;
			}
			// The status code is carried over, and the message is either the parsed label or
			// "mango.error.generic".
			throw new CTHttpError(serverMessage, httpE.getStatusCode(), null);
		}

		/**
		 * Tries "label", then "errorLabel"; returns null when the body is not valid JSON or
		 * neither key is present.
		 */
		private String parseErrorMessage(String body) {
			String ret = null;
			try {
				JSONObject json = new JSONObject(body);
				ret = json.optString("label");
				// optString returns an empty string when the key is missing
				if(ret == null || ret.isEmpty()) {
					ret = json.optString("errorLabel", null);
				}
			} catch (Throwable t) {}
			return ret;
		}

	}
