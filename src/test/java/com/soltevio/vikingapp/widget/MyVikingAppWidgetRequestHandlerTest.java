/*
 * Tests that placing a widget starts MyVikingAppWidgetTaskService with a usage request, and that
 * the app's React Native host exposes MyVikingAppWidgetBridge with its constants. They rely on the
 * fixture and helpers inherited from WidgetTestCase. In the first test, login and sim storage come
 * before placement so that the request can carry them.
 */
package com.soltevio.vikingapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.soltevio.vikingapp.WidgetTestCase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

public class MyVikingAppWidgetRequestHandlerTest extends WidgetTestCase {

    @Test
    public void placingWidgetWithStoredSimStartsUsageTaskWithItsRequestAndTokens() {
        // Argument order is refresh token then access token, which the assertions on accessToken
        // and refreshToken below depend on.
        bridge.onAppLogin("refresh-1", "access-1");
        storeSim(FIRST_WIDGET_ID, "sim-1");
        int id = placeWidget();

        List<Intent> services = startedServices();
        // Only the most recent start is checked, since earlier service starts may already be
        // recorded.
        Intent service = services.get(services.size() - 1);
        assertEquals(MyVikingAppWidgetTaskService.class.getName(), service.getComponent().getClassName());
        Bundle request = service.getExtras();
        assertEquals(MyVikingAppWidgetBridge.REQUEST_USAGE_KEY, request.getString(MyVikingAppWidgetBridge.REQUEST_TYPE));
        assertEquals(id, request.getInt("appWidgetId"));
        assertEquals("sim-1", request.getString("subscriptionId"));
        assertTrue(request.getBoolean("forcedRefresh"));
        assertEquals("access-1", request.getString("accessToken"));
        assertEquals("refresh-1", request.getString("refreshToken"));
    }

    @Test
    public void appsReactNativeHostRegistersTheBridgeWithItsConstants() {
        // getPackages is reached by reflection because it is not public on ReactNativeHost.
        List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(((ReactApplication) app).getReactNativeHost(), "getPackages");
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        NativeModule bridgeModule = null;
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof MyVikingAppWidgetPackage) {
                List<NativeModule> modules = reactPackage.createNativeModules(reactContext);
                assertEquals(1, modules.size());
                bridgeModule = modules.get(0);
            }
        }
        // If no MyVikingAppWidgetPackage is listed, bridgeModule stays null and the test fails
        // here with an exception.
        assertEquals("MyVikingAppWidgetBridge", bridgeModule.getName());
        Map<String, Object> constants = ((MyVikingAppWidgetBridge) bridgeModule).getConstants();
        // Each constant maps to its own name, and Map equality ignores order.
        assertEquals(Map.of("SUBSCRIPTIONS", "SUBSCRIPTIONS", "USAGE", "USAGE", "UNLIMITED", "UNLIMITED"), constants);
    }
}
