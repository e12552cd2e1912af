/*
 * Registers a payment card through three requests that doMain runs in a fixed order, each feeding
 * the next. First a registration request to the server gives a CardRegistration: the initial
 * endpoint with birth date, nationality and country when firstCardRegistration is set, otherwise
 * the cards endpoint or its renew path. Then the raw card data is form-posted to the URL that
 * registration returned, giving a CardToken. Last, a confirmation is posted to the server with
 * that token's data, giving the 3DS confirmation URL. A CTHttpError from any step goes to
 * AkosCbHttpErrorHandler and doMain returns null, while other exceptions propagate.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.CardConfirmation;
import com.selrolin.android.model.CardRegistration;
import com.selrolin.android.model.CardRegistrationResult;
import com.selrolin.android.model.CardToken;
import com.selrolin.android.model.Consts;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation used for interacting with the api to register the credit card
 * the user entered on the registerCard form: it creates a card registration,
 * sends the card data to the returned registration url to get a token, then
 * confirms the card with the server.
 */
public class RegisterCardOperation extends BaseOperation {

	/**
	 * Content type passed for the two form-encoded requests, the tokenization and the
	 * confirmation.
	 */
	public static final String MIME_TYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

	private String type;
	private String alias;
	private String cvv;
	private String expirationDate;
	private String cardNumber;
	private String nationality;
	private String country;
    /**
     * Only the initial registration request sends birthDate.
     */
    private Date birthDate;
    private boolean firstCardRegistration;
    /**
     * When set, the registration goes to the renew path and this value is sent as "previousCard".
     */
    private String renewCardId;

	/**
	 * Receives every CTHttpError raised during doMain.
	 */
	private final AkosCbHttpErrorHandler akosCbHttpErrorHandler;

	public RegisterCardOperation(String type, String alias, String cvv,
                                 String expirationDate, String cardNumber, String nationality,
                                 String country, Date birthDate, boolean firstCardRegistration, int opId, boolean showLoadingDialog,
                                 String renewCardId, Activity cbContext) {
        super(opId, showLoadingDialog, cbContext);
        akosCbHttpErrorHandler = new AkosCbHttpErrorHandler();
		this.type = type;
		this.alias = alias;
		this.cvv = cvv;
		this.expirationDate = expirationDate;
		this.cardNumber = cardNumber;
		this.nationality = nationality;
		this.country = country;
        this.birthDate = birthDate;
        this.firstCardRegistration = firstCardRegistration;
        this.renewCardId = renewCardId;
	}

	@Override
	public CardRegistrationResult doMain() throws Exception {
        // The steps must stay in this order, since each request needs the object parsed from the
        // previous response.
        try {
            CardRegistration cardRegistration;
            if (firstCardRegistration) {
                cardRegistration = doInitialRegisterCardRequest();
                // This runs as soon as the first registration response is parsed, before
                // tokenization and confirmation, so it has already happened even if a later step
                // fails.
                UserManager.getInstance().handleSuccessfulRegisteredFirstCard();
            } else {
                cardRegistration = doRegisterCardRequest();
            }
            CardToken cardToken = doTokenCardRequest(cardRegistration);
            CardConfirmation cardConfirmation = doConfirmCardRequest(cardToken);
            return new CardRegistrationResult(cardToken.getCardId(),
                    cardConfirmation.getSecureUrl());
        } catch (CTHttpError httpError){
            akosCbHttpErrorHandler.handleHTTPError(httpError);
            // A null result tells the caller the HTTP error was already handled.
            return null;
        }
	}

    /**
     * create a cardRegistration object
     * @return cardRegistration
     */
    private CardRegistration doInitialRegisterCardRequest() throws UnsupportedEncodingException, JSONException {

        // build the request entity
        MultipartEntity params = new MultipartEntity();
        // The date is sent as year-month-day, for example 5 March 1990 becomes "1990-03-05".
        params.addPart("birthDate", new StringBody(new SimpleDateFormat("yyyy-MM-dd").format(birthDate)));
        params.addPart("nationality", new StringBody(nationality));
        params.addPart("country", new StringBody(country));
        params.addPart("type", new StringBody(type));

        // The alias alone is encoded with ServerKeys.CHAR_SET_ENCODE; the other parts use
        // StringBody's default charset.
        params.addPart("alias", new StringBody(alias, ServerKeys.CHAR_SET_ENCODE));

        String url = Consts.URL_SERVER + Consts.SERVICES_AKOSCB_USER;
        String httpMethod = "POST";

        CTHttpResponse response = doRequest(url, httpMethod, null, null, params, UserManager.getInstance().getBasicUserAuth(), ServerConnection.ResponseType.RESP_TYPE_STRING);

        return parseCardRegistration(response);
    }

