/*
 * Fills the list-layout variant of the widget's RemoteViews for each display state: login prompt,
 * SIM selection, refreshing, error and usage. The provider's renderWidget builds new RemoteViews
 * for every render and passes them to one of these methods, so any view a method leaves alone
 * shows its layout default. The three cell descriptors map, by position, to the first three
 * entries of the widget state's usage array.
 */
package com.soltevio.vikingapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.soltevio.vikingapp.MainActivity;
import com.soltevio.vikingapp.R;
import com.soltevio.vikingapp.model.UsageEntry;
import com.soltevio.vikingapp.model.UsageEntryView;
import com.soltevio.vikingapp.model.UsageType;
import com.soltevio.vikingapp.model.WidgetState;
import com.soltevio.vikingapp.screens.MyVikingAppWidgetConfigureActivity;

public class MyVikingAppWidgetListRenderer extends MyVikingAppWidgetRenderer implements MyVikingAppWidgetRendering {

    /**
     * Cell descriptors in display order, where index i shows usageEntries[i]. Only the second cell
     * passes a throttled-icon id, and its unlimited id is -1 because that cell has no unlimited
     * view.
     */
    private static UsageEntryView[] USAGE_ENTRY_VIEWS = {
            new UsageEntryView(R.id.listFirstUsageCell, R.id.listFirstUsageKey, R.id.listFirstUsageValue, R.id.listFirstUnlimitedValue),
            new UsageEntryView(R.id.listSecondUsageCell, R.id.listSecondUsageKey, R.id.listSecondUsageValue, -1, R.id.listSecondUsageThrottledIcon),
            new UsageEntryView(R.id.listThirdUsageCell, R.id.listThirdUsageKey, R.id.listThirdUsageValue, R.id.listThirdUnlimitedValue)
    };

    @Override
    public void showLogin(Context context, int appWidgetId, RemoteViews views) {
        // Opens the main activity with this widget's id. Using the widget id as request code gives
        // each widget its own PendingIntent, because extras alone do not make two PendingIntents
        // distinct.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.listLoginButton, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE));
        // Every show method sets all three top-level panels, so exactly one of them is visible.
        views.setViewVisibility(R.id.listLoginView, View.VISIBLE);
        views.setViewVisibility(R.id.listSelectSimView, View.GONE);
        views.setViewVisibility(R.id.listUsageView, View.GONE);
    }

