/*
 * A point of interest built on the model Address, adding a category, a label and a precision text,
 * with coordinates set directly. It supplies display strings, a geocoding query and search text
 * for Search. It also turns itself into an adapter Address row whose location type depends on the
 * category. For Parcelable support, its three strings follow the parent's data in the parcel, and
 * the Parcel constructor reads them back in that same order.
 */
package com.selrolin.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import net.cysalix.android.common.helper.Utilities;

public class POI extends Address implements SearchInterface, Parcelable {

    private String category;
    private String label;
    private String precision;

    /**
     * The arguments are in a different order from the parent constructor: number, typeStreet,
     * street, city and zipcode are reordered when passed up. Latitude and longitude go straight
     * into the inherited fields.
     */
    public POI(long id, String category, String label, String city, String number, String street, String typeStreet, int zipcode, double longitude, double latitude, String precision) {
        super(id, number, typeStreet, street, city, zipcode);

        this.category = category;
        this.label = label;
        this.latitude = latitude;
        this.longitude = longitude;
        this.precision = precision;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabelForHomeScreen() {
        return getLabel() + " - " + getCity();
    }

    @Override
    public String getLabelForLocationScreen() {
        // The zip code appears only when positive. For example, label "Airport", zip 0 and city
        // "Nice" give "Airport -  Nice", with two spaces.
        return getLabel()
                + " - " + (getZipcode() > 0 ? getZipcode() : "")
                + " " + getCity();
    }

    @Override
    public String getLabelForListScreen() {
        // Same format as getLabelForLocationScreen.
        return getLabel()
                + " - " + (getZipcode() > 0 ? getZipcode() : "")
                + " " + getCity();
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getPrecision() {
        return precision;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public boolean hasLocation() {
        // A coordinate of exactly zero on either axis counts as no location, so any point lying on
        // the equator or on the prime meridian reads as missing.
        return latitude != 0 && longitude != 0;
    }

    @Override
    public String getAddressForGeoCode() {
        // Builds the string from the number, then the street or else the label, then the zip code,
        // then the city. Number "12", street "Rue Neuve", zip 75001 and city "Paris" give "12 Rue
        // Neuve 75001 Paris".
        String  destinationString = "";
        if(this.hasStreetNumber()) {
            destinationString += getNumber() + " ";
        }

        if(!Utilities.isNullString(getStreet())) {
            destinationString += getStreet()+" ";
        } else if(!Utilities.isNullString(getLabel())) {
            destinationString += getLabel()+ " ";
        }

        if(getZipcode() > 0) {
            destinationString += getZipcode() + " ";
        }
        // The city is skipped when the text built so far already contains it, for example when the
        // label ends with the city name; the result then keeps a trailing space.
        if(!Utilities.isNullString(getCity()) && !destinationString.contains(getCity())){
            destinationString += getCity();
        }
        return destinationString;
    }


    @Override
    public String getAddressForSummaryScreen() {
        // Same format as the location and list labels.
        return getLabel()
                + " - " + (getZipcode() > 0 ? getZipcode() : "")
                + " " + getCity();
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public com.selrolin.android.adapter.Address constructAddress() {
        com.selrolin.android.adapter.Address address = new com.selrolin.android.adapter.Address();
        address.setTypeAddress(com.selrolin.android.adapter.Address.TypeAddress.POI);
        address.setPrimaryText(label);
        address.setSecondaryText(precision);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        switch (category) {
            case "GARE":
                address.setTypeLoc(com.selrolin.android.adapter.Address.TypeLoc.TRAIN);
                break;

            case "AEROPORT":
                address.setTypeLoc(com.selrolin.android.adapter.Address.TypeLoc.AEROPORT);
                break;

            default:
                address.setTypeLoc(com.selrolin.android.adapter.Address.TypeLoc.DEFAULT);
                break;
        }
        address.setAddress(this);
        // Marks typeAddress as POI on the object that getAddress returns after the setAddress call
        // above.
        address.getAddress().typeAddress = TypeAddress.POI;
        return address;
    }

    @Override
    public String getSearchText() {
        // Appending the category lets a query word equal to the category name match every POI in
        // that category.
        return getLabel() + " " + category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent data must be written first, mirroring the read order in the Parcel constructor;
        // if the two orders differ, every field read back is shifted.
        super.writeToParcel(dest, flags);
        dest.writeString(this.category);
        dest.writeString(this.label);
        dest.writeString(this.precision);
    }

    protected POI(Parcel in) {
        super(in);
        this.category = in.readString();
        this.label = in.readString();
        this.precision = in.readString();
    }

    /**
     * Android calls this creator to rebuild POI objects, singly or as arrays, from a Parcel.
     */
    public static final Parcelable.Creator<POI> CREATOR = new Parcelable.Creator<POI>() {
        @Override
        public POI createFromParcel(Parcel source) {
            return new POI(source);
        }

        @Override
        public POI[] newArray(int size) {
            return new POI[size];
        }
    };
}
