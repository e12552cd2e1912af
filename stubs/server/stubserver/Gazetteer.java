// Stand-in for Google's geocoding and place data and for the booking service's address lists:
// a small gazetteer of real streets and places around Lausanne (data file /gazetteer.json),
// searched by free text (forward) and by distance (reverse).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Gazetteer {

	/** Street type words and the abbreviations the booking service uses for them. */
	private static final Map<String, String> STREET_TYPES = Map.of("avenue", "AV", "rue", "RUE", "place", "PL",
			"chemin", "CH", "boulevard", "BD", "quai", "QUAI", "route", "RTE");
	private static final Set<String> IGNORED = new HashSet<>(Arrays.asList("de", "la", "le", "les", "du", "des", "l",
			"d", "a", "au", "aux", "et", "suisse", "switzerland", "schweiz", "svizzera"));

	static final class Entry {
		String id, name, route, number, postcode, locality, category, precision;
		/** The file's country and region unless the entry names its own (a place across the border). */
		String country, countryCode, region, regionCode;
		double lat, lng;
		int index;
		final Set<String> tokens = new HashSet<>();

		String streetType() {
			String word = route.split(" ", 2)[0];
			String abbr = STREET_TYPES.get(normalize(word));
			return abbr != null ? abbr : "";
		}

		/** The route without its street type word ("de la Gare" for "Place de la Gare"). */
		String streetName() {
			String[] parts = route.split(" ", 2);
			return STREET_TYPES.containsKey(normalize(parts[0])) && parts.length > 1 ? parts[1] : route;
		}
	}

	/** An entry as found: its house number may be the one asked for, in which case the place name no longer applies. */
	static final class Hit {
		final Entry entry;
		final String number;
		final boolean named;
		double score;

		Hit(Entry entry, String number) {
			this.entry = entry;
			this.number = number;
			this.named = entry.name != null && number.equals(entry.number);
		}

		String placeId() {
			return number.equals(entry.number) ? entry.id : entry.id + ":" + number;
		}

		String streetLine() {
			return number.isEmpty() ? entry.route : entry.route + " " + number;
		}
	}

	final String country, countryCode, region, regionCode;
	final List<Entry> entries = new ArrayList<>();

	Gazetteer(JsonObject data) {
		country = data.get("country").getAsString();
		countryCode = data.get("countryCode").getAsString();
		region = data.get("region").getAsString();
		regionCode = data.get("regionCode").getAsString();
		for (JsonElement element : data.getAsJsonArray("entries")) {
			JsonObject o = element.getAsJsonObject();
			Entry e = new Entry();
			e.id = o.get("id").getAsString();
			e.name = o.has("name") ? o.get("name").getAsString() : null;
			e.route = o.get("route").getAsString();
			e.number = o.get("number").getAsString();
			e.postcode = o.get("postcode").getAsString();
			e.locality = o.get("locality").getAsString();
			e.category = o.has("category") ? o.get("category").getAsString() : null;
			e.precision = o.has("precision") ? o.get("precision").getAsString() : "";
			e.country = o.has("country") ? o.get("country").getAsString() : country;
			e.countryCode = o.has("countryCode") ? o.get("countryCode").getAsString() : countryCode;
			e.region = o.has("region") ? o.get("region").getAsString() : region;
			e.regionCode = o.has("regionCode") ? o.get("regionCode").getAsString() : regionCode;
			e.lat = o.get("lat").getAsDouble();
			e.lng = o.get("lng").getAsDouble();
			e.index = entries.size() + 1;
			String text = (e.name != null ? e.name : "") + " " + e.route + " " + e.locality + " " + e.postcode;
			e.tokens.addAll(tokens(text));
			e.tokens.add(e.streetType().toLowerCase(Locale.ROOT));
			entries.add(e);
		}
	}

	static JsonObject read(String resource) {
		try (Reader reader = new InputStreamReader(Gazetteer.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read data file " + resource, e);
		}
	}

	static String normalize(String s) {
		String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return n.replaceAll("[^a-z0-9]+", " ").trim();
	}

	static List<String> tokens(String s) {
		List<String> list = new ArrayList<>();
		for (String t : normalize(s).split(" ")) {
			if (!t.isEmpty() && !IGNORED.contains(t)) {
				list.add(t);
			}
		}
		return list;
	}

	/**
	 * Entries whose words cover every word of the text (a word may be the start of an entry's
	 * word), best first. A house number that differs from the entry's is kept as the number asked
	 * for; four digits are taken as a postcode.
	 */
	List<Hit> search(String text, int limit) {
		List<String> query = tokens(text);
		List<Hit> hits = new ArrayList<>();
		if (query.isEmpty()) {
			return hits;
		}
		for (Entry e : entries) {
			String number = e.number;
			double score = 0;
			boolean all = true;
			for (String t : query) {
				if (t.matches("\\d{4}")) {
					all = t.equals(e.postcode);
					score += 2;
				} else if (t.matches("\\d{1,3}[a-z]?")) {
					score += t.equals(e.number) ? 3 : 0;
					number = t;
				} else if (e.tokens.contains(t)) {
					score += 2;
				} else if (e.tokens.stream().anyMatch(w -> w.startsWith(t))) {
					score += 1;
				} else {
					all = false;
				}
				if (!all) {
					break;
				}
			}
			if (all) {
				Hit hit = new Hit(e, number);
				hit.score = score + (hit.named ? 0.5 : 0);
				hits.add(hit);
			}
		}
		hits.sort(Comparator.comparingDouble((Hit h) -> -h.score));
		// the same street and number found through two entries is one address
		Map<String, Hit> unique = new LinkedHashMap<>();
		for (Hit h : hits) {
			unique.putIfAbsent(h.streetLine() + "|" + h.entry.locality, h);
		}
		List<Hit> result = new ArrayList<>(unique.values());
		return result.subList(0, Math.min(limit, result.size()));
	}

	/** Entries within maxKm of the point, nearest first. */
	List<Hit> nearest(double lat, double lng, int limit, double maxKm) {
		List<Hit> hits = new ArrayList<>();
		for (Entry e : entries) {
			Hit hit = new Hit(e, e.number);
			hit.score = km(lat, lng, e.lat, e.lng);
			if (hit.score <= maxKm) {
				hits.add(hit);
			}
		}
		hits.sort(Comparator.comparingDouble((Hit h) -> h.score));
		return hits.subList(0, Math.min(limit, hits.size()));
	}

	Hit byPlaceId(String placeId) {
		String[] parts = placeId.split(":", 2);
		for (Entry e : entries) {
			if (e.id.equals(parts[0])) {
				return new Hit(e, parts.length > 1 ? parts[1] : e.number);
			}
		}
		return null;
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- answers in the shapes the callers read ----

	String formattedAddress(Hit h) {
		return h.streetLine() + ", " + h.entry.postcode + " " + h.entry.locality + ", " + h.entry.country;
	}

	private static JsonObject location(Entry e) {
		// Only the point is given; Google's geocoding geometry also carries location_type and a
		// viewport, which these answers leave out.
		JsonObject location = new JsonObject();
		location.addProperty("lat", e.lat);
		location.addProperty("lng", e.lng);
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);
		return geometry;
	}

	private static JsonObject component(String longName, String shortName, String... types) {
		JsonObject c = new JsonObject();
		c.addProperty("long_name", longName);
		c.addProperty("short_name", shortName);
		JsonArray array = new JsonArray();
		for (String type : types) {
			array.add(type);
		}
		c.add("types", array);
		return c;
	}

	/** One result of Google's geocoding answer. */
	JsonObject geocodeResult(Hit h) {
		Entry e = h.entry;
		JsonArray components = new JsonArray();
		if (h.named) {
			components.add(component(e.name, e.name, "point_of_interest", "establishment"));
		}
		if (!h.number.isEmpty()) {
			components.add(component(h.number, h.number, "street_number"));
		}
		components.add(component(e.route, e.route, "route"));
		components.add(component(e.locality, e.locality, "locality", "political"));
		components.add(component(e.region, e.regionCode, "administrative_area_level_1", "political"));
		components.add(component(e.country, e.countryCode, "country", "political"));
		components.add(component(e.postcode, e.postcode, "postal_code"));
		JsonObject result = new JsonObject();
		result.add("address_components", components);
		result.addProperty("formatted_address", formattedAddress(h));
		result.add("geometry", location(e));
		result.addProperty("place_id", h.placeId());
		JsonArray types = new JsonArray();
		types.add(h.named ? "point_of_interest" : "street_address");
		result.add("types", types);
		return result;
	}

	/** One prediction of the Places autocomplete answer. */
	JsonObject prediction(Hit h) {
		String main = h.named ? h.entry.name : h.streetLine();
		String secondary = (h.named ? h.streetLine() + ", " : "") + h.entry.postcode + " " + h.entry.locality + ", " + h.entry.country;
		JsonObject formatting = new JsonObject();
		formatting.addProperty("main_text", main);
		formatting.addProperty("secondary_text", secondary);
		JsonObject p = new JsonObject();
		p.addProperty("place_id", h.placeId());
		p.addProperty("description", main + ", " + secondary);
		p.add("structured_formatting", formatting);
		return p;
	}

	/** The result of the Places details answer. */
	JsonObject details(Hit h) {
		JsonObject r = new JsonObject();
		r.addProperty("place_id", h.placeId());
		r.addProperty("name", h.named ? h.entry.name : h.streetLine());
		r.addProperty("formatted_address", formattedAddress(h));
		r.add("geometry", location(h.entry));
		return r;
	}

	/** A manual address suggestion of the booking service (no coordinates). */
	JsonObject suggestion(Hit h) {
		JsonObject s = new JsonObject();
		s.addProperty("id", h.entry.index);
		s.addProperty("number", h.number);
		s.addProperty("streetType", h.entry.streetType());
		s.addProperty("street", h.entry.streetName().toUpperCase(Locale.FRENCH));
		s.addProperty("city", h.entry.locality.toUpperCase(Locale.FRENCH));
		s.addProperty("zipcode", Integer.parseInt(h.entry.postcode));
		return s;
	}

	List<Entry> pois() {
		List<Entry> list = new ArrayList<>();
		for (Entry e : entries) {
			if (e.category != null) {
				list.add(e);
			}
		}
		return list;
	}

	/** A point of interest; v3 is the shape of the newer list (Gson field names of the app's model). */
	static JsonObject poi(Entry e, boolean v3) {
		JsonObject p = new JsonObject();
		p.addProperty("id", e.index);
		p.addProperty("category", e.category);
		p.addProperty("label", e.name);
		p.addProperty("city", e.locality);
		p.addProperty(v3 ? "number" : "streetNumber", e.number);
		p.addProperty("street", e.streetName());
		p.addProperty(v3 ? "typeStreet" : "streetType", e.streetType());
		p.addProperty("zipcode", Integer.parseInt(e.postcode));
		p.addProperty("latitude", e.lat);
		p.addProperty("longitude", e.lng);
		p.addProperty("precision", e.precision);
		return p;
	}
}
