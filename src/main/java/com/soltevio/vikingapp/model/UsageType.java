/*
 * Maps the usage type strings the JS side sends to enum constants, and each constant to the
 * drawable the list layout shows for it.
 */
package com.soltevio.vikingapp.model;

import com.soltevio.vikingapp.R;

/**
 * The kinds of usage a mobile bundle counts, each with the icon the list layout shows for it.
 */
public enum UsageType {
    DATA("DATA", R.drawable.icon_data),
    CALLS("CALLS", R.drawable.icon_calls),
    SMS("SMS", R.drawable.icon_sms);

    /**
     * Wire name matched by enumValueForType; here it equals the constant's name, but matching uses
     * this field, not name().
     */
    private final String type;
    private final int iconResId;

    UsageType(String type, int iconResId) {
        this.type = type;
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Returns the kind named by the JS side's "type", or null for an unknown one.
     */
    public static UsageType enumValueForType(String type) {
        for (UsageType usageType : values()) {
            // Calling equals on the constant's string means a null type matches nothing and yields
            // null instead of throwing; the match is case-sensitive, so "DATA" gives DATA while
            // "data" gives null.
            if (usageType.type.equals(type)) {
                return usageType;
            }
        }
        return null;
    }
}
