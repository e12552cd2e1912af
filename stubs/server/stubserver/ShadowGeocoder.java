// Stand-in for the Android Geocoder's geocoding service (Google Play services on a device) under
// Robolectric: a shadow of android.location.Geocoder, registered for every run, that asks the
// replacement server's Google-style geocode/json (base URL from the setting taxi.geocode.url) and
// turns its results into android.location.Address objects, forward (by name) and reverse (nearest
// gazetteer entries first).
package stubserver;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

	private static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/";

	@Implementation
	protected static boolean isPresent() {
		// Always true here, whatever the device runs; on Android this tells whether a geocoding
		// backend is installed, and it can be false.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		// No range check on the coordinates here, unlike Android, which throws
		// IllegalArgumentException for a latitude outside -90..90 or a longitude outside
		// -180..180.
		return geocode("latlng=" + latitude + "," + longitude, maxResults);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		// A null name fails inside URLEncoder with NullPointerException here, where Android throws
		// IllegalArgumentException.
		return geocode("address=" + URLEncoder.encode(locationName, StandardCharsets.UTF_8), maxResults);
	}

	private static List<Address> geocode(String query, int maxResults) throws IOException {
		URL url = new URL(System.getProperty("taxi.geocode.url", DEFAULT_URL) + "geocode/json?" + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(10_000);
		JsonObject answer;
		try {
			if (connection.getResponseCode() != 200) {
				throw new IOException("geocoding service answered " + connection.getResponseCode());
			}
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				answer = JsonParser.parseReader(reader).getAsJsonObject();
			}
		} finally {
			connection.disconnect();
		}
		List<Address> addresses = new ArrayList<>();
		for (JsonElement result : answer.getAsJsonArray("results")) {
			if (addresses.size() >= maxResults) {
				break;
			}
			addresses.add(toAddress(result.getAsJsonObject()));
		}
		return addresses;
	}

	private static Address toAddress(JsonObject result) {
		Address address = new Address(Locale.getDefault());
		String name = null;
		for (JsonElement element : result.getAsJsonArray("address_components")) {
			JsonObject component = element.getAsJsonObject();
			String longName = component.get("long_name").getAsString();
			for (JsonElement type : component.getAsJsonArray("types")) {
				switch (type.getAsString()) {
					case "street_number":
						address.setSubThoroughfare(longName);
						break;
					case "route":
						address.setThoroughfare(longName);
						break;
					case "locality":
						address.setLocality(longName);
						break;
					case "postal_code":
						address.setPostalCode(longName);
						break;
					case "administrative_area_level_1":
						address.setAdminArea(longName);
						break;
					case "country":
						address.setCountryName(longName);
						address.setCountryCode(component.get("short_name").getAsString());
						break;
					case "point_of_interest":
						name = longName;
						break;
					default:
				}
			}
		}
		// like the device's geocoder: the place's name, else the house number, else the street
		address.setFeatureName(name != null ? name
				: address.getSubThoroughfare() != null ? address.getSubThoroughfare() : address.getThoroughfare());
		address.setAddressLine(0, result.get("formatted_address").getAsString());
		JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
		address.setLatitude(location.get("lat").getAsDouble());
		address.setLongitude(location.get("lng").getAsDouble());
		return address;
	}
}
