/*
 * Holds one per-user flag, which stays off unless set to true.
 */
package com.selrolin.android.model;

public class UserConfig {
	private boolean akosCBEnabled = false;

	public boolean isAkosCBEnabled() {
		return akosCBEnabled;
	}

	public void setAkosCBEnabled(boolean akosCBEnabled) {
		this.akosCBEnabled = akosCBEnabled;
	}
	
	

}
