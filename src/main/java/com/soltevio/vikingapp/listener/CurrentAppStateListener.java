/*
 * Callback pair for an app-state request: a decoded CurrentAppState on success, or a failure
 * signal that carries no details.
 */
package com.soltevio.vikingapp.listener;

import com.soltevio.vikingapp.model.CurrentAppState;

/**
 * Receives the JS side's answer to an app-state request, through MyVikingAppWidgetBridge.
 */
public interface CurrentAppStateListener {
    void onCurrentAppStateChanged(CurrentAppState response);

    void onCurrentAppStateError();
}
