/*
 * Holds a user's identity, contact details, subscription identifiers, profile, configuration and
 * saved addresses, all filled by a single constructor. isSubscribeUser decides subscription from
 * serviceID alone, and hasDiffere adds the profile's deferredPayment code to that. serviceID,
 * companyID, subscriberCode, mobilePrefix, config and lastCallDate have getters but no setters, so
 * only the constructor sets them.
 */
package com.selrolin.android.model;

import java.util.ArrayList;
import java.util.Date;

import net.cysalix.android.common.helper.Utilities;

/**
 * The model User
 */
public class User {
	int id = 0;
	String title = "";
	String name = "";
	String firstname = "";
	String lastname = "";
	String mobile = "";
	String email = "";
	int optin = 0;
	int type = 0;
	/**
	 * The constructor doesn't take this, so it stays "" until setPassword is called.
	 */
	String password = "";
	String mobilePrefix = "";
	String companyID;
	String serviceID;
	/**
	 * The constructor always overwrites this epoch default with its argument, which may itself be
	 * null.
	 */
	Date lastCallDate = new Date(0);

	String subscriberCode;
	/**
	 * The constructor doesn't set this either, so it stays null until setTokenPassword is called.
	 */
	String tokenPassword;
	boolean akosCBUser;
	
	UserProfile profile;
	UserConfig config;
	ArrayList<PreferenceAddress> preferenceAddresses;
	Address subscriberAddress;

	/**
	 * Stores each argument as given; the lists and objects are kept by reference.
	 */
	public User(int id, String title, String name, String firstname, String lastname, String mobile,
			String email, boolean akosCBUser, int optin, int type, UserProfile profile, UserConfig config,  ArrayList<PreferenceAddress> preferenceAddresses, Address subscriberAddress, String serviceID, String subscriberCode, String companyID, String mobilePrefix, Date lastCallDate) {
		this.id = id;
		this.title = title;
		this.name = name;
		this.firstname = firstname;
		this.lastname = lastname;
		this.mobile = mobile;
		this.email = email;
		this.akosCBUser = akosCBUser;
		this.optin = optin;
		this.type = type;
		this.profile = profile;
		this.config = config;
		this.preferenceAddresses = preferenceAddresses;
		this.subscriberAddress = subscriberAddress;
		this.serviceID = serviceID;
		this.subscriberCode = subscriberCode;
		this.companyID = companyID;
		this.mobilePrefix = mobilePrefix;
		this.lastCallDate = lastCallDate;
	}
	
	public boolean isSubscribeUser() {
		// The result depends only on serviceID, as judged by Utilities.isNullString.
		return !Utilities.isNullString(getServiceID());
	}
	
	public boolean hasDiffere(){
		// Short-circuits, so a non-subscriber or a null profile gives false without reading the
		// profile. Only a deferredPayment of exactly 1 counts; 0 or 2 gives false.
		return isSubscribeUser() && profile != null && profile.getDeferredPayment() == 1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getOptin() {
		return optin;
	}

	public void setOptin(int optin) {
		this.optin = optin;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public UserProfile getProfile() {
		return profile;
	}

	public void setProfile(UserProfile profile) {
		this.profile = profile;
	}

	public ArrayList<PreferenceAddress> getPreferenceAddresses() {
		return preferenceAddresses;
	}

	public void setPreferenceAddresses(ArrayList<PreferenceAddress> preferenceAddresses) {
		this.preferenceAddresses = preferenceAddresses;
	}

	public Address getSubscriberAddress() {
		return subscriberAddress;
	}

	public void setSubscriberAddress(Address subscriberAddress) {
		this.subscriberAddress = subscriberAddress;
	}

	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * The user name is the email field itself.
	 */
	public String getUserName() {
		return email;
	}

	public String getServiceID() {
		return serviceID;
	}

	public String getCompanyID() {
		return companyID;
	}

	public void setTokenPassword(String tokenPassword) {
		this.tokenPassword = tokenPassword;
	}
	
	public String getTokenPassword() {
		return tokenPassword;
	}

	public String getSubscriberCode() {
		return subscriberCode;
	}

	public String getMobilePrefix() {
		return mobilePrefix;
	}

	public UserConfig getConfig() {
		return config;
	}

	public boolean isAkosCBUser() {
		return akosCBUser;
	}

	public void setAkosCBUser(boolean akosCBUser) {
		this.akosCBUser = akosCBUser;
	}

	public Date getLastCallDate() {
		return lastCallDate;
	}

}
