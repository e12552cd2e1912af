// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Google Places SDK for
// Android). Asks the Places web service, whose base is the setting taxi.geocode.url (default
// https://maps.googleapis.com/maps/api/): place/autocomplete/json?input=TEXT for predictions and
// place/details/json?place_id=ID for a place. The requests run on a background thread; the tasks
// call their listeners on the main thread. The location bias and type filter of a prediction
// request are not sent: the service answers from its own area.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This is a concrete class built straight from an API key, where the real PlacesClient is an
 * interface obtained from Places.createClient after Places.initialize.
 */
public class PlacesClient {

    private static final String DEFAULT_BASE_URL = "https://maps.googleapis.com/maps/api/";

    private static final Executor BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "places");
        thread.setDaemon(true);
        return thread;
    });

    private final String apiKey;

    public PlacesClient(String apiKey) {
        this.apiKey = apiKey;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request) {
        return Tasks.call(BACKGROUND, () -> {
            // Only the query text goes out, so the session token is dropped as well, where the
            // real client sends it to tie a search's requests together.
            JSONObject answer = get("place/autocomplete/json?input=" + encode(request.query));
            List<AutocompletePrediction> predictions = new ArrayList<>();
            JSONArray items = answer.optJSONArray("predictions");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject formatting = item.optJSONObject("structured_formatting");
                predictions.add(new AutocompletePrediction(
                        item.getString("place_id"),
                        item.optString("description"),
                        formatting != null ? formatting.optString("main_text") : item.optString("description"),
                        formatting != null ? formatting.optString("secondary_text") : ""));
            }
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }

    public Task<FetchPlaceResponse> fetchPlace(final FetchPlaceRequest request) {
        return Tasks.call(BACKGROUND, () -> {
            JSONObject result = get("place/details/json?place_id=" + encode(request.placeId)).getJSONObject("result");
            LatLng latLng = null;
            if (request.placeFields.contains(Place.Field.LAT_LNG)) {
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
            }
            return new FetchPlaceResponse(new Place(latLng));
        });
    }

    /** The answer, when its status is OK or ZERO_RESULTS; else an IOException. */
    private JSONObject get(String pathAndQuery) throws Exception {
        String base = System.getProperty("taxi.geocode.url", DEFAULT_BASE_URL);
        URL url = new URL(base + pathAndQuery + "&key=" + encode(apiKey));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            // Errors fail the task with IOException or a JSON exception, where the real client
            // fails it with ApiException carrying a status code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Places: HTTP " + code + " for " + pathAndQuery);
            }
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                answer = new JSONObject(bytes.toString("UTF-8"));
            }
            String status = answer.optString("status");
            if (!status.equals("OK") && !status.equals("ZERO_RESULTS")) {
                throw new IOException("Places: " + status + " " + answer.optString("error_message"));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }
}
