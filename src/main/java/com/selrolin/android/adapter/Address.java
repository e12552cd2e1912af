package com.selrolin.android.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the address search list: a place prediction (GOOGLE), a point of interest (POI) or a
 * saved address (FAV). POI and FAV rows wrap their model address; GOOGLE rows carry only texts and
 * the place id.
 */
public class Address implements Parcelable {

	public enum TypeAddress {GOOGLE, POI, FAV}

	/**
	 * Chooses the row icon; null is shown as DEFAULT.
	 */
	public enum TypeLoc {AEROPORT, TRAIN, FAV, DEFAULT}

	private String primaryText;
	private String secondaryText;
	private String fullText;
	private String placeId;
	private TypeAddress typeAddress;
	private TypeLoc typeLoc;
	private double latitude;
	private double longitude;
	/**
	 * Search score, higher first.
	 */
	private Double pct;
	/**
	 * Set only for POI and FAV rows. It stays null for GOOGLE rows.
	 */
	private com.selrolin.android.model.Address address;

	public Address() {
	}

	public String getPrimaryText() {
		return primaryText;
	}

	public void setPrimaryText(String primaryText) {
		this.primaryText = primaryText;
	}

	public String getSecondaryText() {
		return secondaryText;
	}

	public void setSecondaryText(String secondaryText) {
		this.secondaryText = secondaryText;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public TypeAddress getTypeAddress() {
		return typeAddress;
	}

	public void setTypeAddress(TypeAddress typeAddress) {
		this.typeAddress = typeAddress;
	}

	public TypeLoc getTypeLoc() {
		return typeLoc;
	}

	public void setTypeLoc(TypeLoc typeLoc) {
		this.typeLoc = typeLoc;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Double getPct() {
		return pct;
	}

	public void setPct(Double pct) {
		this.pct = pct;
	}

	public com.selrolin.android.model.Address getAddress() {
		return address;
	}

	public void setAddress(com.selrolin.android.model.Address address) {
		this.address = address;
	}

	/**
	 * Field order here and in the Parcel constructor must stay identical. The model address keeps
	 * its own class (POI, PreferenceAddress) through writeParcelable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(primaryText);
		dest.writeString(secondaryText);
		dest.writeString(fullText);
		dest.writeString(placeId);
		// The value -1 marks a null type. Any other value is the ordinal, which the Parcel
		// constructor uses as an index into values().
		dest.writeInt(typeAddress == null ? -1 : typeAddress.ordinal());
		dest.writeInt(typeLoc == null ? -1 : typeLoc.ordinal());
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		// writeValue, not writeDouble, because pct may be null. The type tag it writes lets null
		// come back as null.
		dest.writeValue(pct);
		dest.writeParcelable(address, flags);
	}

	protected Address(Parcel in) {
		primaryText = in.readString();
		secondaryText = in.readString();
		fullText = in.readString();
		placeId = in.readString();
		int tmpTypeAddress = in.readInt();
		// This reverses the -1 written for a null type, so both types can come back null.
		typeAddress = tmpTypeAddress == -1 ? null : TypeAddress.values()[tmpTypeAddress];
		int tmpTypeLoc = in.readInt();
		typeLoc = tmpTypeLoc == -1 ? null : TypeLoc.values()[tmpTypeLoc];
		latitude = in.readDouble();
		longitude = in.readDouble();
		// Gives back a Double, or null when pct was null.
		pct = (Double) in.readValue(Double.class.getClassLoader());
		// The model package's class loader is what lets the subclass's own CREATOR be found for a
		// POI or PreferenceAddress.
		address = in.readParcelable(com.selrolin.android.model.Address.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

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
}
