/*
 * Marks one stored payment card as the user's preferred card with a single authenticated POST that
 * carries no body. The card id is embedded in the URL path. The server reply is fetched as a
 * string but not inspected, and doMain returns null whatever the server answers.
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

public class SetPreferredCardOperation extends BaseOperation {

    private String cardId;

    public SetPreferredCardOperation(String cardId, int postTag, boolean showProgress, Activity activity) {
        super(postTag, showProgress, activity);

        this.cardId = cardId;
    }

    /**
     * Always returns true, so this check never rejects a response.
     */
    public boolean isSucceeded(JSONObject responseJSON) throws JSONException {
        return true;
    }

    @Override
    public Object doMain() throws Exception {
        // The returned CTHttpResponse is dropped, and callers of doMain receive null.
        doSetPreferredCardRequest();
        return null;
    }

    public CTHttpResponse doSetPreferredCardRequest() throws UnsupportedEncodingException {
        // For cardId "42" the path becomes URL_SERVER + SERVICES_SET_PREFERRED_CARD +
        // "/42/preferredCard". A null cardId produces "/null/preferredCard".
        String urlString = Consts.URL_SERVER + Consts.SERVICES_SET_PREFERRED_CARD + "/" + cardId + "/preferredCard";
        return doRequest(urlString, "POST", null, null, null, UserManager.getInstance().getBasicUserAuth(), ServerConnection.ResponseType.RESP_TYPE_STRING);
    }

}
