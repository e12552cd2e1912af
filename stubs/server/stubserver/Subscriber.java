// Stand-in for the booking web service's subscriber accounts: one account as the replacement
// server keeps it in memory (identity, password and token password, SMS check, push token).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Subscriber {
	int id;
	String title = "MR", firstname = "", lastname = "", email = "", mobile = "", prefix = "";
	String password = "", tokenPassword = "", serviceCode = "", lastCall = "";
	int optin;
	int deferredPayment;
	boolean validated;
	String smsCode;
	int smsResends;
	String mobileType, mobileToken, versionNumber;
	/** Saved addresses in the shape of the "preferenceAddresses" items. */
	final JsonArray savedAddresses = new JsonArray();

	boolean acceptsPassword(String pw) {
		return pw != null && !pw.isEmpty() && (pw.equals(password) || pw.equals(tokenPassword));
	}

	/** The answer of login and SMS check: {"subscriber": {...}}. */
	JsonObject toJson() {
		JsonObject s = new JsonObject();
		s.addProperty("usr_id", id);
		s.addProperty("usr_title", title);
		s.addProperty("usr_name", "");
		s.addProperty("usr_firstname", firstname);
		s.addProperty("usr_lastname", lastname);
		s.addProperty("usr_mobile", mobile);
		s.addProperty("usr_email", email);
		s.addProperty("usr_country", prefix);
		s.addProperty("usr_optin", optin);
		s.addProperty("usr_type", 1);
		s.addProperty("usr_companyId", "");
		s.addProperty("service_code", serviceCode);
		s.addProperty("subscriber_code", "");
		s.addProperty("isAkosCBUser", false);

		JsonObject profile = new JsonObject();
		profile.addProperty("id", 1);
		profile.addProperty("name", deferredPayment == 1 ? "Facturation" : "Standard");
		profile.addProperty("deferredPayment", deferredPayment);
		profile.addProperty("allowedDays", 15);
		profile.addProperty("restrictionHours", 0);
		JsonObject timetables = new JsonObject();
		timetables.add("items", new JsonArray());
		profile.add("timetables", timetables);
		s.add("profile", profile);

		if (savedAddresses.size() > 0) {
			JsonObject items = new JsonObject();
			for (int i = 0; i < savedAddresses.size(); i++) {
				items.add("a" + (i + 1), savedAddresses.get(i));
			}
			JsonObject preferences = new JsonObject();
			preferences.add("items", items);
			s.add("preferenceAddresses", preferences);
		}

		// no last call: the key stays out (the app reads an absent value as "never")
		JsonObject stats = new JsonObject();
		if (!lastCall.isEmpty()) {
			stats.addProperty("last_call_datetime", lastCall);
		}
		s.add("stats", stats);
		JsonObject config = new JsonObject();
		config.addProperty("akosCBEnabled", false);
		s.add("config", config);

		JsonObject answer = new JsonObject();
		answer.addProperty("statusCode", 200);
		answer.add("subscriber", s);
		return answer;
	}
}
