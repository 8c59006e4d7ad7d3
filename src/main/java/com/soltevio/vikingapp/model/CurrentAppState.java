/*
 * Immutable pair of a login flag and the account's subscriptions, stored exactly as given to the
 * constructor.
 */
package com.soltevio.vikingapp.model;

/**
 * The JS side's answer to an app-state request: whether the user is logged in, and the account's
 * SIMs (null when none were sent).
 */
public class CurrentAppState {
    private final boolean loggedIn;
    private final Subscription[] subscriptions;

    public CurrentAppState(boolean loggedIn, Subscription[] subscriptions) {
        this.loggedIn = loggedIn;
        this.subscriptions = subscriptions;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public Subscription[] getSubscriptions() {
        // Returns the array itself, not a copy, so callers share it and must allow for null.
        return subscriptions;
    }
}
