/*
 * Gives the process one React Native host, built when the Application object is constructed and
 * handed out by getReactNativeHost to every ReactActivity and headless JS task that asks for it.
 */
package com.soltevio.vikingapp;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.soltevio.vikingapp.widget.MyVikingAppWidgetPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Application. Its React Native host starts only when a screen or the headless task
 * first uses it.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support stays off, so the JS bundle is loaded from the app rather than
            // from a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // MyVikingAppWidgetPackage must be listed here, or the widget bridge module never
            // reaches the JS side.
            return Arrays.asList(new MainReactPackage(), new MyVikingAppWidgetPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
