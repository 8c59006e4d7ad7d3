/*
 * Holds one usage line whose key, value and type are fixed at construction. The throttled message
 * is set afterwards and alone decides isThrottled.
 */
package com.soltevio.vikingapp.model;

/**
 * One usage cell: its key, its value (or "UNLIMITED") and its type. An entry is throttled when the
 * JS side sent a throttled message for it.
 */
public class UsageEntry {
    private final String key;
    private final String value;
    private final UsageType usageType;
    /**
     * Null until setThrottledMessage is called; any non-null text, even an empty string, marks the
     * entry throttled.
     */
    private String throttledMessage;

    public UsageEntry(String key, String value, UsageType usageType) {
        this.key = key;
        this.value = value;
        this.usageType = usageType;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public UsageType getUsageType() {
        return usageType;
    }

    public String getThrottledMessage() {
        return throttledMessage;
    }

    public void setThrottledMessage(String throttledMessage) {
        this.throttledMessage = throttledMessage;
    }

    public boolean isThrottled() {
        return throttledMessage != null;
    }
}
