/*
 * Scores items by which query words appear in their search text, giving earlier words more weight,
 * and returns the matches as adapter rows, best first. The query is split on spaces and cleaned
 * before matching. Both query and text are NFD-normalized and upper-cased before a substring test.
 */
package com.selrolin.android.model;

import com.selrolin.android.adapter.Address;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Ranks items by how many query words their getSearchText() text contains.
 */
public class Search<T extends SearchInterface> {
    private List<T> items;
    private final String[] noSearch = {"DE", "LA", "LE"};

    public Search(List<T> items) {
        this.items = items;
    }

    public ArrayList<Address> searchProb(String query) {
        ArrayList<Address> results = new ArrayList<>();
        List<String> queryWords = splitSearch(Normalizer.normalize(query, Normalizer.Form.NFD));
           for (T item: items) {
               Double pct = 0.0;
               int nbWords = queryWords.size();
               // Earlier words of the query weigh more
               for (String word : queryWords) {
                   if (Normalizer.normalize(item.getSearchText(), Normalizer.Form.NFD).toUpperCase().contains(word.toUpperCase())) {
                       // With three words, a match on the first adds 3, the second 2 and the third
                       // 1. Matching the first and third gives 4.
                       pct += nbWords;
                   }
                   nbWords--;
               }
               if (pct > 0) {
                   Address address = item.constructAddress();
                   address.setPct(pct);
                   results.add(address);
               }
           }

        // Sorts by descending score; Collections.sort is stable, so tied rows keep the items'
        // order.
        Collections.sort(results, (a1, a2) -> Double.compare(a2.getPct(), a1.getPct()));
        return results;
    }

    private List<String> splitSearch(String query) {
        final List<String> words = new ArrayList<>(Arrays.asList(query.split(" ")));
        for (int i = 0; i < words.size(); i++) {
            words.set(i, words.get(i).replaceAll("[,\'-]", ""));
        }
        for (String aNoSearch : noSearch) {
            for (int i = words.size() - 1; i >= 0; i--) {
                // Walks backward so a removal doesn't skip the next word. Words equal to DE, LA or
                // LE in any case, empty words and one-character words are dropped, so "gare de
                // l'est" becomes [gare, lest].
                if (aNoSearch.equals(words.get(i).toUpperCase()) || words.get(i).equals("") || words.get(i).length() <= 1) {
                    words.remove(i);
                }
            }
        }
        return words;
    }
}
