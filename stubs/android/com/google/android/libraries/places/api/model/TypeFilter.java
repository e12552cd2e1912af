// Stand-in for com.google.android.libraries.places.api.model.TypeFilter (Google Places SDK for
// Android): the kind of prediction wanted.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    /**
     * Only ADDRESS exists here; the SDK's TypeFilter also has ESTABLISHMENT, GEOCODE, REGIONS and
     * CITIES.
     */
    ADDRESS
}
