/*
 * Hosts the React Native screen, rendering the JS root component registered as VikingApp.
 */
package com.soltevio.vikingapp;

import com.facebook.react.ReactActivity;

/**
 * The app's React Native screen.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "VikingApp";
    }
}
