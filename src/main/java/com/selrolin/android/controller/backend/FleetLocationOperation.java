/*
 * Fetches current taxi positions with an unauthenticated GET and turns each entry into a Taxi with
 * an id, a LatLng and a TaxiStatus. doMain sends the request, checks the server's success status
 * and then hands the JSON to parseTaxisJson. A JSON error during parsing is logged and yields a
 * partial collection instead of an exception.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;
import android.util.Log;

import com.selrolin.android.model.Consts;
import com.selrolin.android.model.TaxiAnimation.Taxi;
import com.selrolin.android.model.TaxiAnimation.TaxiStatus;
import com.selrolin.android.model.TaxiAnimation.TimedLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetLocationOperation extends BaseOperation {
    /**
     * CABS and LOCATIONS hold the same key; parseTaxisJson reads the taxi array through CABS.
     */
    private static final String CABS = "locations";
    private static final String LOCATIONS = "locations";
    private static final String CAB_ID = "cabId";
    private static final String LONGITUDE = "longitude";
    private static final String TIMESTAMP = "timeStamp";
    private static final String CAB = "cab";
    private static final String STATUS = "status";

    private static final String LOCATION = "location";
    private static final String LATITUDE = "latitude";
    private static final String TAG = "FleetLocationOperation";
    private static int number = 0;


    public FleetLocationOperation(int id, boolean showLoading, Activity parent, LatLng location, boolean onlyFree) {
        super(id, showLoading, parent);
        this.location = location;
        this.onlyFree = onlyFree;
    }

    private LatLng location;
    private boolean onlyFree;

    @Override
    public Object doMain() throws Exception {
        Log.d(TAG, "Starting the fleet Location operation.");
        CTHttpResponse response = doLocationRequest();
        JSONObject result = new JSONObject((String) response.response);
        ensureRequestSucceeded(result);


         return parseTaxisJson(result);
    }
    private CTHttpResponse doLocationRequest(){

        return doRequest(Consts.URL_SERVER + Consts.SERVICES_FLEET_LOCATION,
                "GET"
                , null
                , null
                , null
                , null
                , ServerConnection.ResponseType.RESP_TYPE_STRING);
    }

    /**
     * Reads each entry's timeStamp as epoch milliseconds into a Joda DateTime in the default zone
     * and pairs it with latitude and longitude from the nested "location" object; any missing key
     * throws JSONException.
     */
    private List<TimedLocation> parseLocations(JSONArray jsonArray) throws JSONException {
        ArrayList<TimedLocation> cabs = new ArrayList<TimedLocation>();
        for (int i = 0; i < jsonArray.length() ; i++) {
            JSONObject cab = jsonArray.getJSONObject(i);
            Instant instant = new Instant(cab.getLong(TIMESTAMP));
            DateTime jdTime = new DateTime(instant);
            cabs.add(new TimedLocation(jdTime,new LatLng(
                    cab.getJSONObject(LOCATION).getDouble(LATITUDE)
                    ,cab.getJSONObject(LOCATION).getDouble(LONGITUDE)))
            );
        }
        return cabs;

    }

    private Collection<Taxi> parseTaxisJson(JSONObject locationsJsonObj) {

        Collection<Taxi> taxis = new ArrayList<Taxi>();

        try {
            // Each entry needs cabId, longitude, latitude and status. The status is upper-cased
            // before the enum lookup, e.g. "busy" becomes "BUSY", and an unknown name throws
            // IllegalArgumentException, which this catch does not handle.
            JSONArray jsonArray = locationsJsonObj.getJSONArray(CABS);
            for (int i = 0 ; i < jsonArray.length() ; i++) {
                JSONObject taxi = jsonArray.getJSONObject(i);

                String id      = taxi.getString(CAB_ID);
                double lng     = taxi.getDouble(LONGITUDE);
                double lat     = taxi.getDouble(LATITUDE);

                TaxiStatus status = TaxiStatus.valueOf(taxi.getString(STATUS).toUpperCase());

                taxis.add(new Taxi(id, new LatLng(lat,lng), status));
            }
        } catch (JSONException e) {
            // A JSONException stops the loop, but taxis parsed before the bad entry stay in the
            // returned collection.
            Log.e(TAG,"Error parsing Taxilocation JSON" + e.getMessage(),e);
        }
        return taxis;
    }
}
