package com.selrolin.android.model;

import com.selrolin.android.adapter.Address;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Ranks items by how many query words their cs() text contains.
 */
public class Search<T extends SearchInterface> {
    private List<T> items;
    /**
     * Short French articles are dropped from the query.
     */
    private final String[] noSearch = {"DE", "LA", "LE"};

    public Search(List<T> items) {
        this.items = items;
    }

    public ArrayList<Address> searchProb(String query) {
        ArrayList<Address> results = new ArrayList<>();
        // NFD splits accented letters into a base letter and a combining mark.
        List<String> tmp = splitSearch(Normalizer.normalize(query, Normalizer.Form.NFD));
           for (T item: items) {
               Double pct = 0.0;
               int nbWords = tmp.size();
               // Earlier words of the query weigh more
               for (String word : tmp) {
                   if (Normalizer.normalize(item.cs(), Normalizer.Form.NFD).toUpperCase().contains(word.toUpperCase())) {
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

        // Sorts in descending order of score.
        Collections.sort(results, (a1, a2) -> Double.compare(a2.getPct(), a1.getPct()));
        return results;
    }

    private List<String> splitSearch(String query) {
        // Strips commas, apostrophes and hyphens from each word.
        final List<String> tmp = new ArrayList<>(Arrays.asList(query.split(" ")));
        for (int i = 0; i < tmp.size(); i++) {
            tmp.set(i, tmp.get(i).replaceAll("[,\'-]", ""));
        }
        for (String aNoSearch : noSearch) {
            for (int i = tmp.size() - 1; i >= 0; i--) {
                if (aNoSearch.equals(tmp.get(i).toUpperCase()) || tmp.get(i).equals("") || tmp.get(i).length() <= 1) {
                    tmp.remove(i);
                }
            }
        }
        return tmp;
    }
}
