/*
 * Reads the four string fields of one ReadableMap into final fields when it is constructed. Once
 * built, later changes to the map do not reach it.
 */
package com.soltevio.vikingapp.model;

import com.facebook.react.bridge.ReadableMap;

/**
 * One SIM of the account, as the JS side sends it: "id", "alias", "phoneNumber" and
 * "description". A key that is missing reads as null.
 */
public class Subscription {
    private final String id;
    private final String alias;
    private final String phoneNumber;
    private final String description;

    public Subscription(ReadableMap map) {
        id = getString(map, "id");
        alias = getString(map, "alias");
        phoneNumber = getString(map, "phoneNumber");
        description = getString(map, "description");
    }

    private static String getString(ReadableMap map, String key) {
        // The hasKey check turns an absent key into null instead of calling getString on a key the
        // map lacks, so a partial map still builds a Subscription.
        return map.hasKey(key) ? map.getString(key) : null;
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDescription() {
        return description;
    }
}
