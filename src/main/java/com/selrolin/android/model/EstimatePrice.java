/*
 * Plain data holder with public fields for a price estimate request. The four-argument constructor
 * leaves Departement null until it is assigned directly.
 */
package com.selrolin.android.model;

import com.google.android.gms.maps.model.LatLng;

public class EstimatePrice {
    public String DepartureTimeHeureDeParis;
    public String TypeResa;
    public LatLng Origin;
    public LatLng Destination;
    public String Departement;

    public EstimatePrice() {
        super();
    }

    public EstimatePrice(String departureTimeHeureDeParis, String typeResa, LatLng origin, LatLng destination) {
        DepartureTimeHeureDeParis = departureTimeHeureDeParis;
        TypeResa = typeResa;
        Origin = origin;
        Destination = destination;
    }
}
