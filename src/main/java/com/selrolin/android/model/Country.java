/*
 * Holds a country's name, telephone prefix and code in final fields that are set once by the
 * constructor. equals and hashCode both use all three values, so two instances built from the same
 * strings behave as one key in sets and maps.
 */
package com.selrolin.android.model;

public class Country {

    private final String telephonePrefix;
    private final String country;
    private final String countryCode;

    public Country(final String telephonePrefix, final String country, final String countryCode) {
        this.telephonePrefix = telephonePrefix;
        this.country = country;
        this.countryCode = countryCode;

    }

    public String getTelephonePrefix() {
        return telephonePrefix;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof  Country && getCountry().equals(((Country)o).getCountry()) && getTelephonePrefix().equals(((Country)o).getTelephonePrefix())
                && getCountryCode().equals(((Country)o).getCountryCode()))
            return true;
        else return false;
    }

    @Override
    public int hashCode() {
        // Adds the three string hashes together; countries that are equal by equals have equal
        // strings and so equal sums.
        return getCountryCode().hashCode() + getCountry().hashCode() + getTelephonePrefix().hashCode();
    }
}
