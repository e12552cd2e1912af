package com.selrolin.android.controller.managers;

import com.selrolin.android.model.POI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the points of interest sent by the server, in memory, and turns the street-type
 * abbreviations of the server's addresses into the words shown on screen.
 */
public class AddressesManager {

	private static AddressesManager _instance;

	/**
	 * Street-type abbreviations (upper case) and the words shown for them.
	 */
	private static final Map<String, String> STREET_TYPES;

	static {
		Map<String, String> types = new HashMap<String, String>();
		addStreetType(types, "Allée", "ALL", "AL");
		addStreetType(types, "Avenue", "AV", "AVE");
		addStreetType(types, "Boulevard", "BD", "BLD", "BLVD");
		addStreetType(types, "Chaussée", "CHS");
		addStreetType(types, "Chemin", "CH", "CHE", "CHEM");
		addStreetType(types, "Cité", "CITE");
		addStreetType(types, "Cours", "CRS");
		addStreetType(types, "Escaliers", "ESC");
		addStreetType(types, "Esplanade", "ESP");
		addStreetType(types, "Impasse", "IMP");
		addStreetType(types, "Montée", "MTE");
		addStreetType(types, "Parc", "PRC");
		addStreetType(types, "Parvis", "PARV");
		addStreetType(types, "Passage", "PASS", "PAS", "PSG");
		addStreetType(types, "Place", "PL");
		addStreetType(types, "Promenade", "PROM");
		addStreetType(types, "Quai", "QU");
		addStreetType(types, "Rampe", "RPE");
		addStreetType(types, "Route", "RTE");
		addStreetType(types, "Rue", "R");
		addStreetType(types, "Ruelle", "RLE");
		addStreetType(types, "Sentier", "SENT");
		addStreetType(types, "Square", "SQ");
		// Read-only after this static block, so the shared map is read from any thread without a
		// lock.
		STREET_TYPES = Collections.unmodifiableMap(types);
	}

	/**
	 * Also maps the full word itself (in upper case, with and without accents) to its display form.
	 */
	private static void addStreetType(Map<String, String> types, String word, String... abbreviations) {
		for (String abbreviation : abbreviations) {
			// A key put twice keeps the last word. No abbreviation in the table above is shared by
			// two words.
			types.put(abbreviation, word);
		}
		// French upper-casing keeps the accent, e.g. "Allée" gives "ALLÉE". The next line adds
		// "ALLEE".
		types.put(word.toUpperCase(Locale.FRENCH), word);
		// Only É is unaccented, e.g. "Chaussée" gives both "CHAUSSÉE" and "CHAUSSEE". A repeated
		// key such as "CITE" just maps to the same word again.
		types.put(word.toUpperCase(Locale.FRENCH).replace('É', 'E'), word);
	}

	/**
	 * Volatile, because a list set on a background thread is read on the UI thread without a lock.
	 */
	private volatile ArrayList<POI> poisList;

	public static synchronized AddressesManager getInstance() {
		if (_instance == null) {
			_instance = new AddressesManager();
		}
		return _instance;
	}

	/**
	 * The internal list (callers sort it in place); null or empty when not loaded.
	 */
	public ArrayList<POI> getPoisList() {
		return poisList;
	}

	public void setPoisList(ArrayList<POI> poisList) {
		this.poisList = poisList;
	}

	/**
	 * The street type in full, e.g. "AV" gives "Avenue"; an unknown type is returned as it is, and
	 * null or empty gives "". Never null.
	 */
	public String getStreetTypeToScreen(String streetType) {
		if (streetType == null) {
			return "";
		}
		String code = streetType.trim();
		if (code.isEmpty()) {
			return "";
		}
		// "AV." and "av" are the same abbreviation
		String key = code.toUpperCase(Locale.FRENCH);
		if (key.endsWith(".")) {
			// Only one trailing dot is dropped: "AV." gives "AV", but "AV.." is unknown.
			key = key.substring(0, key.length() - 1);
		}
		String word = STREET_TYPES.get(key);
		// An unknown type is returned trimmed and in its own case, e.g. " xyz " gives "xyz".
		return word != null ? word : code;
	}
}
