/*
 * Shared API paths and feature flags. FLEET_POSITION_RADIUS and its enable flag are mutable
 * statics, so other code can change them at runtime.
 */
package com.selrolin.android;

public class GlobalConsts {

	public static final String SERVICES_RESETTING_PASSWORD  = "/api/v1/user/resetting-password";
	public static final String SERVICES_POIS_V3        = "/ws/v3/misc/pois";

	public final static boolean ESTIMATE_PRICE = false;
	public static boolean FLEET_POSITION_RADIUS_ENABLED = false;
	public static int FLEET_POSITION_RADIUS = 2500;
}
