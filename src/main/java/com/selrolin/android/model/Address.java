/*
 * Holds one address that can be built from explicit fields, from the platform geocoder's Address
 * or from a geocoding API result, the last two also setting coordinates and marking it as a
 * geocoded address. The getters assemble differently formatted labels for each screen from the
 * number, street type, street, zip code, city and label, skipping some parts when empty. Street
 * type is resolved from typeStreet with streetType as fallback, then turned into display text by
 * AddressesManager. Parcel writing and reading go through the fields in one fixed order that both
 * sides must share.
 */
package com.selrolin.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrolin.android.controller.managers.AddressesManager;
import com.selrolin.android.model.googleApis.ResultGeocode;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import net.cysalix.android.common.helper.Utilities;

public class Address implements Parcelable {

    /**
     * -1 means no id; only the six-argument constructor and the Parcel constructor assign another
     * value.
     */
    long id = -1;
    /**
     * Gson fills this from either the "number" or the "streetNumber" JSON key.
     */
    @SerializedName(value = "number", alternate = {"streetNumber"})
    String number = "";
    String typeStreet = "";
    String street = "";
    String city = "";
    /**
     * 0 means no postal code: the labels that test getZipcode() > 0 leave it out.
     */
    int zipcode = 0;
    String addressLabel = "";
    /**
     * Fallback read by getTypeStreet and getTypeStreetToScreen when typeStreet is null or empty.
     */
    String streetType = "";
    String streetType2 = "";
    protected double latitude;
    protected double longitude;
    /**
     * Null unless set; written to a parcel as -1.
     */
    protected TypeAddress typeAddress;

    protected boolean isGoogleAddress = false;

    public Address() {
    }

    public Address(long id, String number, String typeStreet, String street, String city, int zipcode) {
        this.id = id;
        this.number = number;
        this.typeStreet = typeStreet;
        this.street = street;
        this.city = city;
        this.zipcode = zipcode;
    }

    public Address(String addressLabel, String street, String city, int zipcode) {
        this.addressLabel = addressLabel;
        this.street = street;
        this.city = city;
        this.zipcode = zipcode;
    }

    public Address(String addressLabel) {
        this.addressLabel = addressLabel;
    }

    /**
     * Number, street and city take whatever the platform geocoder returns, which can be null for
     * parts it lacks. Example: postal code "75011" gives 75011, while one that isn't all digits
     * gives 0.
     */
    public Address(android.location.Address address) {
        city = address.getLocality();
        this.number = address.getSubThoroughfare();
        this.street = address.getThoroughfare();
        if (address.getPostalCode() != null) {
            try {
                zipcode = Integer.parseInt(address.getPostalCode());
            } catch (NumberFormatException e) {
                zipcode = 0;
            }
        }
        this.addressLabel = address.getAddressLine(0);
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        setGoogleAddress(true);
    }

