/*
 * Lazily builds and caches one Retrofit implementation of GeocodeInterface in a static field, the
 * same pattern as AkosbookingClient. getInstance runs the private constructor only while the field
 * is null. Unlike that client, no callback executor is set here, and the base URL comes from a
 * system property.
 */
package com.selrolin.android.retrofit;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GeocodeClient {

    private static GeocodeInterface geocodeInterface;
    /**
     * Read once, when the class loads, from the system property taxi.geocode.url, with the Google
     * Maps API root as the default. Setting the property later has no effect. The value must end
     * with "/" for Retrofit to accept it as a base URL.
     */
    private static String URL = System.getProperty("taxi.geocode.url", "https://maps.googleapis.com/maps/api/");

    private GeocodeClient(Context context) {

        final Gson gson = new GsonBuilder()
                .create();
        OkHttpClient client =
                new OkHttpClient.Builder()
                        .cache(null)
                        .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
        geocodeInterface = retrofit.create(GeocodeInterface.class);
    }

    /**
     * Returns the cached service, creating it on the first call.
     */
    public static GeocodeInterface getInstance(Context context) {
        if (geocodeInterface == null) {
            new GeocodeClient(context);
        }
        return geocodeInterface;
    }
}
