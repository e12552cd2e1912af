/*
 * Keeps one saved card as a value object: id, alias, type, last digits, state, expiry and creation
 * dates, plus the preferred and deletable flags. Only state, preferred, canBeDeleted and
 * creationDate can change after construction, through setters. getLabel turns the fields into a
 * one-line text.
 */
package com.selrolin.android.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Card {
    public static final String STATE_EXPIRED = "EXPIRED";
    public static final String STATE_RENEWAL_NEEDED = "RENEWAL_NEEDED";

    private String id;
    private boolean preferred;
    private String alias;
    private String type;
    private String lastDigits;
    private String state;
    private Date expirationDate;
    private boolean canBeDeleted;
    private Date creationDate;

    /**
     * Leaves every field null or false; nothing here rejects such a card, but getLabel needs an
     * expiration date.
     */
    public Card() {
    }

    /**
     * The constructor takes state before lastDigits, unlike the field order, so two String
     * arguments can be swapped without any compile error.
     */
    public Card(String id,
                boolean preferred,
                String alias,
                String type,
                String state,
                String lastDigits,
                Date expirationDate,
                boolean canBeDeleted,
                Date creationDate) {
        this.id = id;
        this.preferred = preferred;
        this.alias = alias;
        this.type = type;
        this.lastDigits = lastDigits;
        this.state = state;
        this.expirationDate = expirationDate;
        this.canBeDeleted = canBeDeleted;
        this.creationDate = creationDate;
    }

    public String getId() {
        return id;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isCanBeDeleted() {
        return canBeDeleted;
    }

    public void setCanBeDeleted(boolean canBeDeleted) {
        this.canBeDeleted = canBeDeleted;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getLabel() {
        // Gives "CB:", the type, the quoted alias, the last digits and the expiry as a two-digit
        // month and year. A new SimpleDateFormat per call uses the default locale and is never
        // shared, and a null expiration date makes format throw NullPointerException.
        return String.format("CB: %s \"%s\" %s exp:%s",
                    getType(),
                    getAlias(),
                    getLastDigits(),
                    new SimpleDateFormat("MM/yy").format(getExpirationDate()));
    }
}
