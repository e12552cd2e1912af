/*
 * Carries one secureUrl string, set by the constructor and exposed only through its getter.
 */
package com.selrolin.android.model;

public class CardConfirmation {
    private String secureUrl;

    public CardConfirmation(String secureUrl) {
        this.secureUrl = secureUrl;
    }

    public String getSecureUrl() {
        return secureUrl;
    }
}