    /**
     * Each type of each component is checked, so when two components share a type the later one
     * wins. Example: "12" typed street_number and "Rue X" typed route give number "12" and street
     * "Rue X".
     */
    public Address(ResultGeocode.Result result) {
        for (ResultGeocode.Components component : result.address_components) {
            for (String type : component.types) {
                switch (type) {
                    case "street_number":
                        number = component.long_name;
                        break;
                    case "route":
                        street = component.long_name;
                        break;
                    case "locality":
                        city = component.long_name;
                        break;
                    case "postal_code":
                        try {
                            zipcode = Integer.parseInt(component.long_name);
                        } catch (NumberFormatException e) {
                            // Non-numeric postal code: the zipcode is left unchanged.
                        }

                        break;
                    default:
                        break;
                }
            }
        }
        this.addressLabel = result.formatted_address;
        // Requires result.geometry and its location to be non-null, as they are read without a
        // check.
        this.latitude = result.geometry.location.lat;
        this.longitude = result.geometry.location.lng;
        setGoogleAddress(true);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns typeStreet when it is non-empty, otherwise streetType, which may itself be empty or
     * null.
     */
    public String getTypeStreet() {

        String result = "";
        if (typeStreet != null && !typeStreet.equals("")) {
            result = typeStreet;
        } else {
            result = streetType;
        }

        return result;
    }

    /**
     * Same choice as getTypeStreet, then mapped to display text by AddressesManager.
     */
    public String getTypeStreetToScreen() {

        String result = "";

        if (typeStreet != null && !typeStreet.equals("")) {
            result = typeStreet;
        } else {
            result = streetType;
        }

        return AddressesManager.getInstance().getStreetTypeToScreen(result);
    }

    public void setTypeStreet(String typeStreet) {
        this.typeStreet = typeStreet;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getZipcode() {
        return zipcode;
    }

    public void setZipcode(int zipcode) {
        this.zipcode = zipcode;
    }

    public long getAddressId() {
        return id;
    }

    public void setAddressLabel(String label) {
        this.addressLabel = label;
    }

    public String getAddressLabel() {

        return addressLabel;
    }

    /**
     * Example: empty label, zip 75011, street "Rue X", city "Paris" gives "75011 - Rue X - Paris";
     * a null street leaves "75011 -  - Paris".
     */
    public String getAddressLabelForLocation() {
        String result;
        if (TextUtils.isEmpty(this.addressLabel)) {
            result = getZipcode() + " - "
                    + (!Utilities.isNullString(getStreet()) ? getStreet() : (!Utilities.isNullString(this.street) ? this.street : ""))
                    + " - " + getCity();
        } else {

            result = this.addressLabel;
        }

        return result;
    }

    /**
     * Permet de determiner si l'adresse contient un numero de rue.
     *
     * @return VRAI si OUI, FAUX sinon.
     */
    public boolean hasStreetNumber() {
        return !(Utilities.isNullString(getNumber()));
    }


    /**
     * Retourne l'adresse à afficher dans l'écran des adresses détaillées.
     *
     * @return L'adresse à afficher.
     */
    public String getAddressShownInAddressManuallyScreen() {
        // Example: number "12", street "Rue X", zip 75011 gives "12 Rue X 75011"; an empty street
        // is replaced by addressLabel, and a zip of 0 or less is dropped.
        String address = "";
        address += (hasStreetNumber() ? getNumber() + " " : "");
        address += !Utilities.isNullString(this.getStreet()) ? this.getStreet() : (!Utilities.isNullString(this.addressLabel) ? this.addressLabel : "");
        address += (this.getZipcode() > 0 ? " " + this.getZipcode() : "");
        return address;
    }

    /**
     * Retourne le libellé de l'adresse pour l'AHT.
     *
     * @return L'adresse pour l'AHT.
     */
    public String getLabelForHomeScreen() {
        // Separators are always added, so with number "12", shown type "Rue", street "X", city
        // "Paris" the result is "12 Rue X - Paris", and without a number it starts with a space.
        String result = "";

        result += hasStreetNumber() ? getNumber() : "";
        result += " " + getTypeStreetToScreen();
        result += " " + getStreet();
        result += " - " + getCity();

        return result;
    }

    /**
     * Retourne le libellé de l'adresse pour l'écran de localisation.
     *
     * @return Le libellé de l'adresse pour l'écran de localisation.
     */
    public String getLabelForLocationScreen() {
        String result = "";

        // Zip is printed even when 0; example: "12, Rue X - 75011 Paris".
        result += hasStreetNumber() ? getNumber() + ", " : "";
        result += getTypeStreetToScreen();
        result += " " + getStreet();
        result += " - " + getZipcode();
        result += " " + getCity();

        return result;
    }

    /**
     * The comma is added whether or not a number exists, so without one the result starts with ",
     * ", e.g. ", Rue X - 75011 Paris".
     */
    public String getLabelForListScreen() {
        String result = "";

        result += hasStreetNumber() ? getNumber() : "";
        result += ", " + getTypeStreetToScreen();
        result += " " + getStreet();
        result += " - " + getZipcode();
        result += " " + getCity();

        return result;
    }

    /**
     * Appends each part only when present, in the order number, label, type, street, zip, city, so
     * label and street can both appear. Example: number "12", empty label, type "Rue", street "X",
     * zip 75011, city "Paris" gives "12, Rue X - 75011 Paris".
     */
    public String getAddressForGeoCode() {
        String result = "";
        if (hasStreetNumber()) {
            result += getNumber() + ", ";
        }

        if (!Utilities.isNullString(this.getAddressLabel())) {
            result += this.getAddressLabel() + " ";
        }

        String typeStreet = getTypeStreetToScreen();
        if (!Utilities.isNullString(typeStreet)) {
            result += typeStreet + " ";
        }

        String streetName = this.getStreet();
        if (!Utilities.isNullString(streetName)) {
            result += streetName + " ";
        }

        if (this.getZipcode() > 0) {
            result += "- " + this.getZipcode() + " ";
        }

        if (!Utilities.isNullString(this.getCity())) {
            result += this.getCity();
        }

        return result;
    }

    /**
     * With an empty label, returns two lines such as "12, Rue X" and "75011, Paris"; otherwise the
     * label alone.
     */
    public String getAddressForSummaryScreen() {
        String result;

        if (TextUtils.isEmpty(getAddressLabel()))
            result = (hasStreetNumber() ? getNumber() : "") + ", " + getTypeStreetToScreen() + " " + getStreet() + "\n" + getZipcode() + ", " + getCity();
        else result = getAddressLabel();

        return result;
    }


    /**
     * Indique si l'adresse est une adresse trouvée dans le géocalisation
     *
     * @return VRAI si OUI, FAUX sinon.
     */
    public boolean isGoogleAddress() {
        return isGoogleAddress;
    }

    /**
     * Modifie l'indication qu'il s'agit d'une adresse trouvée dans le géocalisation.
     *
     * @param googleAddress La nouvelle valeur.
     */
    public void setGoogleAddress(boolean googleAddress) {
        isGoogleAddress = googleAddress;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Recupere la latitude de l'adresse
     *
     * @return la latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Modifie la latitude de l'adresse.
     *
     * @param latitude la nouvelle latitude.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Recupere la longitude de l'adresse
     *
     * @return la longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Modifie la longitude de l'adresse.
     *
     * @param longitude la nouvelle longitude.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Recupere le type de l'adresse
     *
     * @return le type de l'adresse
     */
    public TypeAddress getTypeAddress() {
        return typeAddress;
    }

    /**
     * Modifie le type de l'adresse
     *
     * @param typeAddress le type de l'adresse
     */
    public void setTypeAddress(TypeAddress typeAddress) {
        this.typeAddress = typeAddress;
    }

    public enum TypeAddress {GOOGLE, POI, FAV}

    /**
     * Reads in exactly the order writeToParcel writes; adding a field means changing both methods
     * in step. A stored -1 restores a null typeAddress; any other value indexes
     * TypeAddress.values(), so it must match the enum's order at write time.
     */
    protected Address(Parcel in) {
        id = in.readLong();
        number = in.readString();
        typeStreet = in.readString();
        street = in.readString();
        city = in.readString();
        zipcode = in.readInt();
        addressLabel = in.readString();
        streetType = in.readString();
        streetType2 = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        isGoogleAddress = in.readByte() != 0;
        int tmpTypeAddress = in.readInt();
        this.typeAddress = tmpTypeAddress == -1 ? null : TypeAddress.values()[tmpTypeAddress];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(number);
        dest.writeString(typeStreet);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeInt(zipcode);
        dest.writeString(addressLabel);
        dest.writeString(streetType);
        dest.writeString(streetType2);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (isGoogleAddress ? 1 : 0));
        // Ordinal, or -1 for null, which the Parcel constructor maps back.
        dest.writeInt(this.typeAddress == null ? -1 : this.typeAddress.ordinal());
    }

    /**
     * Retourne le repère de l'adresse
     *
     * @return le repère de l'adresse
     */
    public LatLng getLatLng() {
        // Builds a new LatLng on each call; coordinates never set read as 0,0.
        return new LatLng(latitude, longitude);
    }
}
