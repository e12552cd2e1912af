/*
 * Declares one geocoding request, GET geocode/json relative to GeocodeClient's base URL, with
 * address and key as query parameters, parsed into ResultGeocode.
 */
package com.selrolin.android.retrofit;

import com.selrolin.android.model.googleApis.ResultGeocode;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GeocodeInterface {

    @GET("geocode/json")
    Call<ResultGeocode> geocode(
            @Query("address") String address,
            @Query("key") String apiKey);

}
