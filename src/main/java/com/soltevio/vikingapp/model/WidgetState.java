/*
 * Mutable record of what one widget shows. Only loggedIn is fixed at construction; every other
 * field starts at null or false and is filled by setters. Renderers read it through getters. The
 * flags hasError, refreshing and clearForRefreshing are independent booleans, so nothing here
 * keeps them from being set together.
 */
package com.soltevio.vikingapp.model;

/**
 * What one widget shows: login, its SIM's usage, a refresh under way or an error.
 */
public class WidgetState {
    private final boolean loggedIn;
    private Subscription subscription;
    /**
     * Null until set; the array is stored as given, not copied, so later changes to it show
     * through.
     */
    private UsageEntry[] usageEntries;
    /**
     * Display text, not a parsed time: the tests pass "12:30" and expect to see it shown as is.
     */
    private String lastUpdated;
    private boolean bundlesExpired;
    private boolean hasError;
    private boolean userTriggeredRefresh;
    private boolean refreshing;
    private boolean clearForRefreshing;

    /**
     * A logged-out state keeps loggedIn false for its whole life; a change of login needs a new
     * WidgetState.
     */
    public WidgetState(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public UsageEntry[] getUsageEntries() {
        return usageEntries;
    }

    public void setUsageEntries(UsageEntry[] usageEntries) {
        this.usageEntries = usageEntries;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isBundlesExpired() {
        return bundlesExpired;
    }

    public void setBundlesExpired(boolean bundlesExpired) {
        this.bundlesExpired = bundlesExpired;
    }

    public boolean hasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean hasUserTriggeredRefresh() {
        return userTriggeredRefresh;
    }

    public void setUserTriggeredRefresh(boolean userTriggeredRefresh) {
        this.userTriggeredRefresh = userTriggeredRefresh;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isClearForRefreshing() {
        return clearForRefreshing;
    }

    public void setClearForRefreshing(boolean clearForRefreshing) {
        this.clearForRefreshing = clearForRefreshing;
    }
}
