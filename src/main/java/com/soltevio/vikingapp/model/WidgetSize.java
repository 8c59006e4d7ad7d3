/*
 * Names the layout variants a widget can take and converts between each constant and the string
 * stored in preferences.
 */
package com.soltevio.vikingapp.model;

/**
 * The layouts a widget can take after its size. Stored in preferences under its value.
 */
public enum WidgetSize {
    LIST_SMALL("listSmall"),
    LIST_LARGE("listLarge"),
    LIST_LARGE_WITH_HEADER("listLargeWithHeader"),
    DEFAULT_SIZE("defaultSize");

    private final String value;

    WidgetSize(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the size stored under value, or null for an unknown one.
     */
    public static WidgetSize enumValueFor(String value) {
        for (WidgetSize widgetSize : values()) {
            // Exact, case-sensitive match: "listSmall" gives LIST_SMALL, while "ListSmall" or null
            // gives null, so callers must handle a missing size.
            if (widgetSize.value.equals(value)) {
                return widgetSize;
            }
        }
        return null;
    }
}
