/*
 * Draws the widget's default-size layout into a RemoteViews that the caller supplies. Each show
 * method sets the three top-level sections so that exactly one of the login, select-SIM and usage
 * views is visible; refreshing, error and usage all reuse the usage section and differ in which
 * parts they clear or fill. Usage entries are placed by index into the three fixed slots of
 * USAGE_ENTRY_VIEWS, and headline words and usage values are drawn as bitmaps through the
 * inherited getTextInMobileVikingsFont. Nothing is pushed to the widget here; only the RemoteViews
 * is changed.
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
import com.soltevio.vikingapp.model.Subscription;
import com.soltevio.vikingapp.model.UsageEntry;
import com.soltevio.vikingapp.model.UsageEntryView;
import com.soltevio.vikingapp.model.UsageType;
import com.soltevio.vikingapp.model.WidgetState;
import com.soltevio.vikingapp.screens.MyVikingAppWidgetConfigureActivity;

public class MyVikingAppWidgetDefaultSizeRenderer extends MyVikingAppWidgetRenderer implements MyVikingAppWidgetRendering {

    /**
     * Used to blank text views whose content belongs to an earlier state.
     */
    private static final String CLEAR_TEXT = "";

    /**
     * One entry per usage slot, holding its view ids, with -1 marking a view the slot lacks. The
     * second slot passes -1 where the others pass an unlimited view, and it is the only one given
     * a throttled icon id.
     */
    private static UsageEntryView[] USAGE_ENTRY_VIEWS = {
            new UsageEntryView(
                    R.id.defaultSizeFirstUsageCell,
                    R.id.defaultSizeFirstUsageKey,
                    R.id.defaultSizeFirstUsageValue,
                    R.id.defaultSizeFirstUnlimitedValue),
            new UsageEntryView(
                    R.id.defaultSizeSecondUsageCell,
                    R.id.defaultSizeSecondUsageKey,
                    R.id.defaultSizeSecondUsageValue,
                    -1,
                    R.id.defaultSizeSecondUsageThrottledIcon),
            new UsageEntryView(
                    R.id.defaultSizeThirdUsageCell,
                    R.id.defaultSizeThirdUsageKey,
                    R.id.defaultSizeThirdUsageValue,
                    R.id.defaultSizeThirdUnlimitedValue)
    };


    @Override
    public void showLogin(Context context, int appWidgetId, RemoteViews remoteViews) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id doubles as the request code, so each widget gets its own PendingIntent;
        // intents that differ only in extras would otherwise match one another.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);

        remoteViews.setOnClickPendingIntent(R.id.defaultSizeLoginButton, openAppPendingIntent);

        // The custom font is rendered into a bitmap.
        String welcomeAt = context.getResources().getString(R.string.welcome_at);
        remoteViews.setImageViewBitmap(
                R.id.defaultSizeWelcomeAtLabel,
                getTextInMobileVikingsFont(context, welcomeAt, R.dimen.widget_default_size_welcome_text));

        String mobileVikings = context.getResources().getString(R.string.mobile_vikings);
        remoteViews.setImageViewBitmap(
                R.id.defaultSizeMobileVikingsLabel,
                getTextInMobileVikingsFont(context, mobileVikings, R.dimen.widget_default_size_welcome_text));

        remoteViews.setViewVisibility(R.id.defaultSizeLoginView, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.defaultSizeSelectSimView, View.GONE);
        remoteViews.setViewVisibility(R.id.defaultSizeUsageView, View.GONE);
    }

    @Override
    public void showSelectSim(Context context, int appWidgetId, RemoteViews remoteViews) {
        final Intent intent = new Intent(context, MyVikingAppWidgetConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // FLAG_UPDATE_CURRENT writes the new extras into an existing matching PendingIntent, so it
        // carries the current widget id.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        remoteViews.setOnClickPendingIntent(R.id.defaultSizeSelectSimButton, openAppPendingIntent);

        // The custom font is rendered into a bitmap.
        String select = context.getResources().getString(R.string.select);
        remoteViews.setImageViewBitmap(
                R.id.defaultSizeSelectLabel,
                getTextInMobileVikingsFont(context, select, R.dimen.widget_default_size_welcome_text));

        String aSimCard = context.getResources().getString(R.string.a_sim_card);
        remoteViews.setImageViewBitmap(
                R.id.defaultSizeASimCardLabel,
                getTextInMobileVikingsFont(context, aSimCard, R.dimen.widget_default_size_welcome_text));

        remoteViews.setViewVisibility(R.id.defaultSizeLoginView, View.GONE);
        remoteViews.setViewVisibility(R.id.defaultSizeSelectSimView, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.defaultSizeUsageView, View.GONE);
    }

    @Override
    public void showRefreshing(Context context, int appWidgetId, RemoteViews remoteViews, WidgetState currentState) {

        // A user-triggered refresh keeps the layout but shows a loading label, puts
        // EMPTY_USAGE_VALUE in every value slot and hides the unlimited and throttled markers, so
        // stale numbers are not shown while loading.
        if (currentState.hasUserTriggeredRefresh()) {
            // Show that the app is reloading its state.
            remoteViews.setTextViewText(R.id.defaultSizeLastUpdatedLabel, context.getResources().getString(R.string.loading));
            remoteViews.setTextViewText(R.id.defaultSizeUsageThrottledText, CLEAR_TEXT);
            remoteViews.setViewVisibility(R.id.defaultSizeUsageThrottledIcon, View.GONE);

            for (UsageEntryView usageEntryView : USAGE_ENTRY_VIEWS) {
                remoteViews.setViewVisibility(usageEntryView.getUnlimitedId(), View.GONE);
                remoteViews.setViewVisibility(usageEntryView.getValueId(), View.VISIBLE);
                remoteViews.setImageViewBitmap(usageEntryView.getValueId(), getTextInMobileVikingsFont(context, EMPTY_USAGE_VALUE, R.dimen.widget_default_size_usage_value));

                // Only slots with a throttled icon have one to hide.
                if (usageEntryView.getThrottledId() != -1) {
                    remoteViews.setViewVisibility(usageEntryView.getThrottledId(), View.GONE);
                }
            }
        }

        // A clearing refresh goes further and hides the alias text, every slot, the expired
        // message and the usage cells, leaving only the bare usage section.
        if (currentState.isClearForRefreshing()) {
            remoteViews.setTextViewText(R.id.defaultSizeSimAlias, CLEAR_TEXT);

            for (UsageEntryView usageEntryView : USAGE_ENTRY_VIEWS) {
                remoteViews.setViewVisibility(usageEntryView.getContainerId(), View.GONE);
            }

            remoteViews.setViewVisibility(R.id.defaultSizeBundlesExpiredView, View.GONE);
            remoteViews.setViewVisibility(R.id.defaultSizeUsageCells, View.GONE);

            // Detach the refresh button's pending intent
            remoteViews.setOnClickPendingIntent(R.id.defaultSizeRefreshButton, null);
        }

        // Runs for both kinds of refresh, and also when neither flag is set, in which case only
        // this section switch happens.
        remoteViews.setViewVisibility(R.id.defaultSizeLoginView, View.GONE);
        remoteViews.setViewVisibility(R.id.defaultSizeSelectSimView, View.GONE);
        remoteViews.setViewVisibility(R.id.defaultSizeUsageView, View.VISIBLE);
    }

    @Override
    public void showError(Context context, int appWidgetId, RemoteViews remoteViews) {
        // Only the last-updated label changes, so usage values already drawn stay visible beside
        // the error text.
        remoteViews.setTextViewText(R.id.defaultSizeLastUpdatedLabel,
                context.getResources().getString(R.string.error_message));

        remoteViews.setViewVisibility(R.id.defaultSizeLoginView, View.GONE);
        remoteViews.setViewVisibility(R.id.defaultSizeSelectSimView, View.GONE);
        remoteViews.setViewVisibility(R.id.defaultSizeUsageView, View.VISIBLE);
    }

    @Override
    public void showUsage(Context context, int appWidgetId, RemoteViews remoteViews, WidgetState currentState) {

        Subscription subscription = currentState.getSubscription();

        // A null or empty alias falls back to the phone number; an alias of "" shows the number
        // instead.
        String alias = subscription.getAlias() != null && !subscription.getAlias().isEmpty() ? subscription.getAlias() : subscription.getPhoneNumber();
        remoteViews.setTextViewText(R.id.defaultSizeSimAlias, alias);
        // The throttled icon starts hidden and its message cleared; both are shown again only for
        // a throttled data entry.
        remoteViews.setViewVisibility(R.id.defaultSizeUsageThrottledIcon, View.GONE);
        remoteViews.setTextViewText(R.id.defaultSizeUsageThrottledText, CLEAR_TEXT);

        // Expired bundles replace all slots with one message; the last-updated label below is set
        // in both cases.
        if (!currentState.isBundlesExpired()) {
            remoteViews.setViewVisibility(R.id.defaultSizeBundlesExpiredView, View.GONE);
            remoteViews.setViewVisibility(R.id.defaultSizeUsageCells, View.VISIBLE);

            // Loop through the usage views and map the data into widget locations.
            for (int i = 0; i < USAGE_ENTRY_VIEWS.length; i++) {

                UsageEntryView usageEntryView = USAGE_ENTRY_VIEWS[i];
                UsageEntry[] usageEntries = currentState.getUsageEntries();

                // Slots past the end of the list are hidden: two entries fill the first two slots
                // and hide the third, while a fourth entry or more is never shown.
                if (usageEntries != null && i < usageEntries.length) {
                    UsageEntry usageEntry = usageEntries[i];
                    remoteViews.setViewVisibility(usageEntryView.getContainerId(), View.VISIBLE);
                    remoteViews.setTextViewText(usageEntryView.getKeyId(), usageEntry.getKey().toUpperCase());

                    // Only a value equal to UNLIMITED in a slot that has an unlimited view
                    // switches to that view; in the second slot, whose unlimited id is -1, the
                    // value takes the else branch and is drawn as text.
                    if (usageEntry.getValue().equals(MyVikingAppWidgetBridge.UNLIMITED) && usageEntryView.getUnlimitedId() != -1) {
                        remoteViews.setViewVisibility(usageEntryView.getValueId(), View.GONE);
                        remoteViews.setViewVisibility(usageEntryView.getUnlimitedId(), View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(usageEntryView.getUnlimitedId(), View.GONE);
                        remoteViews.setViewVisibility(usageEntryView.getValueId(), View.VISIBLE);

                        // The custom font is rendered into a bitmap.
                        remoteViews.setImageViewBitmap(
                                usageEntryView.getValueId(),
                                getTextInMobileVikingsFont(context, usageEntry.getValue(), R.dimen.widget_default_size_usage_value));
                    }

                    // A throttled data entry shows its slot's icon plus the shared throttled text
                    // and icon; those were reset above, and a later entry that is not throttled
                    // only hides its own slot's icon, not the shared ones.
                    if (usageEntry.getUsageType().equals(UsageType.DATA) && usageEntry.isThrottled()) {
                        remoteViews.setViewVisibility(usageEntryView.getThrottledId(), View.VISIBLE);
                        remoteViews.setTextViewText(R.id.defaultSizeUsageThrottledText, usageEntry.getThrottledMessage());
                        remoteViews.setViewVisibility(R.id.defaultSizeUsageThrottledText, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.defaultSizeUsageThrottledIcon, View.VISIBLE);
                    } else if (usageEntryView.getThrottledId() != -1) {
                        // An entry that is no longer throttled hides its slot's icon.
                        remoteViews.setViewVisibility(usageEntryView.getThrottledId(), View.GONE);
                    }
                } else {
                    remoteViews.setViewVisibility(usageEntryView.getContainerId(), View.GONE);
                }
            }
        } else {
            // If all bundles are expired display a message accordingly.
            remoteViews.setViewVisibility(R.id.defaultSizeBundlesExpiredView, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.defaultSizeUsageCells, View.GONE);
        }

        // The last_updated string is a format pattern filled with the state's lastUpdated text as
        // given.
        remoteViews.setTextViewText(
                R.id.defaultSizeLastUpdatedLabel,
                String.format(context.getResources().getString(R.string.last_updated), currentState.getLastUpdated()));

        remoteViews.setViewVisibility(R.id.defaultSizeLoginView, View.GONE);
        remoteViews.setViewVisibility(R.id.defaultSizeSelectSimView, View.GONE);
        remoteViews.setViewVisibility(R.id.defaultSizeUsageView, View.VISIBLE);
    }
}
