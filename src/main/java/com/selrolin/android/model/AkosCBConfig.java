/*
 * Holds two decimal amounts and two integer settings, with a getter and setter per field and no
 * validation or derived values; anything never set stays at Java's default of zero, so callers
 * cannot tell an unset value from an explicit zero.
 */
package com.selrolin.android.model;

public class AkosCBConfig {

    private double mandatoryLimit;

    private double overcharge;

    private int preAuthorizationInterval;

    private int expiryDaysBeforeEndOfMonth;

    public double getMandatoryLimit() {
        return mandatoryLimit;
    }

    public void setMandatoryLimit(double mandatoryLimit) {
        this.mandatoryLimit = mandatoryLimit;
    }

    public double getOvercharge() {
        return overcharge;
    }

    public void setOvercharge(double overcharge) {
        this.overcharge = overcharge;
    }

    public int getPreAuthorizationInterval() {
        return preAuthorizationInterval;
    }

    public void setPreAuthorizationInterval(int preAuthorizationInterval) {
        this.preAuthorizationInterval = preAuthorizationInterval;
    }

    public int getExpiryDaysBeforeEndOfMonth() {
        return expiryDaysBeforeEndOfMonth;
    }

    public void setExpiryDaysBeforeEndOfMonth(int expiryDaysBeforeEndOfMonth) {
        this.expiryDaysBeforeEndOfMonth = expiryDaysBeforeEndOfMonth;
    }
}
