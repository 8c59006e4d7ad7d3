/*
 * Turns each start intent into one run of the JS task registered as MyVikingAppWidgetTask, with
 * the intent extras converted into the task's data map.
 */
package com.soltevio.vikingapp.widget;

import android.content.Intent;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/**
 * Runs the JS task that answers the widget's requests, with the request as its data.
 */
public class MyVikingAppWidgetTaskService extends HeadlessJsTaskService {
    public static final String TASK_KEY = "MyVikingAppWidgetTask";
    /**
     * One minute: React Native stops waiting for the task once this time has passed.
     */
    private static final long TASK_TIMEOUT_IN_MS = 60 * 1000;

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // Allowed in the foreground: the configure screen asks while the app is in front.
        return new HeadlessJsTaskConfig(TASK_KEY, Arguments.fromBundle(intent.getExtras()), TASK_TIMEOUT_IN_MS, true);
    }
}
