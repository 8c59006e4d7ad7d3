/*
 * Base class for the widget tests. Before each test it clears the provider's static state and the
 * bridge's static listener, then gives helpers that place and resize widgets through Robolectric's
 * AppWidgetManager shadow, read what a widget shows, collect the service intents that carry JS
 * requests, and feed answers back through the bridge. Reading requests drains them, so each later
 * read sees only newer ones.
 */
package com.soltevio.vikingapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.soltevio.vikingapp.widget.MyVikingAppWidgetBridge;
import com.soltevio.vikingapp.widget.MyVikingAppWidgetProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the hosts: the launcher's AppWidgetManager places widgets, and the JS side answers
 * through the bridge's own methods.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestCase {
    /** Robolectric's launcher numbers the widgets of each test from 1. */
    protected static final int FIRST_WIDGET_ID = 1;

    protected Application app;
    protected AppWidgetManager manager;
    /**
     * Robolectric's shadow of manager: it creates widgets and returns the views built from their
     * RemoteViews.
     */
    protected ShadowAppWidgetManager launcher;
    /**
     * Built on a fresh ReactApplicationContext; its instance methods stand in for the JS side's
     * calls for login, logout, tokens and usage answers.
     */
    protected MyVikingAppWidgetBridge bridge;

    @Before
    public void setUpHosts() {
        // The provider keeps widget state in static fields, which outlive one test.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MyVikingAppWidgetProvider.class, "widgetStateMap")).clear();
        ((SparseBooleanArray) ReflectionHelpers.getStaticField(MyVikingAppWidgetProvider.class, "widgetHasContentMapping")).clear();
        // Without this reset, a listener left by an earlier test's configure screen would receive
        // this test's app-state answers.
        MyVikingAppWidgetBridge.APP_STATE_LISTENER = null;
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        launcher = shadowOf(manager);
        bridge = new MyVikingAppWidgetBridge(new ReactApplicationContext(app));
    }

    protected int placeWidget() {
        // Robolectric binds the new id to the provider and runs its update, so a SIM the widget
        // should start with has to be stored under the expected id before this call.
        return launcher.createWidget(MyVikingAppWidgetProvider.class, R.layout.myvikingapp_widget);
    }

    /** Resizes the widget as the launcher does; widths and heights in dp. */
    protected void resize(int appWidgetId, int minWidth, int maxHeight) {
        // Only these two keys are set; the tests vary them, for example 300 by 300 for the
        // default-size layout and 250 by 100 for a list.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        // The tests expect the widget to be redrawn in the layout for the new size after this
        // call.
        manager.updateAppWidgetOptions(appWidgetId, options);
    }

    protected void storeSim(int appWidgetId, String subscriptionId) {
        // Stored in a private preferences file named after the widget id, under subscriptionId;
        // commit writes at once, so the provider reads it right away.
        app.getSharedPreferences(String.valueOf(appWidgetId), 0).edit().putString("subscriptionId", subscriptionId).commit();
    }

    protected View view(int appWidgetId, int viewId) {
        // Looks in the widget's current layout; findViewById gives null for an id that layout
        // lacks.
        return launcher.getViewFor(appWidgetId).findViewById(viewId);
    }

    protected String text(int appWidgetId, int viewId) {
        return ((TextView) view(appWidgetId, viewId)).getText().toString();
    }

    /** Whether the view and every parent up to the widget's root are visible. */
    protected boolean shown(int appWidgetId, int viewId) {
        View root = launcher.getViewFor(appWidgetId);
        // Checks from the view up to the root but not the root itself; an id missing from the
        // layout leaves v null, and the loop throws.
        for (View v = root.findViewById(viewId); v != root; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** Every service intent started since the last call: the requests sent to the JS side. */
    protected List<Intent> startedServices() {
        // Idling the main looper first delivers pending broadcasts and clicks, so the services
        // they start are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> services = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so every request is seen once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(intent);
        }
        return services;
    }

    /** The extras of every request sent to the JS side since the last call. */
    protected List<Bundle> requests() {
        List<Bundle> requests = new ArrayList<>();
        for (Intent intent : startedServices()) {
            requests.add(intent.getExtras());
        }
        return requests;
    }

    protected Bundle lastRequest() {
        List<Bundle> requests = requests();
        // Null when nothing was sent since the last drain.
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    /** Clicks a widget view and lets its PendingIntent be delivered. */
    protected void click(int appWidgetId, int viewId) {
        // performClick fires the view's click PendingIntent, and idling delivers the broadcast or
        // activity start it sends.
        view(appWidgetId, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static JavaOnlyMap sim(String id, String alias, String phoneNumber) {
        // Every SIM gets the description "Plan of " plus its id, for example "Plan of sim-2",
        // which the card tests check.
        return JavaOnlyMap.of("id", id, "alias", alias, "phoneNumber", phoneNumber, "description", "Plan of " + id);
    }

    protected static JavaOnlyMap entry(String key, String value, String type) {
        // type is matched against the UsageType wire names, so DATA, CALLS or SMS; value may be
        // MyVikingAppWidgetBridge.UNLIMITED.
        return JavaOnlyMap.of("key", key, "value", value, "type", type);
    }

    /** The JS side's answer to a usage request. */
    protected void answerUsage(int appWidgetId, JavaOnlyMap sim, boolean bundlesExpired, JavaOnlyMap... entries) {
        // lastUpdated is fixed at 12:30, which is why tests expect "Last updated: 12:30" in the
        // default layout and a bare "12:30" in the list.
        bridge.updateUsage(JavaOnlyMap.of("appWidgetId", appWidgetId, "subscription", sim, "usage", JavaOnlyArray.of((Object[]) entries),
                "lastUpdated", "12:30", "bundlesExpired", bundlesExpired));
    }
}
