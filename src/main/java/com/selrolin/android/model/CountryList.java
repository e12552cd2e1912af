/*
 * A list of countries that also stores a default country code. Lookups scan from the start and
 * stop at the first match: by code ignoring case, or by telephone prefix. A lookup with no match
 * returns null or -1.
 */
package com.selrolin.android.model;

import java.util.ArrayList;
import java.util.List;

public class CountryList extends ArrayList<Country> {
    private String defaultCountryCode;

    public CountryList(List<Country> collection, String defaultCountryCode) {
        super(collection);
        this.defaultCountryCode = defaultCountryCode;
    }

    public Country getDefaultCountry() {
        // Uses the same match rule as indexOfDefaultCountry, so both always point at the same
        // first entry.
        for(Country country : this) {
            if(country.getCountryCode().equalsIgnoreCase(defaultCountryCode))
                return country;
        }
        return null;
    }

    public int indexOfDefaultCountry() {
        return indexByCode(defaultCountryCode);
    }

    public int indexByCode(String code) {
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).getCountryCode().equalsIgnoreCase(code)) {
                return i;
            }
        }
        return -1;
    }

    public Country getCountryByPrefix(String prefix) {
        for(Country country : this) {
            if(country.getTelephonePrefix().equalsIgnoreCase(prefix))
                return country;
        }
        return null;
    }
}
