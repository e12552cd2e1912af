package com.selrolin.android.model;

import com.selrolin.android.adapter.Address;

/**
 * Searchable item: cs() gives the text that is matched, and constructAddress() builds the result
 * row.
 */
public interface SearchInterface {
    Address constructAddress();
    String cs();
}
