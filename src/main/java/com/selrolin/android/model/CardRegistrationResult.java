/*
 * Immutable pair of a card id and a secure URL, both final and set once by the constructor.
 */
package com.selrolin.android.model;

public class CardRegistrationResult {
    private final String cardId;
    private final String secureUrl;

    public CardRegistrationResult(String cardId, String secureUrl) {
        this.cardId = cardId;
        this.secureUrl = secureUrl;
    }

    public String getCardId() {
        return cardId;
    }

    public String getSecureUrl() {
        return secureUrl;
    }
}
