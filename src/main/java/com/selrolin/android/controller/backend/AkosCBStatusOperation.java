/*
 * Fetches the logged-in user's card and profile state with basic auth. It sorts the cards into
 * active, blocked, failed and expired lists and stores them in CardsManager. It then parses the
 * same JSON into a Profile for ProfileManager, and finally runs the configuration fetch on the
 * same thread. A card whose state is in none of the four state lists is kept in none of the stored
 * lists. Each list is sorted with preferred cards first, then by alias in ascending order.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;
import android.util.Log;

import com.selrolin.android.controller.managers.CardsManager;
import com.selrolin.android.controller.managers.ProfileManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Card;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.Profile;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class AkosCBStatusOperation extends BaseOperation {

		/**
		 * RENEWAL_NEEDED cards count as active. Matching uses String.equals, so a differently
		 * cased or null state matches no bucket and the card is dropped from all four lists.
		 */
		public static final List<String> ACTIVE_STATES = Arrays.asList("ACTIVE", "RENEWAL_NEEDED");
		public static final List<String> BLOCKED_STATES = Arrays.asList("BLOCKED");
		public static final List<String> FAILED_STATES = Arrays.asList("REGISTRATION_FAILED");
		public static final List<String> EXPIRED_STATES = Arrays.asList("EXPIRED");

		// Constructor of the class
		public AkosCBStatusOperation(int requestCode, boolean isCancelable, Activity activity) {
			super(requestCode, isCancelable, activity);
		}

		@Override
		public Object doMain() throws Exception {
			CTHttpResponse resp = doAkosCBUserRequest();
			JSONObject json = new JSONObject((String) resp.response);
			// getJSONArray throws when "cards" is missing or not an array, and that fails the
			// whole operation before any manager is updated.
			List<Card> cards = parseCards(json);
			// Each filter copies the full parsed list, so the four buckets are independent.
			// sortCards then sorts each copy in place.
			final List<Card> activeCards = sortCards(filterActiveCards(cards));
			final List<Card> blockedCards = sortCards(filterBlockedCards(cards));
			final List<Card> failedCards = sortCards(filterFailedCards(cards));
			final List<Card> expiredCards = sortCards(filterExpiredCards(cards));

			CardsManager.getInstance().setCards(activeCards);
			CardsManager.getInstance().setBlockedCards(blockedCards);
			CardsManager.getInstance().setFailedCards(failedCards);
			CardsManager.getInstance().setExpiredCards(expiredCards);

			final Profile profile = parseProfile(json);
			ProfileManager.getInstance().setProfile(profile);

			Log.i("AkosCBConfigOp", "Operation complete");
			// This runs synchronously with request code 0 and a null activity, so its network call
			// adds to this operation's time. If it throws, the exception becomes this operation's
			// failure even though the cards and profile are already stored.
			new AkosCBConfigurationOperation(0, false, null).doMain();
			return null;
		}

		public CTHttpResponse doAkosCBUserRequest () throws UnsupportedEncodingException {
			String method = "GET";
			// The URL needs a user set in UserManager, because the id is read from it on every
			// call.
			String url = Consts.URL_SERVER + Consts.SERVICES_AKOSCB_USER + "/" + UserManager.getInstance().getUser().getId();

			return doRequest(url, method,
					null, null, null,
					UserManager.getInstance().getBasicUserAuth(),
					ServerConnection.ResponseType.RESP_TYPE_STRING);
		}

		public List<Card> parseCards(JSONObject json) throws JSONException {
			return parseCards(json.getJSONArray("cards"));
		}

		public List<Card> parseCards(JSONArray array) throws JSONException {
			final List<Card> ret = new ArrayList<Card>();
			if(array != null) {
				for(int i=0; i<array.length(); i++) {
					// getJSONObject throws on a non-object element, which aborts the whole parse
					// rather than skipping that element.
					JSONObject json = array.getJSONObject(i);
					if(json != null) {
						ret.add(parseCard(json));
					}
				}
			}
			return ret;
		}

		private Card parseCard(JSONObject json) {
			// optBoolean gives false for a missing key; Boolean.TRUE.equals on the autoboxed value
			// is just that boolean.
			final boolean preferred = Boolean.TRUE.equals(json.optBoolean("preferredCard"));
			final String id = json.optString("id");
			final String alias = json.optString("alias");
			final String type = json.optString("type");
			final String state = json.optString("state");
			final String lastDigits = json.optString("lastDigits");
			final long expirationDate = json.optLong("expirationDate");
			final boolean canBeDeleted = Boolean.TRUE.equals(json.optBoolean("canBeDeleted"));
			// A missing creationDate gives 0, which is the Date for the Unix epoch, not null.
			// expirationDate above behaves the same way.
			final Date dateCreationCard = new Date(json.optLong("creationDate"));

			return new Card(id, preferred, alias, type, state, lastDigits, new Date(expirationDate), canBeDeleted, dateCreationCard);
		}

		private Profile parseProfile(JSONObject json) {
			final boolean isUserBlocked = Boolean.TRUE.equals(json.optBoolean("blocked"));

			boolean hasPendingDocuments = false;
			boolean showRefusedDocumentStatus = false;
			String refusedDocumentReason = null;
			String refusedDocumentMessage = null;
			// The "documents" object is read only when the flag is absent or JSON null. A status
			// of BUSY marks documents as pending, REFUSED sets the refused flag, reason and
			// message, and any other status or missing object leaves them false and null.
			if(!json.has("hasPendingDocuments") || json.isNull("hasPendingDocuments")) {
				JSONObject doc = json.optJSONObject("documents");
				if(doc != null) {
					final String status = doc.optString("status", null);
					if("BUSY".equals(status)) {
						hasPendingDocuments = true;
					} else if("REFUSED".equals(status)) {
						showRefusedDocumentStatus = true;
						refusedDocumentReason = doc.isNull("refusedReason") ? null : doc.optString("refusedReason"); // first check isNull to avoid returning "null"
						refusedDocumentMessage = doc.isNull("refusedMessage") ? null : doc.optString("refusedMessage");
					}
				}
			} else {
				hasPendingDocuments = Boolean.TRUE.equals(json.optBoolean("hasPendingDocuments"));
			}
			// Unlike the address fields below, a missing status gives an empty string, so Profile
			// never receives null here.
			final String status = json.optString("status", "");
			// With the isNull check plus the null fallback, both an absent key and a JSON null
			// give Java null.
			String addressLine1 = json.isNull("addressLine1") ? null : json.optString("addressLine1", null);
			String addressLine2 = json.isNull("addressLine2") ? null : json.optString("addressLine2", null);
			String zip = json.isNull("zip") ? null : json.optString("zip", null);
			String city = json.isNull("city") ? null : json.optString("city", null);
			String country = json.isNull("country") ? null : json.optString("country", null);
			String nationality = json.isNull("nationality") ? null : json.optString("nationality", null);
			final long birthDate = json.optLong("birthDate");
			return new Profile(isUserBlocked, hasPendingDocuments, status, addressLine1, addressLine2, city, zip, country, nationality, new Date(birthDate),
					refusedDocumentReason, refusedDocumentMessage, showRefusedDocumentStatus);
		}

		private String formatExpirationDate(Long expirationDate) {
			// SimpleDateFormat is built without a locale or time zone, so the device defaults
			// decide how the millisecond value maps to "MM/yy".
			SimpleDateFormat format = new SimpleDateFormat("MM/yy");
			Date date = new Date(expirationDate);
			return format.format(date);
		}

		private List<Card> filterActiveCards(List<Card> cards) {
			// The LinkedList copy leaves the caller's list untouched and lets the iterator remove
			// elements without shifting an array.
			List<Card> activeCards = new LinkedList<>(cards);
			Iterator<Card> i = activeCards.iterator();
			while (i.hasNext()) {
				Card card = i.next();
				if (!ACTIVE_STATES.contains(card.getState())) {
					i.remove();
				}
			}
			return activeCards;
		}

		private List<Card> filterBlockedCards(List<Card> cards) {
			List<Card> blockedCards = new LinkedList<>(cards);
			Iterator<Card> i = blockedCards.iterator();
			while (i.hasNext()) {
				Card card = i.next();
				if (!BLOCKED_STATES.contains(card.getState())) {
					i.remove();
				}
			}
			return blockedCards;
		}

		private List<Card> filterFailedCards(List<Card> cards) {
			List<Card> failedCards = new LinkedList<>(cards);
			Iterator<Card> i = failedCards.iterator();
			while (i.hasNext()) {
				Card card = i.next();
				if (!FAILED_STATES.contains(card.getState())) {
					i.remove();
				}
			}
			return failedCards;
		}

		private List<Card> filterExpiredCards(List<Card> cards) {
			List<Card> expiredCards = new LinkedList<>(cards);
			Iterator<Card> i = expiredCards.iterator();
			while (i.hasNext()) {
				Card card = i.next();
				if (!EXPIRED_STATES.contains(card.getState())) {
					i.remove();
				}
			}
			return expiredCards;
		}

		private List<Card> sortCards(List<Card> cards) {
			Collections.sort(cards, (Card o1, Card o2) -> {
				// The operands are swapped, so preferred cards come first. If o1 is preferred and
				// o2 is not, false.compareTo(true) is negative and o1 sorts before o2.
				final Integer v1 = Boolean.valueOf(o2.isPreferred()).compareTo(Boolean.valueOf(o1.isPreferred()));
				if(v1 == 0) { // in case of equality compare aliases ASC
					// The alias comes from optString, which returns a string rather than null for
					// a missing key, and String.compareTo sorts case-sensitively.
					return o1.getAlias().compareTo(o2.getAlias());
				}
				return v1;
			});

			return cards;
		}

	}
