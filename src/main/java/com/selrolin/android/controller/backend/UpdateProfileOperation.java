/*
 * Uploads the current user's profile: address, nationality, country, birth date and any identity
 * card or passport images held by ProfileManager. It sends one authenticated multipart POST to the
 * AkosCB user update URL. The update counts as successful when the server echoes back the current
 * user's id. An AkosCB status refresh follows, and a CTHttpError from the refresh is only logged.
 * A CTHttpError raised earlier is turned into a new CTHttpError whose message is the server's
 * error label or a generic key.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;
import android.util.Log;

import com.selrolin.android.controller.managers.ProfileManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Consts;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileOperation extends BaseOperation {
	
	private String addressLine1, addressLine2, zip, city, nationality, country;
	/**
	 * Formatted as yyyy-MM-dd in doMain and required to be non-null there.
	 */
	private Date birthDate;

	public UpdateProfileOperation(String addressLine1, String addressLine2, String zip, String city, String nationality, String country, Date birthDate, int postTag, boolean showProgress, Activity activity) {
		super(postTag, showProgress, activity);

		this.addressLine1 = addressLine1;
		this.addressLine2 = addressLine2;
		this.zip = zip;
		this.city = city;
		this.nationality = nationality;
		this.country = country;
		this.birthDate = birthDate;
	}

    @Override
    public Boolean doMain() throws Exception {
        Boolean success = false;

		try {
			// For a current user id of 7 the URL ends in "/7/update". This needs a user already
			// stored in UserManager.
			String urlString = Consts.URL_SERVER + Consts.SERVICES_AKOSCB_USER + "/"
									+UserManager.getInstance().getUser().getId() + "/update";
			MultipartEntity reqEntity = new MultipartEntity();
			
			reqEntity.addPart(ServerKeys.PROFILE_ADDRESS_LINE_1, new StringBody(addressLine1, ServerKeys.CHAR_SET_ENCODE));
			reqEntity.addPart(ServerKeys.PROFILE_ADDRESS_LINE_2, new StringBody(addressLine2, ServerKeys.CHAR_SET_ENCODE));
			reqEntity.addPart(ServerKeys.PROFILE_ZIP, new StringBody(zip, ServerKeys.CHAR_SET_ENCODE));
			reqEntity.addPart(ServerKeys.PROFILE_CITY, new StringBody(city, ServerKeys.CHAR_SET_ENCODE));
            reqEntity.addPart(ServerKeys.PROFILE_COUNTRY, new StringBody(country, ServerKeys.CHAR_SET_ENCODE));
			reqEntity.addPart(ServerKeys.PROFILE_NATIONALITY, new StringBody(nationality, ServerKeys.CHAR_SET_ENCODE));
			// Uses the device's default time zone. For example, 5 March 1990 becomes "1990-03-05",
			// and the part is sent without an explicit charset.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = formatter.format(birthDate);
			reqEntity.addPart(ServerKeys.PROFILE_BIRTH_DATE, new StringBody(dateString));

			ProfileManager profileManager = ProfileManager.getInstance();

			byte[] identityCardRectoImage = profileManager.getIdentityCardRectoImage();
			byte[] identityCardVersoImage = profileManager.getIdentityCardVersoImage();
			byte[] passportImage = profileManager.getPassportImage();

			// Each image part is added only when ProfileManager returns bytes, so the server
			// receives only the documents the user supplied. The fixed file names let the server
			// tell the parts apart.
			if(identityCardRectoImage != null) {
				Log.i("UpdateProfile", "identity card image recto size: " + identityCardRectoImage.length);
				reqEntity.addPart(ServerKeys.PROFILE_IDENTITY_CARD_RECTO, new ByteArrayBody(identityCardRectoImage, "recto.png"));
			}

			if(identityCardVersoImage != null) {
				Log.i("UpdateProfile", "identity card image verso size: " + identityCardVersoImage.length);
				reqEntity.addPart(ServerKeys.PROFILE_IDENTITY_CARD_VERSO, new ByteArrayBody(identityCardVersoImage, "verso.png"));
			}
			if(passportImage != null) {
				Log.i("UpdateProfile", "passport image recto size: " + passportImage.length);
				reqEntity.addPart(ServerKeys.PROFILE_PASSPORT, new ByteArrayBody(passportImage, "passport.png"));
			}

			CTHttpResponse resp = doRequest(urlString, "POST", null, null, reqEntity, UserManager.getInstance().getBasicUserAuth(), ServerConnection.ResponseType.RESP_TYPE_STRING);

			// true only when the id in the reply equals the local user's id. A missing id throws
			// JSONException, which is not caught below.
			success = parseUpdateResponse(resp);

            // mettre a jour le status akoscb
			// A failed refresh doesn't undo the update that succeeded.
			try {
				// Runs with tag 0, no progress indicator and no activity. Only CTHttpError is
				// caught here, so any other exception from the refresh leaves doMain.
				new AkosCBStatusOperation(0, false, null).doMain();
			} catch (CTHttpError statusError) {
				Log.e("UpdateProfile", "status refresh failed", statusError);
			}
			

		} catch (CTHttpError httpError) {
			Log.e("UpdateProfile", "an unexpected error has occurred", httpError);
			String error = null;
			// The server body is parsed for a message only on 500 or 400 responses that carry a
			// body. Every other status goes straight to the generic key.
			if((httpError.getStatusCode() == 500 || httpError.getStatusCode() == 400) && httpError.getResponseError() != null) {
				Log.e("UpdateProfile", httpError.getResponseError());
				error = parseErrorMessage(httpError.getResponseError());
			}
			if(error == null) {
				error = "mango.error.generic";
			}
			
			// The new error keeps the original status code but carries the label or the generic
			// key as its message.
			throw new CTHttpError(error, httpError.getStatusCode(), null);
		}

       return success;
    }
    
	
    private boolean parseUpdateResponse(CTHttpResponse resp) throws JSONException {
        // Expects a JSON object string in resp.response, and the constructor throws JSONException
        // otherwise.
        JSONObject jsonObject = new JSONObject((String)resp.response);
        int userId = UserManager.getInstance().getUser().getId();

		int userIdFromServer = jsonObject.getInt(ServerKeys.ID);
		return userIdFromServer == userId;
	}
    
	/**
	 * Returns the LABEL text if present, else the ERROR_LABEL text, else null. Any parse failure
	 * also yields null, which makes the caller fall back to the generic key.
	 */
	private String parseErrorMessage(String response) {
		try {
			JSONObject json = new JSONObject(response);
			
			String label = json.optString(ServerKeys.LABEL, null);
			return label != null ? label : json.optString(ServerKeys.ERROR_LABEL, null);
		} catch (Throwable e) {
			return null;
		}
	}
}