    /**
	 * create a cardRegistration object
	 * @return cardRegistration
	 */
	private CardRegistration doRegisterCardRequest() throws UnsupportedEncodingException, JSONException {
        String url;

        // The renew path is built from the current user's id, for example SERVICES_CARDS + "/42" +
        // SERVICES_CARD_RENEW for user 42, while the card being renewed goes in the body.
        int id = UserManager.getInstance().getUser().getId();

        url = renewCardId == null ? Consts.URL_SERVER + Consts.SERVICES_CARDS
                : Consts.URL_SERVER + Consts.SERVICES_CARDS + "/" + id + Consts.SERVICES_CARD_RENEW;

		MultipartEntity params = new MultipartEntity();

		params.addPart("type", new StringBody(type));
		params.addPart("alias", new StringBody(alias, ServerKeys.CHAR_SET_ENCODE));
        if (renewCardId != null) {
            params.addPart("previousCard", new StringBody(renewCardId));
        }


		String httpMethod = "POST";

		CTHttpResponse response = doRequest(url, httpMethod, null, null,
				params, UserManager.getInstance().getBasicUserAuth(),
                ServerConnection.ResponseType.RESP_TYPE_STRING);

		return parseCardRegistration(response);
	}

    /**
	 * create a cardToken object
	 * @param cardRegistration
	 * @return cardToken
	 */
	private CardToken doTokenCardRequest(CardRegistration cardRegistration) throws UnsupportedEncodingException {
        // This URL comes from the registration response, not from Consts, and the request is sent
        // without the user's credentials.
        String url = cardRegistration.getCardRegistrationUrl();
		List<NameValuePair> postParameters = new LinkedList<>();

		postParameters.add(new BasicNameValuePair("accessKeyRef", cardRegistration
				.getAccessKey()));
		postParameters.add(new BasicNameValuePair("data", cardRegistration
				.getRegistrationData()));
		postParameters.add(new BasicNameValuePair("cardCvx", cvv));
		postParameters.add(new BasicNameValuePair("cardExpirationDate",
				expirationDate));
		postParameters.add(new BasicNameValuePair("cardNumber", cardNumber));

		String mimeType = MIME_TYPE_X_WWW_FORM_URLENCODED;
		String httpMethod = "POST";

		CTHttpResponse response = doRequest(url, httpMethod, mimeType, null,
				new UrlEncodedFormEntity(postParameters), null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);

        // The card number, expiry date and cvv are cleared once sent, so the operation stops
        // holding them; a second tokenization on the same instance would send nulls.
        cvv = null;
        expirationDate = null;
        cardNumber = null;

		return parseCardToken(cardRegistration, response);
	}

    /**
	 * confirm the tokenized card with the server
	 * @param cardToken
	 * @return cardConfirmation
	 */
	private CardConfirmation doConfirmCardRequest(CardToken cardToken) throws UnsupportedEncodingException, JSONException {

		// The card id is the registration id carried over by parseCardToken, so id "123" gives
		// SERVICES_CARD + "/123/confirm".
		String url = Consts.URL_SERVER + Consts.SERVICES_CARD + "/" + cardToken.getCardId() + "/confirm";
		List<NameValuePair> postParameters = new LinkedList<>();

		postParameters.add(new BasicNameValuePair("registrationData", cardToken
				.getRegistrationData()));
		postParameters.add(new BasicNameValuePair("redirectUrl",
                Consts.URL_SERVER + Consts.SERVICES_CARD_CONFIRMED));



		String mimeType = MIME_TYPE_X_WWW_FORM_URLENCODED;
		String httpMethod = "POST";


		UrlEncodedFormEntity postData = new UrlEncodedFormEntity(postParameters);
		CTHttpResponse response = doRequest(url, httpMethod, mimeType, null,
                postData, UserManager.getInstance().getBasicUserAuth(),
                ServerConnection.ResponseType.RESP_TYPE_STRING);

		return parseCardConfirmation(response);
	}

    /**
     * getString throws JSONException if any of the four keys is missing, which aborts doMain
     * outside the CTHttpError handler.
     */
    private CardRegistration parseCardRegistration(CTHttpResponse response) throws JSONException {
		JSONObject jsonObject = new JSONObject((String) response.response);

		String id = jsonObject.getString("id");
		String cardRegistrationUrl = jsonObject
				.getString("cardRegistrationUrl");
		String registrationData = jsonObject.getString("registrationData");
		String accessKey = jsonObject.getString("accessKey");

		return new CardRegistration(id, cardRegistrationUrl, registrationData,
				accessKey);
	}

	private CardToken parseCardToken(CardRegistration registration,
			CTHttpResponse response) {

		// The whole raw response body is kept as the token's registration data; it is not parsed
		// as JSON.
		return new CardToken(registration.getId(), (String) response.response);
	}

	private CardConfirmation parseCardConfirmation(CTHttpResponse response) throws JSONException {
		JSONObject jsonObject = new JSONObject((String) response.response);

		// A response without this key throws JSONException instead of yielding an empty URL.
		String card3DSConfirmationUrl = jsonObject.getString("card3DSConfirmationUrl");

		return new CardConfirmation(card3DSConfirmationUrl);

	}
}
