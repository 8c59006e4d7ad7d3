/*
 * A React Native module through which the JS side feeds data to the home-screen widgets.
 * updateAppState and updateAppStateError answer the configure screen through the static
 * APP_STATE_LISTENER, which that screen sets before each request and clears when it is destroyed;
 * when no listener is set the reply is dropped. The other methods turn JS maps into UsageEntry and
 * Subscription objects, or pass tokens, and hand them to MyVikingAppWidgetProvider with the React
 * application context.
 */
package com.soltevio.vikingapp.widget;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.soltevio.vikingapp.listener.CurrentAppStateListener;
import com.soltevio.vikingapp.model.CurrentAppState;
import com.soltevio.vikingapp.model.Subscription;
import com.soltevio.vikingapp.model.UsageEntry;
import com.soltevio.vikingapp.model.UsageType;

import java.util.HashMap;
import java.util.Map;

public class MyVikingAppWidgetBridge extends ReactContextBaseJavaModule {

    public static CurrentAppState CURRENT_APP_STATE = new CurrentAppState(false, null);

    /**
     * Static so the configure activity can register itself without a reference to this module;
     * only one listener is held, so a newer screen replaces an older one.
     */
    public static CurrentAppStateListener APP_STATE_LISTENER;

    public static final String REQUEST_SUBSCRIPTIONS_KEY = "SUBSCRIPTIONS";
    public static final String REQUEST_USAGE_KEY = "USAGE";
    public static final String REQUEST_TYPE = "requestType";
    public static final String UNLIMITED = "UNLIMITED";

    public MyVikingAppWidgetBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // Each key maps to its own name, so JS code can send back the exact strings this code
        // compares against, such as UNLIMITED in the renderer.
        constants.put(MyVikingAppWidgetBridge.REQUEST_SUBSCRIPTIONS_KEY, MyVikingAppWidgetBridge.REQUEST_SUBSCRIPTIONS_KEY);
        constants.put(MyVikingAppWidgetBridge.REQUEST_USAGE_KEY, MyVikingAppWidgetBridge.REQUEST_USAGE_KEY);
        constants.put(MyVikingAppWidgetBridge.UNLIMITED, MyVikingAppWidgetBridge.UNLIMITED);

        return constants;
    }

    @ReactMethod
    public static void updateAppState(ReadableMap appStateMap) {

        // The map is only parsed when a listener is waiting for it.
        if (APP_STATE_LISTENER != null) {
            Subscription[] subscriptions = null;
            // A missing or null subscriptions entry leaves the array null, which the configure
            // screen shows as no active SIM.
            ReadableArray subscriptionsArray = appStateMap.hasKey("subscriptions") ? appStateMap.getArray("subscriptions") : null;
            if (subscriptionsArray != null) {
                subscriptions = new Subscription[subscriptionsArray.size()];
                for (int index = 0; index < subscriptionsArray.size(); index++) {
                    ReadableMap subscriptionMap = subscriptionsArray.getMap(index);
                    subscriptions[index] = new Subscription(subscriptionMap);
                }
            }

            boolean isLoggedIn = appStateMap.getBoolean("isLoggedIn");

            CurrentAppState currentAppState = new CurrentAppState(isLoggedIn, subscriptions);
            // Called on the caller's thread; the listener moves the work to the UI thread itself.
            APP_STATE_LISTENER.onCurrentAppStateChanged(currentAppState);
        }
    }

    @ReactMethod
    public static void updateAppStateError() {
        if (APP_STATE_LISTENER != null) {
            APP_STATE_LISTENER.onCurrentAppStateError();
        }
    }

    @ReactMethod
    public void updateUsage(ReadableMap requestConfig) {
        final ReadableArray usageArray = requestConfig.getArray("usage");

        // Sized to the JS list; the default-size renderer shows only the first three entries.
        UsageEntry[] usageEntries = new UsageEntry[usageArray.size()];
        for (int index = 0; index < usageArray.size(); index++) {
            final ReadableMap usage = usageArray.getMap(index);

            UsageEntry usageEntry = new UsageEntry(
                    usage.getString("key"),
                    usage.getString("value"),
                    UsageType.enumValueForType(usage.getString("type")));

            // The throttled message is optional in the JS map.
            if (usage.hasKey("throttledMessage")) {
                usageEntry.setThrottledMessage(usage.getString("throttledMessage"));
            }

            usageEntries[index] = usageEntry;
        }

        final ReadableMap subscription = requestConfig.getMap("subscription");
        Subscription subscriptionEntry = new Subscription(subscription);

        int appWidgetId = requestConfig.getInt("appWidgetId");
        String lastUpdated = requestConfig.getString("lastUpdated");
        boolean bundlesExpired = requestConfig.getBoolean("bundlesExpired");

        // The provider receives everything for one widget id in a single call.
        MyVikingAppWidgetProvider.updateUsage(getReactApplicationContext(), appWidgetId, subscriptionEntry, usageEntries, lastUpdated, bundlesExpired);
    }

    @ReactMethod
    public void updateUsageError(int appWidgetId, boolean forcedRefresh) {
        MyVikingAppWidgetProvider.errorUpdateUsage(getReactApplicationContext(), appWidgetId, forcedRefresh);
    }

    @ReactMethod
    public void onAppLogin(String refreshToken, String accessToken) {
        // JS sends the refresh token first, but the provider takes the access token first, so the
        // order is swapped here.
        MyVikingAppWidgetProvider.onAppLogin(getReactApplicationContext(), accessToken, refreshToken);
    }

    @ReactMethod
    public void onRefreshAccessToken(String refreshToken, String accessToken) {
        // Same argument swap as in onAppLogin.
        MyVikingAppWidgetProvider.updateAccessToken(getReactApplicationContext(), accessToken, refreshToken);
    }

    @ReactMethod
    public void onAppLogout() {
        MyVikingAppWidgetProvider.onAppLogout(getReactApplicationContext());
    }

    @ReactMethod
    public void reselectSubscription() {
        MyVikingAppWidgetProvider.resetSubscription(getReactApplicationContext());
    }

    @Override
    public String getName() {
        // JS looks this module up under this exact name.
        return "MyVikingAppWidgetBridge";
    }
}
