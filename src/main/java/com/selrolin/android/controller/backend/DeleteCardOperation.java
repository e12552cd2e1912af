/*
 * Deletes a stored card by id with an authenticated DELETE, then refreshes the card payment status
 * by running AkosCBStatusOperation.doMain synchronously on the same thread. HTTP errors from the
 * delete go to an AkosCbHttpErrorHandler instead of propagating, and the possibly null response is
 * the operation's result.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

public class DeleteCardOperation extends BaseOperation {

    private String cardId;
    private final AkosCbHttpErrorHandler akosCbHttpErrorHandler;

    public DeleteCardOperation(String cardId, int id, boolean showLoading,
                               Activity parent) {
        super(id, showLoading, parent);
        this.akosCbHttpErrorHandler = new AkosCbHttpErrorHandler();
        this.cardId = cardId;
    }

    @Override
    public Object doMain() throws Exception {
        CTHttpResponse response = doDeleteCardRequest();
        // Refresh the card payment status after the deletion
        new AkosCBStatusOperation(0, false, null).doMain();

        return response;
    }

    public CTHttpResponse doDeleteCardRequest() throws UnsupportedEncodingException {
        // The card id is appended as-is as the last path segment.
        String deleteCardUrl = Consts.URL_SERVER + Consts.SERVICES_DELETE_CARD + "/" + cardId;
        CTHttpResponse response = null;

        try {
            response = doRequest(deleteCardUrl,
                    "DELETE",
                    null,
                    null,
                    null,
                    UserManager.getInstance().getBasicUserAuth(),
                    ServerConnection.ResponseType.RESP_TYPE_STRING);
        } catch (CTHttpError httpError) {
            // After the handler runs, response stays null, so callers get null instead of an
            // exception.
            akosCbHttpErrorHandler.handleHTTPError(httpError);
        }
        return response;
    }

}
