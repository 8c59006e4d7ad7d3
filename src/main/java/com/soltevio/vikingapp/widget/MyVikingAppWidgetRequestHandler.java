/*
 * Both public methods fill a Bundle with a request type and the widget id, then share startTask,
 * which adds the tokens and starts the task service. requestAppState asks for the account's SIMs
 * and requestUsageUpdate for one SIM's usage. Neither returns an answer: the JS side replies later
 * through the bridge, and the tests read each request back from the started service intent.
 */
package com.soltevio.vikingapp.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;

/**
 * Sends the widget's requests to the JS side by starting the app's headless JS task. The request
 * travels as the service intent's extras, with the stored tokens beside it.
 */
public class MyVikingAppWidgetRequestHandler {

    public static void requestAppState(Context context, int appWidgetId) {
        Bundle request = new Bundle();
        request.putString(MyVikingAppWidgetBridge.REQUEST_TYPE, MyVikingAppWidgetBridge.REQUEST_SUBSCRIPTIONS_KEY);
        // The widget id travels with the request so that the answer can name the widget it belongs
        // to, as the tests' usage answers do with appWidgetId.
        request.putInt("appWidgetId", appWidgetId);
        startTask(context, request);
    }

    public static void requestUsageUpdate(Context context, int appWidgetId, String subscriptionId, boolean isUserTriggeredRefresh) {
        Bundle request = new Bundle();
        request.putString(MyVikingAppWidgetBridge.REQUEST_TYPE, MyVikingAppWidgetBridge.REQUEST_USAGE_KEY);
        request.putInt("appWidgetId", appWidgetId);
        request.putString("subscriptionId", subscriptionId);
        // Handed back by the JS side to updateUsageError.
        request.putBoolean("forcedRefresh", isUserTriggeredRefresh);
        startTask(context, request);
    }

    private static void startTask(Context context, Bundle request) {
        // Tokens are read when the request is sent, not when the widget was set up, so a request
        // picks up tokens renewed since; after logout the tests read null here.
        request.putString("accessToken", MyVikingAppWidgetProvider.getAccessToken(context));
        request.putString("refreshToken", MyVikingAppWidgetProvider.getRefreshToken(context));
        Intent intent = new Intent(context, MyVikingAppWidgetTaskService.class);
        intent.putExtras(request);
        // The service starts first, then the wake lock is taken at once, keeping the device awake
        // until the headless task begins.
        context.startService(intent);
        HeadlessJsTaskService.acquireWakeLockNow(context);
    }
}
