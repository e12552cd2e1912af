/*
 * Fetches the points of interest with a GET request, turns each entry of the response's "pois"
 * array into a POI, and stores the list in AddressesManager before returning it. doMain runs
 * doPOIsRequest, then getParsedPOIs, then setPoisList, so each run replaces the stored list, and a
 * missing or empty array stores and returns null.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.AddressesManager;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.POI;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation used for interacting with the api to retrieve the addresses
 * which are considered as point of interest for the application, and store
 * them in the <code>AddressesManager</code>.
 */
public class POIsOperation extends BaseOperation{

    public POIsOperation(int opId, boolean showLoadingDialog, Activity cbContext) {
        super(opId, showLoadingDialog, cbContext);
    }

    @Override
    public Object doMain() throws Exception {
        CTHttpResponse response = doPOIsRequest();
        JSONObject jsonObject = new JSONObject((String) response.response);
        ArrayList<POI> pois = getParsedPOIs(jsonObject);
        AddressesManager.getInstance().setPoisList(pois);

        return pois;
    }

    /**
     * The request carries no parameters, body or user credentials, only the service path.
     */
    public CTHttpResponse doPOIsRequest() throws UnsupportedEncodingException {
        String url = Consts.URL_SERVER + Consts.SERVICES_POIS;
        String httpMethod = "GET";

        return doRequest(url, httpMethod,
                null, null, null, null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
    }

    public ArrayList<POI> getParsedPOIs(JSONObject jsObject) throws JSONException {
        ensureRequestSucceeded(jsObject);
        ArrayList<POI> pois = null;

        if(jsObject != null){
            JSONArray jsArray = jsObject.optJSONArray("pois");
            // An empty or absent array gives null rather than an empty list, so callers of the
            // result must check for null.
            if(jsArray != null && jsArray.length() > 0){
                pois = new ArrayList<>();
                for(int i=0; i<jsArray.length(); i++){
                    JSONObject jsItem = jsArray.optJSONObject(i);
                    long id = jsItem.optLong("id");
                    String category = jsItem.optString("category");
                    String label = jsItem.optString("label");
                    String city = jsItem.optString("city");
                    // A missing key gives an empty text; numbers come back as their text, such as "12".
                    String streetNumber = jsItem.optString("streetNumber");
                    String street = jsItem.optString("street");
                    String streetType = jsItem.optString("streetType");
                    // optInt gives 0 when the key is missing and converts numeric text, so "75001"
                    // becomes 75001 and "01000" becomes 1000.
                    int zipcode = jsItem.optInt("zipcode");
                    // Coordinates are read as text with a "0" fallback and then parsed, so a
                    // missing key gives 0.0 and "2.35" gives 2.35; text that is not a number
                    // throws NumberFormatException out of doMain.
                    double longitude = Double.valueOf(jsItem.optString("longitude", "0"));
                    double latitude = Double.valueOf(jsItem.optString("latitude", "0"));
                    String precision = jsItem.optString("precision");

                    pois.add(new POI(id, category, label, city, streetNumber, street, streetType, zipcode,
                            longitude, latitude, precision));
                }
            }
        }

        return pois;
    }
}
