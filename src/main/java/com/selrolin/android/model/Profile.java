/*
 * Holds a user's profile: postal address, nationality, birthday, document review state, an account
 * status string and a blocked flag. canBeUsedForBooking is the only derived result. It depends
 * solely on the status string and the blocked flag; the document flags and refusal texts play no
 * part in it. The STATUS constants are the values the status string is compared against.
 */
package com.selrolin.android.model;

import java.util.Date;

public class Profile {
    /**
     * Possible values of the status field; only the two MANDATORY values stop booking.
     */
    public static final String STATUS_VOLUNTARY_SUBMISSION_NEEDED = "VOLUNTARY_SUBMISSION_NEEDED";
    public static final String STATUS_MANDATORY_SUBMISSION_PENDING = "MANDATORY_SUBMISSION_PENDING";
    public static final String STATUS_MANDATORY_SUBMISSION_NEEDED = "MANDATORY_SUBMISSION_NEEDED";
    public static final String STATUS_COMPLETED = "COMPLETED";
    public static final String DOCUMENTS_STATUS_BUSY = "BUSY";
    public static final String DOCUMENTS_STATUS_REFUSED = "REFUSED";

    private String addressLine1;
    private String addressLine2;
    private String city;
    private String zip;
    private String country;
    private String nationality;
    /**
     * Date is mutable and stored by reference, so changing the caller's Date object also changes
     * this profile's birthday.
     */
    private Date birthDay;
    private boolean pendingDocuments;
    private String documentsRefusedReason;
    private String documentsRefusedMessage;
    private boolean documentsRefused;
    private String status;
    private boolean blocked;

    /**
     * The parameter order differs from the field order: blocked, pendingDocuments and status come
     * first, and documentsRefused comes last. Because several arguments share a type, swapping two
     * of them still compiles and silently stores the wrong values.
     */
    public Profile(boolean blocked, boolean pendingDocuments, String status, String addressLine1,
                   String addressLine2, String city, String zip, String country, String nationality, Date birthDay,
                   String documentsRefusedReason, String documentsRefusedMessage, boolean documentsRefused) {
        this.blocked = blocked;
        this.pendingDocuments = pendingDocuments;
        this.status = status;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.city = city;
        this.zip = zip;
        this.country = country;
        this.nationality = nationality;
        this.birthDay = birthDay;
        this.documentsRefusedReason = documentsRefusedReason;
        this.documentsRefusedMessage = documentsRefusedMessage;
        this.documentsRefused = documentsRefused;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isPendingDocuments() {
        return pendingDocuments;
    }

    public void setPendingDocuments(boolean pendingDocuments) {
        this.pendingDocuments = pendingDocuments;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
    }

    public String getDocumentsRefusedReason() {
        return documentsRefusedReason;
    }

    public void setDocumentsRefusedReason(String documentsRefusedReason) {
        this.documentsRefusedReason = documentsRefusedReason;
    }

    public String getDocumentsRefusedMessage() {
        return documentsRefusedMessage;
    }

    public void setDocumentsRefusedMessage(String documentsRefusedMessage) {
        this.documentsRefusedMessage = documentsRefusedMessage;
    }

    public boolean isDocumentsRefused() {
        return documentsRefused;
    }

    public void setDocumentsRefused(boolean documentsRefused) {
        this.documentsRefused = documentsRefused;
    }

    /**
     * Example: status MANDATORY_SUBMISSION_NEEDED gives false, and VOLUNTARY_SUBMISSION_NEEDED
     * with blocked false gives true. A refused or pending document flag on its own doesn't change
     * the answer.
     */
    public boolean canBeUsedForBooking() {
        return !needsDocuments() && !isBlocked();
    }

    private boolean needsDocuments() {
        // equals is called on the constants, so a null status counts as needing no documents
        // instead of throwing.
        return STATUS_MANDATORY_SUBMISSION_PENDING.equals(status) || STATUS_MANDATORY_SUBMISSION_NEEDED.equals(status);
    }

    @Override
    public String toString() {
        // Leaves out the status, the blocked flag and both document flags, so the output shows
        // only address, identity and refusal texts.
        return "Profile{" +
                "addressLine1='" + addressLine1 + '\'' +
                ", addressLine2='" + addressLine2 + '\'' +
                ", city='" + city + '\'' +
                ", zip='" + zip + '\'' +
                ", country='" + country + '\'' +
                ", nationality='" + nationality + '\'' +
                ", birthDay=" + birthDay +
                ", documentsRefusedReason=" + documentsRefusedReason +
                ", documentsRefusedMessage=" + documentsRefusedMessage +
                '}';
    }
}
