/*
 * Contract for drawing one widget layout, with one method per panel, each writing into the
 * RemoteViews passed in. Only showRefreshing and showUsage receive the WidgetState; the other
 * panels are drawn from the context and widget id alone.
 */
package com.soltevio.vikingapp.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.soltevio.vikingapp.model.WidgetState;

/**
 * Draws one widget layout into its RemoteViews, one method per state panel.
 */
public interface MyVikingAppWidgetRendering {
    void showLogin(Context context, int appWidgetId, RemoteViews remoteViews);

    void showSelectSim(Context context, int appWidgetId, RemoteViews remoteViews);

    void showRefreshing(Context context, int appWidgetId, RemoteViews remoteViews, WidgetState state);

    void showError(Context context, int appWidgetId, RemoteViews remoteViews);

    void showUsage(Context context, int appWidgetId, RemoteViews remoteViews, WidgetState state);
}
