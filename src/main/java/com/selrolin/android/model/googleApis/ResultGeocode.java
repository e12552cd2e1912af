package com.selrolin.android.model.googleApis;

import java.util.List;

/**
 * Answer of Google's geocoding web API (geocode/json), read by Gson; field names are the JSON keys.
 */
public class ResultGeocode {

    /**
     * Gson leaves an absent key null, or 0.0 for lat and lng. Check for null before reading any
     * list.
     */
    public List<Result> results;

    public static class Result {
        public List<Components> address_components;
        public String formatted_address;
        public Geometry geometry;
    }

    public static class Components {
        public String long_name;
        public List<String> types;
    }

    public static class Geometry {
        public Location location;
    }

    public static class Location {
        public double lat;
        public double lng;
    }
}
