// Stand-in for the app's booking web service (which can't be had), for the SMS gateway and the
// taxi dispatcher behind it, and for the Google web APIs the app and its stand-ins call
// (geocoding, Places autocomplete and details). Plain HTTP on 127.0.0.1; state in memory; static
// data from the classpath files /service.json and /gazetteer.json.
//
// Alone:  java stubserver.ReplacementServer <port>    In a test:  ReplacementServer.start(port)
// Operator requests (tester, test): GET /operator/bookings, POST /operator/bookings/{id}
// (status=accept|send|arrived|onboard|end|reject or a status code, lat, lng, wait),
// GET /operator/sms/{userId}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReplacementServer {

	/** A status code and message the app shows, inside an HTTP answer of the given status. */
	static final class Failure extends RuntimeException {
		final int httpStatus;
		final Number code;

		Failure(int httpStatus, Number code, String message) {
			super(message);
			this.httpStatus = httpStatus;
			this.code = code;
		}
	}

	/** A taxi of the fleet; bookingId is 0 while it is free. */
	static final class Taxi {
		String cabId, brandCar, modelCar, colorCar;
		double lat, lng;
		long bookingId;
	}

	private static final int MAX_SMS_RESENDS = 3;
	/** The taxi the dispatcher sends drives about 400 m a minute in town. */
	private static final double KM_PER_MINUTE = 0.4;
	/** Demo mode adds this option (category spe6) on its own; 94 is payment by a saved card. */
	private static final long DEMO_SPECIFIC = 60, CARD_SPECIFIC = 94, DEFERRED_SPECIFIC = 91, HIGH_END_SPECIFIC = 85;

	private final HttpServer http;
	private final JsonObject data;
	private final Gazetteer gazetteer;
	private final SecureRandom random = new SecureRandom();
	private final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
	private final Map<Integer, Subscriber> subscribers = new LinkedHashMap<>();
	private final Map<Long, Booking> bookings = new LinkedHashMap<>();
	private final List<Taxi> fleet = new ArrayList<>();
	/** Specific ids per category key, from every language's option list. */
	private final Map<String, List<Long>> specifics = new HashMap<>();
	private int nextSubscriberId = 1;
	private long nextBookingId = 1001;

	private ReplacementServer(int port) throws IOException {
		data = Gazetteer.read("/service.json");
		gazetteer = new Gazetteer(Gazetteer.read("/gazetteer.json"));
		for (JsonElement t : data.getAsJsonArray("fleet")) {
			JsonObject o = t.getAsJsonObject();
			Taxi taxi = new Taxi();
			taxi.cabId = o.get("cabId").getAsString();
			taxi.brandCar = o.get("brandCar").getAsString();
			taxi.modelCar = o.get("modelCar").getAsString();
			taxi.colorCar = o.get("colorCar").getAsString();
			taxi.lat = o.get("latitude").getAsDouble();
			taxi.lng = o.get("longitude").getAsDouble();
			fleet.add(taxi);
		}
		for (Map.Entry<String, JsonElement> language : data.getAsJsonObject("formspecifics").entrySet()) {
			for (Map.Entry<String, JsonElement> category : language.getValue().getAsJsonObject().getAsJsonObject("list").entrySet()) {
				List<Long> ids = specifics.computeIfAbsent(category.getKey(), k -> new ArrayList<>());
				for (JsonElement value : category.getValue().getAsJsonObject().getAsJsonArray("values")) {
					ids.add(value.getAsJsonObject().get("id").getAsLong());
				}
			}
		}
		for (JsonElement s : data.getAsJsonArray("subscribers")) {
			JsonObject o = s.getAsJsonObject();
			Subscriber sub = new Subscriber();
			sub.id = o.get("id").getAsInt();
			sub.title = o.get("title").getAsString();
			sub.firstname = o.get("firstname").getAsString();
			sub.lastname = o.get("lastname").getAsString();
			sub.email = o.get("email").getAsString();
			sub.password = o.get("password").getAsString();
			sub.mobile = o.get("mobile").getAsString();
			sub.prefix = o.get("prefix").getAsString();
			sub.optin = o.get("optin").getAsInt();
			sub.validated = o.get("validated").getAsBoolean();
			sub.deferredPayment = o.get("deferredPayment").getAsInt();
			for (JsonElement a : o.getAsJsonArray("savedAddresses")) {
				Gazetteer.Hit hit = gazetteer.byPlaceId(a.getAsJsonObject().get("gazetteerId").getAsString());
				JsonObject address = gazetteer.suggestion(hit);
				address.addProperty("name", a.getAsJsonObject().get("name").getAsString());
				address.addProperty("userId", sub.id);
				sub.savedAddresses.add(address);
			}
			subscribers.put(sub.id, sub);
			nextSubscriberId = Math.max(nextSubscriberId, sub.id + 1);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port). */
	public static ReplacementServer start(int port) throws IOException {
		ReplacementServer server = new ReplacementServer(port);
		server.http.start();
		return server;
	}

	/** The origin, e.g. http://127.0.0.1:8089 (the value of the setting taxi.server.url). */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** The base of the Google web APIs it answers (the value of the setting taxi.geocode.url). */
	public String googleApiUrl() {
		return url() + "/maps/api/";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Replacement server on " + server.url() + " (Google web APIs: " + server.googleApiUrl() + ")");
	}

	// ------------------------------------------------------------------ routing

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonElement answer;
		try {
			Request r = new Request(exchange);
			answer = route(r);
		} catch (Failure f) {
			status = f.httpStatus;
			JsonObject o = new JsonObject();
			o.addProperty("statusCode", f.code);
			o.addProperty("statusMessage", f.getMessage());
			answer = o;
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			JsonObject o = new JsonObject();
			o.addProperty("statusCode", 500);
			o.addProperty("statusMessage", "Erreur interne du serveur");
			answer = o;
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonElement route(Request r) {
		List<String> s = r.segments;
		String m = r.method;
		switch (r.path) {
			case "/ws/subscribers/login": return post(m, () -> login(r));
			case "/ws/subscribers": return post(m, () -> signup(r));
			case "/ws/subscribers/checksmscode": return post(m, () -> checkSmsCode(r));
			case "/ws/subscribers/sendsmscode": return post(m, () -> resendSmsCode(r));
			case "/ws/subscribers/setMobileId": return post(m, () -> pushToken(r));
			case "/api/v1/user/resetting-password": return get(m, () -> resetPassword(r));
			case "/ws/misc/formspecifics": return get(m, () -> formSpecifics(r));
			case "/ws/misc/minMaxDelay": return get(m, this::minMaxDelay);
			case "/ws/legalNotices": return get(m, this::legalNotices);
			case "/ws/misc/pois": return get(m, () -> pois(false));
			case "/ws/v3/misc/pois": return get(m, () -> pois(true));
			case "/ws/misc/locations": return get(m, this::fleetLocations);
			case "/ws/bookings": return m.equals("POST") ? createBooking(r) : get(m, () -> listBookings(r));
			case "/maps/api/geocode/json": return get(m, () -> geocode(r));
			case "/maps/api/place/autocomplete/json": return get(m, () -> autocomplete(r));
			case "/maps/api/place/details/json": return get(m, () -> placeDetails(r));
			case "/operator/bookings": return get(m, this::operatorBookings);
			default:
		}
		if (s.size() == 4 && r.path.startsWith("/ws/misc/address/")) {
			return get(m, () -> addressSuggestions(s.get(3)));
		}
		if (s.size() == 3 && r.path.startsWith("/ws/misc/address")) {
			return get(m, () -> addressSuggestions(""));
		}
		if (s.size() == 3 && r.path.startsWith("/ws/bookings/")) {
			return m.equals("DELETE") ? deleteBooking(r, s.get(2)) : get(m, () -> bookingDetails(r, s.get(2)));
		}
		if (s.size() == 3 && r.path.startsWith("/operator/bookings/")) {
			return post(m, () -> operate(parseId(s.get(2)), r.param("status"), number(r.param("lat")),
					number(r.param("lng")), number(r.param("wait"))));
		}
		if (s.size() == 3 && r.path.startsWith("/operator/sms/")) {
			return get(m, () -> {
				JsonObject o = new JsonObject();
				o.addProperty("userId", s.get(2));
				o.addProperty("smsCode", smsCode((int) parseId(s.get(2))));
				return o;
			});
		}
		throw new Failure(404, 404, "Service inconnu : " + r.path);
	}

	private interface Answer {
		JsonElement get();
	}

	private static JsonElement post(String method, Answer answer) {
		if (!method.equals("POST")) {
			throw new Failure(405, 405, "Méthode non prise en charge : " + method);
		}
		return answer.get();
	}

	private static JsonElement get(String method, Answer answer) {
		if (!method.equals("GET")) {
			throw new Failure(405, 405, "Méthode non prise en charge : " + method);
		}
		return answer.get();
	}

	private static long parseId(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			throw new Failure(404, 404, "Identifiant inconnu : " + text);
		}
	}

	private static Double number(String text) {
		try {
			return text.isEmpty() ? null : Double.valueOf(text);
		} catch (NumberFormatException e) {
			throw new Failure(400, 400, "Nombre attendu : " + text);
		}
	}

	private static JsonObject ok(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("statusCode", 200);
		if (message != null) {
			o.addProperty("statusMessage", message);
		}
		return o;
	}

	private String now() {
		return dateTime.format(new Date());
	}

	// ------------------------------------------------------------------ subscribers

	private Subscriber byEmail(String email) {
		for (Subscriber s : subscribers.values()) {
			if (s.email.equalsIgnoreCase(email)) {
				return s;
			}
		}
		return null;
	}

	/** The subscriber named by the request's Basic credentials; HTTP 401 otherwise. */
	private Subscriber authenticated(Request r) {
		String[] credentials = r.basicCredentials();
		Subscriber s = credentials == null ? null : byEmail(credentials[0]);
		if (s == null || !s.validated || !s.acceptsPassword(credentials[1])) {
			throw new Failure(401, 401, "Invalid user name or password");
		}
		return s;
	}

	private JsonElement login(Request r) {
		Subscriber s = byEmail(r.param("email"));
		if (s == null || !s.validated || !s.acceptsPassword(r.param("password"))) {
			throw new Failure(401, 401, "Invalid user name or password");
		}
		return s.toJson();
	}

	private JsonElement signup(Request r) {
		String email = r.param("email").toLowerCase(Locale.ROOT);
		String mobile = r.param("mobile").replaceAll("[\\s.-]", "");
		String prefix = r.param("country");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Failure(200, 400, "Adresse e-mail invalide");
		}
		if (!mobile.matches("\\d{6,12}") || !prefix.matches("\\+\\d{1,4}")) {
			throw new Failure(200, 400.5, "Numéro de mobile invalide");
		}
		Subscriber s = byEmail(email);
		if (s != null && s.validated) {
			throw new Failure(200, 400.1, "Un compte existe déjà avec cet e-mail");
		}
		if (s != null && !s.mobile.equals(mobile)) {
			throw new Failure(200, 400.6, "Cet e-mail est déjà utilisé par une inscription en cours");
		}
		if (s == null) {
			s = new Subscriber();
			s.id = nextSubscriberId++;
			subscribers.put(s.id, s);
		}
		s.email = email;
		s.mobile = mobile;
		s.prefix = prefix;
		s.title = r.param("title").equals("MME") ? "MME" : "MR";
		s.firstname = r.param("firstname");
		s.lastname = r.param("lastname");
		s.optin = r.param("optin").equals("1") ? 1 : 0;
		s.smsResends = 0;
		sendSms(s);
		JsonObject o = ok(null);
		o.addProperty("id", s.id);
		return o;
	}

	/** The SMS gateway: a new code, printed instead of sent. */
	private void sendSms(Subscriber s) {
		s.smsCode = String.format("%06d", random.nextInt(1_000_000));
		System.out.println("[SMS] to " + s.prefix + " " + s.mobile + " (subscriber " + s.id + ", " + s.email
				+ "): your code is " + s.smsCode);
	}

	private JsonElement checkSmsCode(Request r) {
		Subscriber s = subscribers.get((int) parseId(r.param("userId")));
		if (s == null || s.smsCode == null) {
			throw new Failure(200, 400, "Code incorrect");
		}
		if (!s.smsCode.equals(r.param("smsCode"))) {
			throw new Failure(401, 401, "Code SMS incorrect");
		}
		s.smsCode = null;
		s.validated = true;
		if (!r.param("password").isEmpty()) {
			s.password = r.param("password");
		}
		byte[] token = new byte[16];
		random.nextBytes(token);
		StringBuilder hex = new StringBuilder();
		for (byte b : token) {
			hex.append(String.format("%02x", b));
		}
		s.tokenPassword = hex.toString();
		JsonObject o = s.toJson();
		o.addProperty("tokenPassword", s.tokenPassword);
		return o;
	}

	private JsonElement resendSmsCode(Request r) {
		Subscriber s = subscribers.get((int) parseId(r.param("userId")));
		if (s == null || s.validated) {
			throw new Failure(404, 404, "Aucune inscription en attente pour cet identifiant");
		}
		if (s.smsResends >= MAX_SMS_RESENDS) {
			throw new Failure(403, 403, "Trop de demandes de renvoi du code SMS");
		}
		s.smsResends++;
		sendSms(s);
		return ok("Code SMS envoyé");
	}

	private JsonElement pushToken(Request r) {
		Subscriber s = authenticated(r);
		s.mobileType = r.param("mobileType");
		s.mobileToken = r.param("mobileToken");
		s.versionNumber = r.param("versionNumber");
		return ok(null);
	}

	private JsonElement resetPassword(Request r) {
		String email = r.param("email");
		if (email.isEmpty()) {
			throw new Failure(400, 400, "E-mail manquant");
		}
		Subscriber s = byEmail(email);
		System.out.println("[MAIL] " + (s != null && s.validated ? "password reset link sent to " + email
				: "password reset asked for " + email + ", which has no account"));
		return ok("Si un compte existe pour cet e-mail, un lien de réinitialisation lui a été envoyé");
	}

	/** The SMS code last sent to a subscriber and not yet used (the operator's and a test's view of the gateway). */
	public synchronized String smsCode(int userId) {
		Subscriber s = subscribers.get(userId);
		if (s == null || s.smsCode == null) {
			throw new Failure(404, 404, "Aucun code SMS en attente pour " + userId);
		}
		return s.smsCode;
	}

	// ------------------------------------------------------------------ static lists

	private JsonElement formSpecifics(Request r) {
		JsonObject all = data.getAsJsonObject("formspecifics");
		String language = r.param("language").toLowerCase(Locale.ROOT);
		return all.has(language) ? all.get(language) : all.get(data.get("defaultLanguage").getAsString());
	}

	private JsonElement minMaxDelay() {
		JsonObject o = ok(null);
		o.addProperty("minDelay", data.get("minDelay").getAsInt());
		o.addProperty("maxDelay", data.get("maxDelayDays").getAsInt());
		return o;
	}

	private JsonElement legalNotices() {
		JsonObject o = ok(null);
		o.addProperty("text", data.get("legalNotices").getAsString());
		return o;
	}

	private JsonElement pois(boolean v3) {
		JsonArray list = new JsonArray();
		for (Gazetteer.Entry e : gazetteer.pois()) {
			list.add(Gazetteer.poi(e, v3));
		}
		if (v3) {
			return list;
		}
		JsonObject o = ok(null);
		o.add("pois", list);
		return o;
	}

	private JsonElement addressSuggestions(String text) {
		JsonArray list = new JsonArray();
		for (Gazetteer.Hit h : gazetteer.search(text, 10)) {
			list.add(gazetteer.suggestion(h));
		}
		JsonObject o = ok(null);
		o.add("suggestions", list);
		return o;
	}

	private JsonElement fleetLocations() {
		JsonArray list = new JsonArray();
		for (Taxi t : fleet) {
			JsonObject o = new JsonObject();
			o.addProperty("cabId", t.cabId);
			o.addProperty("latitude", t.lat);
			o.addProperty("longitude", t.lng);
			o.addProperty("status", t.bookingId == 0 ? "free" : "occupied");
			list.add(o);
		}
		JsonObject o = ok(null);
		o.add("locations", list);
		return o;
	}

	// ------------------------------------------------------------------ Google web APIs

	private JsonElement geocode(Request r) {
		List<Gazetteer.Hit> hits;
		// Google's Geocoding API answers REQUEST_DENIED to a request without a valid key; this
		// stub reads no key parameter and answers every request from the gazetteer.
		if (!r.param("latlng").isEmpty()) {
			String[] latlng = r.param("latlng").split(",");
			// Google's Geocoding API reports a malformed latlng as status INVALID_REQUEST in an
			// HTTP 200 answer; this stub answers HTTP 400 with statusCode and statusMessage and no
			// status field.
			if (latlng.length != 2) {
				throw new Failure(400, 400, "latlng attendu sous la forme LAT,LNG");
			}
			hits = gazetteer.nearest(number(latlng[0].trim()), number(latlng[1].trim()), 5, 5.0);
		} else {
			hits = gazetteer.search(r.param("address"), 5);
		}
		JsonArray results = new JsonArray();
		for (Gazetteer.Hit h : hits) {
			results.add(gazetteer.geocodeResult(h));
		}
		JsonObject o = new JsonObject();
		o.addProperty("status", hits.isEmpty() ? "ZERO_RESULTS" : "OK");
		o.add("results", results);
		return o;
	}

	private JsonElement autocomplete(Request r) {
		JsonArray predictions = new JsonArray();
		// Google's Places Autocomplete answers REQUEST_DENIED without a valid key; this stub
		// ignores any key and always searches the gazetteer.
		for (Gazetteer.Hit h : gazetteer.search(r.param("input"), 5)) {
			predictions.add(gazetteer.prediction(h));
		}
		JsonObject o = new JsonObject();
		o.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
		o.add("predictions", predictions);
		return o;
	}

	private JsonElement placeDetails(Request r) {
		// Google's Place Details answers REQUEST_DENIED without a valid key; this stub ignores any
		// key and looks the place id up in the gazetteer only.
		Gazetteer.Hit h = gazetteer.byPlaceId(r.param("place_id"));
		JsonObject o = new JsonObject();
		o.addProperty("status", h == null ? "NOT_FOUND" : "OK");
		if (h != null) {
			o.add("result", gazetteer.details(h));
		}
		return o;
	}

	// ------------------------------------------------------------------ bookings

	private JsonElement createBooking(Request r) {
		Subscriber s = authenticated(r);
		Booking b = new Booking();
		b.city = r.param("address[city]");
		b.street = r.param("address[street]");
		if (b.city.isEmpty() || b.street.isEmpty()) {
			throw new Failure(200, 400, "Adresse de prise en charge incomplète");
		}
		b.streetType = r.param("address[streetType]");
		b.number = r.param("address[number]");
		b.zipcode = (int) (double) orZero(number(r.param("address[zipcode]")));
		b.depLat = orZero(number(r.param("address[latitude]")));
		b.depLng = orZero(number(r.param("address[longitude]")));
		if (b.depLat == 0 && b.depLng == 0) {
			// a manual or saved address comes without coordinates: the gazetteer places it
			List<Gazetteer.Hit> hits = gazetteer.search(b.streetType + " " + b.street + " " + b.number + " " + b.city, 1);
			if (!hits.isEmpty()) {
				b.depLat = hits.get(0).entry.lat;
				b.depLng = hits.get(0).entry.lng;
			}
		}
		JsonObject zone = data.getAsJsonObject("zone");
		if ((b.depLat != 0 || b.depLng != 0) && (b.depLat < zone.get("south").getAsDouble() || b.depLat > zone.get("north").getAsDouble()
				|| b.depLng < zone.get("west").getAsDouble() || b.depLng > zone.get("east").getAsDouble())) {
			throw new Failure(200, 400, "Adresse de prise en charge hors de la zone desservie");
		}
		if (r.param("address[isPOI]").equals("true")) {
			b.poiDesignation = r.param("address[poi_designation]");
			b.poiPrecision = r.param("address[poi_precision]");
		}
		b.bookingDatetime = r.param("bookingDatetime");
		if (!b.bookingDatetime.isEmpty()) {
			checkBookingDate(b.bookingDatetime);
		}
		b.specificIds = checkSpecifics(r, s);
		b.message = r.param("message");
		b.firstname = r.param("firstname").isEmpty() ? s.firstname : r.param("firstname");
		b.lastname = r.param("lastname").isEmpty() ? s.lastname : r.param("lastname");
		b.clientReference = r.param("clientreference");
		b.destination = r.param("destination");
		b.destLat = orZero(number(r.param("destinationLatitude")));
		b.destLng = orZero(number(r.param("destinationLongitude")));

		b.id = nextBookingId++;
		b.userId = s.id;
		b.callDatetime = now();
		s.lastCall = b.callDatetime;
		bookings.put(b.id, b);
		System.out.println("[BOOKING] " + b.id + " by " + s.email + ": " + b.number + " " + b.streetType + " " + b.street + ", "
				+ b.city + (b.bookingDatetime.isEmpty() ? " (now)" : " (for " + b.bookingDatetime + ")")
				+ (b.destination.isEmpty() ? "" : " to " + b.destination) + ", options " + b.specificIds);
		JsonObject o = ok(null);
		o.add("booking", b.toJson());
		return o;
	}

	private static double orZero(Double d) {
		return d == null ? 0 : d;
	}

	/** A later booking must fall between the minimum delay (less the app's own 5-minute margin) and the maximum delay. */
	private void checkBookingDate(String text) {
		Date date;
		try {
			date = dateTime.parse(text);
		} catch (ParseException e) {
			throw new Failure(200, 400, "Date de réservation illisible : " + text);
		}
		long now = System.currentTimeMillis();
		int minDelay = data.get("minDelay").getAsInt();
		if (date.getTime() < now + Math.max(0, minDelay - 5) * 60_000L) {
			throw new Failure(200, 400, "La réservation doit être faite au moins " + minDelay + " minutes à l'avance");
		}
		if (date.getTime() > now + (data.get("maxDelayDays").getAsInt() + 1) * 86_400_000L) {
			throw new Failure(200, 400, "La réservation ne peut pas dépasser " + data.get("maxDelayDays").getAsInt() + " jours");
		}
	}

	/** The options chosen (specifics[category]=id), checked against the option lists and the account; "1,20" form. */
	private String checkSpecifics(Request r, Subscriber s) {
		List<String> ids = new ArrayList<>();
		boolean payment = false;
		for (Map.Entry<String, List<String>> field : r.params.entrySet()) {
			if (!field.getKey().startsWith("specifics[") || !field.getKey().endsWith("]")) {
				continue;
			}
			String category = field.getKey().substring(10, field.getKey().length() - 1);
			for (String value : field.getValue()) {
				long id = parseId(value);
				if (id == CARD_SPECIFIC) {
					throw new Failure(200, 400.8, "Aucune carte bancaire enregistrée");
				}
				boolean known = specifics.getOrDefault(category, List.of()).contains(id)
						|| (id == DEMO_SPECIFIC && category.equals("spe6"));
				if (!known) {
					throw new Failure(200, 400, "Option inconnue : " + category + " " + id);
				}
				if (id == DEFERRED_SPECIFIC && s.deferredPayment != 1) {
					throw new Failure(200, 400, "La facturation différée n'est pas autorisée pour ce compte");
				}
				if (id == HIGH_END_SPECIFIC && s.serviceCode.isEmpty()) {
					throw new Failure(200, 400, "Le véhicule haut de gamme est réservé aux abonnés");
				}
				payment |= category.equals("spe1");
				ids.add(String.valueOf(id));
			}
		}
		if (!payment) {
			throw new Failure(200, 400, "Mode de paiement requis");
		}
		return String.join(",", ids);
	}

	private Booking ownBooking(Request r, String idText) {
		Subscriber s = authenticated(r);
		Booking b = bookings.get(parseId(idText));
		if (b == null || b.userId != s.id) {
			throw new Failure(200, 404, "Réservation introuvable");
		}
		return b;
	}

	private JsonElement listBookings(Request r) {
		Subscriber s = authenticated(r);
		JsonObject list = new JsonObject();
		for (Booking b : bookings.values()) {
			if (b.userId == s.id) {
				list.add(String.valueOf(b.id), b.toJson());
			}
		}
		JsonObject o = ok(null);
		o.add("bookings", list);
		return o;
	}

	private JsonElement bookingDetails(Request r, String idText) {
		JsonObject o = ok(null);
		o.add("booking", ownBooking(r, idText).toJson());
		return o;
	}

	private JsonElement deleteBooking(Request r, String idText) {
		Booking b = ownBooking(r, idText);
		if (b.isOver() || !b.onBoardDatetime.isEmpty()) {
			throw new Failure(200, 400, "Cette réservation ne peut plus être annulée");
		}
		b.status = "SU";
		release(b);
		System.out.println("[BOOKING] " + b.id + " cancelled by the customer");
		return ok("Réservation annulée");
	}

	// ------------------------------------------------------------------ dispatcher (operator)

	private JsonElement operatorBookings() {
		JsonArray list = new JsonArray();
		for (Booking b : bookings.values()) {
			JsonObject o = b.toJson();
			o.addProperty("userEmail", subscribers.get(b.userId).email);
			o.addProperty("cabId", b.cabId);
			list.add(o);
		}
		JsonObject o = ok(null);
		o.add("bookings", list);
		return o;
	}

	/**
	 * The dispatcher's move on a booking: status "accept" (a later booking is confirmed, an
	 * immediate one gets a taxi), "send" (the nearest free taxi is sent), "arrived", "onboard",
	 * "end", "reject", or any status code as is; lat/lng move the driver; wait sets the minutes
	 * until the taxi arrives. Each may be null. Answers {"booking": {...}}.
	 */
	public synchronized JsonObject operate(long bookingId, String status, Double lat, Double lng, Double wait) {
		Booking b = bookings.get(bookingId);
		if (b == null) {
			throw new Failure(404, 404, "Réservation introuvable : " + bookingId);
		}
		if (status != null && !status.isEmpty()) {
			switch (status.toLowerCase(Locale.ROOT)) {
				case "accept":
					if (b.bookingDatetime.isEmpty()) {
						dispatch(b);
					} else {
						b.status = "02";
						b.confirmedDatetime = now();
					}
					break;
				case "send":
					dispatch(b);
					break;
				case "arrived":
					dispatch(b);
					b.onSiteDatetime = now();
					moveDriver(b, b.depLat, b.depLng);
					break;
				case "onboard":
					dispatch(b);
					b.onBoardDatetime = now();
					break;
				case "end":
					b.status = "Z1";
					if (b.destLat != 0 || b.destLng != 0) {
						moveDriver(b, b.destLat, b.destLng);
					}
					break;
				case "reject":
					b.status = "A2";
					break;
				default:
					b.status = status.toUpperCase(Locale.ROOT);
			}
		}
		if (lat != null && lng != null) {
			moveDriver(b, lat, lng);
		}
		if (wait != null) {
			b.waitingForDriver = (int) (double) wait;
		}
		if (b.isOver()) {
			release(b);
		}
		System.out.println("[DISPATCH] booking " + b.id + ": status " + b.status + (b.cabId.isEmpty() ? "" : ", taxi " + b.cabId
				+ " at " + b.driverLat + "," + b.driverLng));
		JsonObject o = ok(null);
		o.add("booking", b.toJson());
		return o;
	}

	/** Sends the free taxi nearest to the pickup, once, and estimates its arrival from the distance. */
	private void dispatch(Booking b) {
		b.status = "11";
		if (b.confirmedDatetime.isEmpty()) {
			b.confirmedDatetime = now();
		}
		if (!b.cabId.isEmpty()) {
			return;
		}
		Taxi best = null;
		for (Taxi t : fleet) {
			if (t.bookingId == 0 && (best == null
					|| Gazetteer.km(b.depLat, b.depLng, t.lat, t.lng) < Gazetteer.km(b.depLat, b.depLng, best.lat, best.lng))) {
				best = t;
			}
		}
		if (best == null) {
			throw new Failure(409, 409, "Aucun taxi libre");
		}
		best.bookingId = b.id;
		b.cabId = best.cabId;
		b.driverCode = best.cabId;
		b.brandCar = best.brandCar;
		b.modelCar = best.modelCar;
		b.colorCar = best.colorCar;
		b.driverLat = best.lat;
		b.driverLng = best.lng;
		b.waitingForDriver = Math.max(1, (int) Math.ceil(Gazetteer.km(b.depLat, b.depLng, best.lat, best.lng) / KM_PER_MINUTE));
	}

	private void moveDriver(Booking b, double lat, double lng) {
		b.driverLat = lat;
		b.driverLng = lng;
		for (Taxi t : fleet) {
			if (t.bookingId == b.id) {
				t.lat = lat;
				t.lng = lng;
			}
		}
	}

	private void release(Booking b) {
		for (Taxi t : fleet) {
			if (t.bookingId == b.id) {
				t.bookingId = 0;
			}
		}
	}
}
