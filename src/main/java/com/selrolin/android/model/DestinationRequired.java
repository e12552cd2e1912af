/*
 * Three-state setting with no behaviour beyond its constants.
 */
package com.selrolin.android.model;

public enum DestinationRequired {
    DISABLED, ENABLED, REQUIRED
}
