/*
 * A user's named saved address, built on the model Address with an owner id and a display name. It
 * gives Search its name as search text. It also converts itself into an adapter row marked as a
 * favourite, showing the name above the inherited location label. Parcelling writes the owner id
 * and name after the parent's data, and the Parcel constructor reads them back in that same order.
 */
package com.selrolin.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PreferenceAddress extends Address implements SearchInterface {
    long userId;
    String name;

    public PreferenceAddress(long addressId, String number, String typeStreet, String street, String city, int zipcode, long userId, String name) {
        super(addressId, number, typeStreet, street, city, zipcode);

        this.userId = userId;
        this.name = name;
    }

    public PreferenceAddress(long userId, String name, Address address) {
        // Only the id, number, street type, street, city and zip code of the given address reach
        // the parent constructor.
        super(address.getAddressId(), address.getNumber(), address.getTypeStreet(), address.getStreet(), address.getCity(), address.getZipcode());

        this.userId = userId;
        this.name = name;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSearchText() {
        // Only the name is searched, so street or city words in a query never match a saved
        // address.
        return name;
    }

    @Override
    public com.selrolin.android.adapter.Address constructAddress() {
        com.selrolin.android.adapter.Address address = new com.selrolin.android.adapter.Address();
        address.setPrimaryText(name);
        address.setSecondaryText(getLabelForLocationScreen());
        address.setTypeAddress(com.selrolin.android.adapter.Address.TypeAddress.FAV);
        address.setTypeLoc(com.selrolin.android.adapter.Address.TypeLoc.FAV);
        address.setAddress(this);
        // Sets typeAddress to FAV on the object getAddress returns, as POI does with POI.
        address.getAddress().typeAddress = Address.TypeAddress.FAV;
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent data goes first, then userId, then name; the Parcel constructor must read in
        // exactly this order.
        super.writeToParcel(dest, flags);
        dest.writeLong(this.userId);
        dest.writeString(this.name);
    }

    protected PreferenceAddress(Parcel in) {
        super(in);
        this.userId = in.readLong();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<PreferenceAddress> CREATOR = new Parcelable.Creator<PreferenceAddress>() {
        @Override
        public PreferenceAddress createFromParcel(Parcel source) {
            return new PreferenceAddress(source);
        }

        @Override
        public PreferenceAddress[] newArray(int size) {
            return new PreferenceAddress[size];
        }
    };
}
