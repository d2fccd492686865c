package com.evlalin.steden.api.dto;

import com.evlalin.steden.data.Item;

import java.util.List;

/**
 * A server answer that lists content items.
 */
public class Result {

    /**
     * Filled by Gson from the body's "items". It is null when the key is absent, and parsePage
     * treats that as invalid.
     */
    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }
}
