package com.selrolin.android.controller.managers;

import com.selrolin.android.model.AkosCBConfig;

/**
 * Holds the card-payment configuration sent by the server, in memory; null when not loaded or
 * after logout.
 */
public class AkosCBManager {

	private static AkosCBManager _instance;
	/**
	 * Volatile, because it is set on a background thread and read without a lock.
	 */
	private volatile AkosCBConfig config;

	public static synchronized AkosCBManager getInstance() {
		if (_instance == null) {
			_instance = new AkosCBManager();
		}
		return _instance;
	}

	public AkosCBConfig getConfig() {
		return config;
	}

	public void setConfig(AkosCBConfig config) {
		this.config = config;
	}
}
