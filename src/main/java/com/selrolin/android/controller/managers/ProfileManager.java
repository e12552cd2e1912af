package com.selrolin.android.controller.managers;

import com.selrolin.android.model.Profile;

/**
 * Holds the user's card-payment profile and, between the scan and the upload, the images of the
 * identity documents. In memory only; the images are never saved. Read and written from
 * background threads as well as the UI.
 */
public class ProfileManager {

	private static ProfileManager _instance;
	private volatile Profile profile;
	/**
	 * The setter keeps the caller's array and the getter hands out that same array, so later
	 * writes to it show through here. volatile only makes a new array reference visible across
	 * threads.
	 */
	private volatile byte[] identityCardRectoImage;
	private volatile byte[] identityCardVersoImage;
	private volatile byte[] passportImage;

	/**
	 * synchronized so two first calls on different threads cannot create two instances.
	 */
	public static synchronized ProfileManager getInstance() {
		if (_instance == null) {
			_instance = new ProfileManager();
		}
		return _instance;
	}

	/**
	 * Null when not loaded or after logout.
	 */
	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public byte[] getIdentityCardRectoImage() {
		return identityCardRectoImage;
	}

	public void setIdentityCardRectoImage(byte[] identityCardRectoImage) {
		this.identityCardRectoImage = identityCardRectoImage;
	}

	public byte[] getIdentityCardVersoImage() {
		return identityCardVersoImage;
	}

	public void setIdentityCardVersoImage(byte[] identityCardVersoImage) {
		this.identityCardVersoImage = identityCardVersoImage;
	}

	public byte[] getPassportImage() {
		return passportImage;
	}

	public void setPassportImage(byte[] passportImage) {
		this.passportImage = passportImage;
	}
}
