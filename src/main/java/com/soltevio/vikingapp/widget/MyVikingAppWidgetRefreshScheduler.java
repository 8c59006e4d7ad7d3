/*
 * Starts and stops the alarm that sends SCHEDULED_REFRESH_INTENT_ACTION to the widget provider,
 * which then reruns onUpdate for every widget.
 */
package com.soltevio.vikingapp.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the periodic refresh of the widget.
 */
public class MyVikingAppWidgetRefreshScheduler {

    private static final int REFRESH_INTERVAL_IN_MS = 30*60*1000;

    public static void scheduleUpdate(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmIntent(context);
        // Cancelling first keeps a single alarm when onEnabled runs again. The first alarm is due
        // at once and later ones about every 30 minutes, with inexact timing. RTC does not wake
        // the device.
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), REFRESH_INTERVAL_IN_MS, pendingIntent);
    }

    private static PendingIntent getAlarmIntent(Context context) {
        Intent updateIntent = new Intent(context, MyVikingAppWidgetProvider.class);
        updateIntent.setAction(MyVikingAppWidgetProvider.SCHEDULED_REFRESH_INTENT_ACTION);
        // Both methods build equal intents with request code 0, so cancel matches the alarm set by
        // scheduleUpdate.
        return PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static void clearScheduleUpdate(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
    }
}
