/*
 * Bundles the resource ids a renderer needs to fill one usage cell: container, key, value and
 * unlimited marker, plus an optional throttled icon.
 */
package com.soltevio.vikingapp.model;

/**
 * The view ids of one usage cell. -1 stands for a view the cell does not have.
 */
public class UsageEntryView {
    private final int containerId;
    private final int keyId;
    private final int valueId;
    private final int unlimitedId;
    private final int throttledId;

    public UsageEntryView(int containerId, int keyId, int valueId, int unlimitedId) {
        // Cells without a throttled view use this form, which stores -1 as throttledId, so callers
        // have to test for -1 before treating it as a view id.
        this(containerId, keyId, valueId, unlimitedId, -1);
    }

    public UsageEntryView(int containerId, int keyId, int valueId, int unlimitedId, int throttledId) {
        this.containerId = containerId;
        this.keyId = keyId;
        this.valueId = valueId;
        this.unlimitedId = unlimitedId;
        this.throttledId = throttledId;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getValueId() {
        return valueId;
    }

    public int getUnlimitedId() {
        return unlimitedId;
    }

    public int getThrottledId() {
        return throttledId;
    }
}
