/*
 * Declares the three server calls that Retrofit turns into HTTP requests against the base URL set
 * in AkosbookingClient: a password-reset GET with query parameters, a price-estimate POST with a
 * Gson-serialized body, and a GET returning a list of POIs.
 */
package com.selrolin.android.retrofit;

import com.selrolin.android.GlobalConsts;
import com.selrolin.android.model.EstimatePrice;
import com.selrolin.android.model.EstimatePriceResponse;
import com.selrolin.android.model.POI;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AkosbookingInterface {

    @GET(GlobalConsts.SERVICES_RESETTING_PASSWORD)
    Call<ResponseBody> resettingPassword(
            @Query("email") final String email,
            @Query("urlRedirect") final String urlRedirect);

    /**
     * The leading slash resolves this path from the host root, ignoring any path part of the base
     * URL.
     */
    @POST("/ws/misc/v1/estimatePrice")
    Call<EstimatePriceResponse> calcPrice(@Body EstimatePrice body);

    @GET(GlobalConsts.SERVICES_POIS_V3)
    Call<List<POI>> getListPoi();
}