    @Override
    public void showSelectSim(Context context, int appWidgetId, RemoteViews views) {
        Intent intent = new Intent(context, MyVikingAppWidgetConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the configure screen gets the current id.
        views.setOnClickPendingIntent(R.id.listSelectSimButton, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        views.setViewVisibility(R.id.listLoginView, View.GONE);
        views.setViewVisibility(R.id.listSelectSimView, View.VISIBLE);
        views.setViewVisibility(R.id.listUsageView, View.GONE);
    }

    @Override
    public void showRefreshing(Context context, int appWidgetId, RemoteViews views, WidgetState state) {
        // Loading text and placeholders are set only for a user-triggered refresh. Otherwise the
        // label and cells keep their layout defaults while the refresh runs.
        if (state.hasUserTriggeredRefresh()) {
            views.setTextViewText(R.id.listLastUpdatedLabel, context.getResources().getString(R.string.loading));
            views.setViewVisibility(R.id.listSecondUsageThrottledIcon, View.GONE);
            // With no entries loaded, the whole cell area is swapped for the loading view.
            // Otherwise each cell keeps its place but shows the empty placeholder value.
            if (state.getUsageEntries() == null) {
                views.setViewVisibility(R.id.listLoadingView, View.VISIBLE);
                views.setViewVisibility(R.id.listUsageCells, View.GONE);
            }
            else {
                views.setViewVisibility(R.id.listLoadingView, View.GONE);
                views.setViewVisibility(R.id.listUsageCells, View.VISIBLE);
                for (UsageEntryView view : USAGE_ENTRY_VIEWS) {
                    views.setViewVisibility(view.getUnlimitedId(), View.GONE);
                    views.setViewVisibility(view.getValueId(), View.VISIBLE);
                    views.setImageViewBitmap(view.getValueId(), getTextInMobileVikingsFont(context, EMPTY_USAGE_VALUE, R.dimen.widget_list_usage_value));
                    if (view.getThrottledId() != -1) {
                        views.setViewVisibility(view.getThrottledId(), View.GONE);
                    }
                }
            }
        }

        // This runs after the block above, so when both flags are set the cells container ends up
        // hidden even though it was just made visible.
        if (state.isClearForRefreshing()) {
            for (UsageEntryView view : USAGE_ENTRY_VIEWS) {
                views.setViewVisibility(view.getContainerId(), View.GONE);
            }
            views.setViewVisibility(R.id.listBundlesExpiredView, View.GONE);
            views.setViewVisibility(R.id.listUsageCells, View.GONE);
        }
        views.setViewVisibility(R.id.listLoginView, View.GONE);
        views.setViewVisibility(R.id.listSelectSimView, View.GONE);
        views.setViewVisibility(R.id.listUsageView, View.VISIBLE);
    }

    @Override
    public void showError(Context context, int appWidgetId, RemoteViews views) {
        // Leaves the cells at their layout defaults and reports the failure only through the
        // last-updated label.
        views.setViewVisibility(R.id.listLoadingView, View.GONE);
        views.setViewVisibility(R.id.listLoginView, View.GONE);
        views.setViewVisibility(R.id.listSelectSimView, View.GONE);
        views.setViewVisibility(R.id.listUsageView, View.VISIBLE);
        views.setTextViewText(R.id.listLastUpdatedLabel, context.getResources().getString(R.string.error_short));
    }

    @Override
    public void showUsage(Context context, int appWidgetId, RemoteViews views, WidgetState state) {
        // When bundles have expired, the expired message replaces the whole cell area and the
        // cells are not filled.
        if (!state.isBundlesExpired()) {
            views.setViewVisibility(R.id.listBundlesExpiredView, View.GONE);
            views.setViewVisibility(R.id.listUsageCells, View.VISIBLE);
            UsageEntry entry;
            UsageEntryView view;
            for (int i = 0; i < USAGE_ENTRY_VIEWS.length; i++) {
                view = USAGE_ENTRY_VIEWS[i];
                // Cells past the end of the array are hidden, and so are all cells when the array
                // is null. For example, with two entries the third cell is gone.
                UsageEntry[] usageEntries = state.getUsageEntries();
                if (usageEntries != null && i < usageEntries.length) {
                    entry = usageEntries[i];
                    views.setViewVisibility(view.getContainerId(), View.VISIBLE);
                    views.setImageViewResource(view.getKeyId(), entry.getUsageType().getIconResId());
                    // Only cells that have an unlimited view switch to it. The second cell, whose
                    // unlimited id is -1, draws the marker as text like any other value.
                    if (entry.getValue().equals(MyVikingAppWidgetBridge.UNLIMITED) && view.getUnlimitedId() != -1) {
                        views.setViewVisibility(view.getValueId(), View.GONE);
                        views.setViewVisibility(view.getUnlimitedId(), View.VISIBLE);
                    } else {
                        views.setViewVisibility(view.getUnlimitedId(), View.GONE);
                        views.setViewVisibility(view.getValueId(), View.VISIBLE);
                        // The inherited font helper renders the value to a bitmap at the list
                        // value size, so it is shown in an image view, not a text view.
                        views.setImageViewBitmap(view.getValueId(), getTextInMobileVikingsFont(context, entry.getValue(), R.dimen.widget_list_usage_value));
                    }
                    // The icon is shown for a throttled data entry and hidden otherwise, where the
                    // cell has one; the caller's width check may still hide it.
                    if (entry.getUsageType().equals(UsageType.DATA) && entry.isThrottled()) {
                        views.setViewVisibility(view.getThrottledId(), View.VISIBLE);
                    } else if (view.getThrottledId() != -1) {
                        views.setViewVisibility(view.getThrottledId(), View.GONE);
                    }
                } else {
                    views.setViewVisibility(view.getContainerId(), View.GONE);
                }
            }
        }
        else {
            views.setViewVisibility(R.id.listBundlesExpiredView, View.VISIBLE);
            views.setViewVisibility(R.id.listUsageCells, View.GONE);
        }
        // This is set in both branches, so the last fetch time also shows when bundles have
        // expired.
        views.setTextViewText(R.id.listLastUpdatedLabel, state.getLastUpdated());
        views.setViewVisibility(R.id.listLoadingView, View.GONE);
        views.setViewVisibility(R.id.listLoginView, View.GONE);
        views.setViewVisibility(R.id.listSelectSimView, View.GONE);
        views.setViewVisibility(R.id.listUsageView, View.VISIBLE);
    }
}
