package com.selrolin.android.model;

import com.selrolin.android.adapter.Address;

/**
 * Searchable item: getSearchText() gives the text that is matched, and constructAddress() builds the result
 * row.
 */
public interface SearchInterface {
    Address constructAddress();
    String getSearchText();
}
