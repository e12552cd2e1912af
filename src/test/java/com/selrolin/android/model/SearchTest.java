/*
 * Ranks four points of interest against free-text queries with searchProb and compares the order
 * of the returned labels. The expected orders show three rules. A match on an earlier word of a
 * label ranks higher. Articles in the query match nothing on their own. Accented words match
 * between query and label.
 */
package com.selrolin.android.model;

import com.selrolin.android.adapter.Address;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The scoring of the search screen's saved addresses and points of interest. */
public class SearchTest {

	private final Search<POI> search = new Search<>(Arrays.asList(
			poi("GARE", "Gare de Renens"),
			poi("CULTE", "Cathédrale de Lausanne"),
			poi("GARE", "Gare de Lausanne"),
			poi("AEROPORT", "Aéroport de Lausanne-Blécherette")));

	@Test
	public void earlierWordsWeighMoreAndArticlesDoNotCount() {
		// The label matching both words comes first. Of the one-word matches, "Gare de Renens"
		// leads because its match is its first word.
		assertEquals(Arrays.asList("Gare de Lausanne", "Gare de Renens", "Cathédrale de Lausanne", "Aéroport de Lausanne-Blécherette"),
				labels("gare lausanne"));
		// "de" and "la" would be found in every label
		assertEquals(Arrays.asList("Gare de Renens", "Gare de Lausanne"), labels("de la Gare"));
	}

	@Test
	public void accentedWordsMatch() {
		// Only labels containing the word come back; the others are left out, not ranked last.
		assertEquals(Arrays.asList("Cathédrale de Lausanne"), labels("Cathédrale"));
		assertEquals(Arrays.asList("Aéroport de Lausanne-Blécherette"), labels("aéroport"));
	}

	private static POI poi(String category, String label) {
		return new POI(0, category, label, "Lausanne", "", "", "", 1003, 6.63, 46.52, "");
	}

	private List<String> labels(String query) {
		List<String> labels = new ArrayList<>();
		for (Address address : search.searchProb(query)) {
			labels.add(address.getPrimaryText());
		}
		return labels;
	}
}
