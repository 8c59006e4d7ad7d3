/*
 * Handles the system's widget lifecycle broadcasts and this app's own refresh and click
 * broadcasts, keeps a WidgetState per widget in memory, and redraws widgets through a single
 * render path. Persistent data lives in SharedPreferences: the login tokens in one shared file,
 * and each widget's subscription id and size class in a file named after its id. Login, logout and
 * subscription changes from the app arrive through the public static methods, which replace or
 * update the state and then call renderWidget. renderWidget builds new RemoteViews, picks the list
 * or default-size renderer from the stored size class, and chooses one display state by a fixed
 * order of checks.
 */
package com.soltevio.vikingapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.RemoteViews;

import com.soltevio.vikingapp.R;
import com.soltevio.vikingapp.model.Subscription;
import com.soltevio.vikingapp.model.UsageEntry;
import com.soltevio.vikingapp.model.WidgetSize;
import com.soltevio.vikingapp.model.WidgetState;

import java.util.HashMap;
import java.util.Map;

public class MyVikingAppWidgetProvider extends AppWidgetProvider {
    /**
     * These custom actions are handled in onReceive. User refresh comes from the refresh buttons
     * and carries a widget id; scheduled refresh comes from the alarm and carries none.
     */
    public static final String USER_REFRESH_INTENT_ACTION = "user_refresh";
    public static final String SCHEDULED_REFRESH_INTENT_ACTION = "scheduled_refresh";
    private static final String CLICK_ACTION = "CLICKED";
    private static final String MY_VIKING_URL_SCHEME = "vikingapp://";
    private static final String SUBSCRIPTION_ID_KEY = "subscriptionId";
    /**
     * This key lives in each widget's own preference file, so it does not collide with the token
     * stored under the same string in the token file.
     */
    private static final String WIDGET_SIZE_KEY = "accessToken";
    private static final String SHARED_PREF_ACCESS_TOKEN = "accessToken";
    private static final String SHARED_PREF_REFRESH_TOKEN = "refreshToken";
    private static final int ERROR_WIDGET_ID = -1;
    /**
     * Both maps are held in memory only, so they start empty again after a process restart. A
     * widget marked true here has shown usage at least once.
     */
    private static SparseBooleanArray widgetHasContentMapping = new SparseBooleanArray();
    /**
     * State per widget id. Methods that deliver results do nothing for an id that has no entry.
     */
    private static Map<Integer, WidgetState> widgetStateMap = new HashMap<Integer, WidgetState>();

    private static MyVikingAppWidgetRendering listRenderer = new MyVikingAppWidgetListRenderer();
    private static MyVikingAppWidgetRendering defaultSizeRenderer = new MyVikingAppWidgetDefaultSizeRenderer();

    @Override
    public void onEnabled(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = getAppWidgetIds(context, manager);
        for (int appWidgetId : appWidgetIds) {
            // Every existing widget is refreshed as if the user had asked, so it shows loading
            // feedback when it first appears.
            initializeAppWidgets(context, manager, appWidgetId, true);
        }
        // The repeating alarm is started once for the provider, not once per widget; onDisabled
        // cancels it.
        MyVikingAppWidgetRefreshScheduler.scheduleUpdate(context);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager manager, final int[] appWidgetIds) {
        super.onUpdate(context, manager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            // Only widgets that have never shown usage get the loading feedback of a
            // user-triggered refresh; the rest refresh without it.
            initializeAppWidgets(context, manager, appWidgetId, !widgetHasContentMapping.get(appWidgetId, false));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled and the other
        // callbacks before the custom actions are checked.
        super.onReceive(context, intent);
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(USER_REFRESH_INTENT_ACTION)) {
                // A missing id reads as -1, and the broadcast is then dropped.
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ERROR_WIDGET_ID);
                if (appWidgetId != ERROR_WIDGET_ID) {
                    requestUsageUpdate(context, appWidgetId, getSubscription(context, appWidgetId), false, true);
                }
            }
            else if (intent.getAction().equals(SCHEDULED_REFRESH_INTENT_ACTION)) {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // A scheduled refresh reruns onUpdate for every widget of this provider.
                onUpdate(context, manager, getAppWidgetIds(context, manager));
            }
            else if (intent.getAction().equals(CLICK_ACTION)) {
                Intent intentToStartApp = new Intent(Intent.ACTION_VIEW, Uri.parse(MY_VIKING_URL_SCHEME));
                // NEW_TASK is needed to start an activity from a broadcast receiver's context.
                intentToStartApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentToStartApp);
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        MyVikingAppWidgetRefreshScheduler.clearScheduleUpdate(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // The new size class is saved before rendering, so renderWidget reads the size that
        // matches the new options.
        updateWidgetSize(context, appWidgetId, getWidgetSizeForOptions(newOptions));
        renderWidget(context, appWidgetId);
    }

    /**
     * Stores a successful fetch and clears every refresh and error flag, so renderWidget reaches
     * the usage branch. Nothing happens if the widget has no state.
     */
    public static void updateUsage(Context context, int appWidgetId, Subscription subscription, UsageEntry[] entries, String lastUpdated, boolean hasExpiredBundles) {
        WidgetState state = widgetStateMap.get(appWidgetId);
        if (state != null) {
            state.setSubscription(subscription);
            state.setUsageEntries(entries);
            state.setLastUpdated(lastUpdated);
            state.setBundlesExpired(hasExpiredBundles);
            state.setHasError(false);
            state.setUserTriggeredRefresh(false);
            state.setRefreshing(false);
            state.setClearForRefreshing(false);
            renderWidget(context, appWidgetId);
        }
    }

    /**
     * Keeps the last entries. renderWidget shows the error only when isUserTriggeredRefresh is
     * true. After a failed background refresh, hasError stays set and skips both the error and the
     * usage branch.
     */
    public static void errorUpdateUsage(Context context, int appWidgetId, boolean isUserTriggeredRefresh) {
        WidgetState state = widgetStateMap.get(appWidgetId);
        if (state != null) {
            state.setHasError(true);
            state.setUserTriggeredRefresh(isUserTriggeredRefresh);
            state.setRefreshing(false);
            state.setClearForRefreshing(false);
            renderWidget(context, appWidgetId);

        }
    }

    /**
     * Starts from new RemoteViews on every call and pushes them whole with updateAppWidget, so
     * anything not set here or by the renderer shows its layout default.
     */
    public static void renderWidget(Context context, int appWidgetId) {
        WidgetState state = widgetStateMap.get(appWidgetId);
        if (state != null) {
            String subscription = getSubscription(context, appWidgetId);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews views = getRemoteViews(context);
            Intent clickIntent = new Intent(context, MyVikingAppWidgetProvider.class);
            clickIntent.setAction(CLICK_ACTION);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Request code 0 makes all widgets share one click PendingIntent, since extras do not
            // make PendingIntents distinct. The CLICK_ACTION branch in onReceive does not read the
            // id.
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.defaultSizeUsageView, clickPendingIntent);
            views.setOnClickPendingIntent(R.id.listUsageView, clickPendingIntent);
            // Each refresh intent uses the widget id as request code, so each widget's buttons
            // report that widget's own id.
            PendingIntent pendingIntent = getRefreshPendingIntent(context, appWidgetId);
            views.setOnClickPendingIntent(R.id.defaultSizeRefreshButton, pendingIntent);
            views.setOnClickPendingIntent(R.id.listRefreshButton, pendingIntent);
            WidgetSize widgetSize = getWidgetSize(context, appWidgetId);
            MyVikingAppWidgetRendering rendering;
            // All three list size classes use the list layout. Only the two large ones show the
            // refresh view, and only LIST_LARGE_WITH_HEADER shows the SIM alias header.
            if (widgetSize == WidgetSize.LIST_SMALL || widgetSize == WidgetSize.LIST_LARGE || widgetSize == WidgetSize.LIST_LARGE_WITH_HEADER) {
                views.setViewVisibility(R.id.defaultSize, View.GONE);
                views.setViewVisibility(R.id.list, View.VISIBLE);
                views.setViewVisibility(R.id.listRefreshView, widgetSize == WidgetSize.LIST_LARGE || widgetSize == WidgetSize.LIST_LARGE_WITH_HEADER ? View.VISIBLE : View.GONE);
                if (widgetSize == WidgetSize.LIST_LARGE_WITH_HEADER) {
                    views.setViewVisibility(R.id.listSimAlias, View.VISIBLE);
                    Subscription subscriptionDetails = state.getSubscription();
                    if (subscriptionDetails != null) {
                        // Falls back to the phone number when the alias is null or empty.
                        views.setTextViewText(R.id.SimAliasValue, subscriptionDetails.getAlias() != null && !subscriptionDetails.getAlias().isEmpty() ? subscriptionDetails.getAlias() : subscriptionDetails.getPhoneNumber());
                    }
                    views.setTextViewText(R.id.defaultSizeLastUpdatedLabel, context.getResources().getString(R.string.error_message));
                }
                else {
                    views.setViewVisibility(R.id.listSimAlias, View.GONE);
                }
                rendering = listRenderer;
            }
            else {
                views.setViewVisibility(R.id.defaultSize, View.VISIBLE);
                views.setViewVisibility(R.id.list, View.GONE);
                rendering = defaultSizeRenderer;
            }
            // The checks run in order and the first match wins: logged out, no stored subscription
            // id, refreshing, user-visible error, then usage. A background error, or a state
            // without subscription details, matches none, and then only the click handlers and the
            // layout switch are pushed.
            if (!state.isLoggedIn()) {
                rendering.showLogin(context, appWidgetId, views);
            }
            else if (subscription == null) {
                rendering.showSelectSim(context, appWidgetId, views);
            }
            else if (state.isRefreshing()) {
                rendering.showRefreshing(context, appWidgetId, views, state);
            }
            else if (state.hasError() && state.hasUserTriggeredRefresh()) {
                rendering.showError(context, appWidgetId, views);
            }
            else if (!state.hasError() && state.getSubscription() != null){
                // Marks the widget as having content, so later onUpdate calls refresh it without
                // loading feedback.
                widgetHasContentMapping.put(appWidgetId, true);
                rendering.showUsage(context, appWidgetId, views, state);
                Bundle appWidgetOptions = manager.getAppWidgetOptions(appWidgetId);
                // This runs after showUsage so the width rule overrides any icon it showed. A min
                // width under 210 counts as two cells or fewer and hides the icon.
                if (shouldHideListUsageThrottlingIcon(appWidgetOptions)) {
                    views.setViewVisibility(R.id.listSecondUsageThrottledIcon, View.GONE);
                }
                // Uses the max height: below 210 the default-size throttling text and icon are
                // hidden.
                if (shouldHideDefaultSizeUsageThrottlingMessage(appWidgetOptions)) {
                    views.setViewVisibility(R.id.defaultSizeUsageThrottledText, View.GONE);
                    views.setViewVisibility(R.id.defaultSizeUsageThrottledIcon, View.GONE);
                }
            }
            manager.updateAppWidget(appWidgetId, views);
        }
    }

    public static void onAppLogout(Context context) {
        // Clears the tokens first, then removes each widget's subscription id and puts every
        // widget in the login state.
        clearAccessToken(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = getAppWidgetIds(context, manager);
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences preferences = getSharedPreferencesForWidget(context, appWidgetId);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(SUBSCRIPTION_ID_KEY);
            editor.apply();
            showLogin(context, appWidgetId);
        }
    }

    public static void onAppLogin(Context context, String accessToken, String refreshToken) {
        updateAccessToken(context, accessToken, refreshToken);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = getAppWidgetIds(context, manager);
        for (int appWidgetId : appWidgetIds) {
            // Replaces each widget's state and renders it. A widget with no stored subscription id
            // then shows SIM selection.
            showSelectSim(context, manager, appWidgetId);
        }
    }

    public static void updateWidgetSize(Context context, int appWidgetId, WidgetSize widgetSize) {
        SharedPreferences preferences = getSharedPreferencesForWidget(context, appWidgetId);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the size class as its string value, so it survives process restarts.
        editor.putString(WIDGET_SIZE_KEY, widgetSize.getValue());
        editor.apply();
    }

    private static boolean shouldHideListUsageThrottlingIcon(Bundle newOptions) {
        return getCellsForSize(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) <= 2;
    }

    private static boolean shouldHideDefaultSizeUsageThrottlingMessage(Bundle newOptions) {
        return getCellsForSize(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)) <= 2;
    }

    /**
     * Returns the cached size class. On first use it derives one from the current options and
     * stores it.
     */
    private static WidgetSize getWidgetSize(Context context, int appWidgetId) {
        SharedPreferences preferences = getSharedPreferencesForWidget(context, appWidgetId);
        String widgetSizeValue = preferences.getString(WIDGET_SIZE_KEY, null);
        if (widgetSizeValue == null) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            Bundle options = manager.getAppWidgetOptions(appWidgetId);
            WidgetSize widgetSize = getWidgetSizeForOptions(options);
            updateWidgetSize(context, appWidgetId, widgetSize);
            return widgetSize;
        }
        else {
            return WidgetSize.enumValueFor(widgetSizeValue);
        }
    }

    /**
     * Example: min width 250 (3 cells) and max height 150 (2 cells) give LIST_LARGE_WITH_HEADER. A
     * width of one cell wins over any height. Missing options read as 0, which counts as one cell,
     * so they yield LIST_SMALL.
     */
    private static WidgetSize getWidgetSizeForOptions(Bundle options) {
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int numOfCellsOnHeight = getCellsForSize(height);
        int numOfCellsOnWidth = getCellsForSize(width);
        WidgetSize widgetSize;
        if (numOfCellsOnWidth == 1) {
            widgetSize = WidgetSize.LIST_SMALL;
        }
        else if (numOfCellsOnHeight == 1) {
            widgetSize = WidgetSize.LIST_LARGE;
        }
        else if (numOfCellsOnWidth <= 3) {
            widgetSize = WidgetSize.LIST_LARGE_WITH_HEADER;
        }
        else {
            widgetSize = WidgetSize.DEFAULT_SIZE;
        }
        return widgetSize;
    }

    /**
     * Returns the largest k with 80k-30 <= size, and at least 1: under 130 gives 1, 130 to 209
     * gives 2, 210 to 289 gives 3. Example: for size 250 the loop passes n=2 (130) and n=3 (210),
     * stops at n=4 (290) and returns 3.
     */
    private static int getCellsForSize(int size) {
        int n = 2;
        while ((80*n - 30) <= size) {
            n++;
        }
        return n - 1;
    }

    public static void updateAccessToken(Context context, String accessToken, String refreshToken) {
        // Both tokens share one preference file, named by SHARED_PREF_ACCESS_TOKEN and separate
        // from the per-widget files.
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_ACCESS_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHARED_PREF_ACCESS_TOKEN, accessToken);
        editor.putString(SHARED_PREF_REFRESH_TOKEN, refreshToken);
        editor.apply();
    }

    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(SHARED_PREF_ACCESS_TOKEN, Context.MODE_PRIVATE).getString(SHARED_PREF_ACCESS_TOKEN, null);
    }

    public static String getRefreshToken(Context context) {
        return context.getSharedPreferences(SHARED_PREF_ACCESS_TOKEN, Context.MODE_PRIVATE).getString(SHARED_PREF_REFRESH_TOKEN, null);
    }

    private static void clearAccessToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_ACCESS_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SHARED_PREF_ACCESS_TOKEN);
        editor.remove(SHARED_PREF_REFRESH_TOKEN);
        editor.apply();
    }

    private static PendingIntent getRefreshPendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, MyVikingAppWidgetProvider.class);
        intent.setAction(USER_REFRESH_INTENT_ACTION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Picks the starting point for one widget. A stored subscription id triggers a fetch;
     * otherwise the presence of an access token decides between SIM selection and login.
     */
    private void initializeAppWidgets(Context context, AppWidgetManager manager, int appWidgetId, boolean isUserTriggeredRefresh) {
        String subscription = getSubscription(context, appWidgetId);
        if (subscription != null) {
            requestUsageUpdate(context, appWidgetId, subscription, false, isUserTriggeredRefresh);
        }
        else if (getAccessToken(context) == null) {
            // Without stored tokens the user is logged out.
            showLogin(context, appWidgetId);
        }
        else {
            showSelectSim(context, manager, appWidgetId);
        }
    }

    /**
     * Marks the widget as refreshing and renders that state before handing the fetch to the
     * request handler, so the refreshing view is drawn before the request starts. A widget with no
     * state gets a new one.
     */
    private static void requestUsageUpdate(Context context, int appWidgetId, String subscription, boolean clearForRefreshing, boolean isUserTriggeredRefresh) {
        WidgetState state = widgetStateMap.get(appWidgetId);
        if (state != null) {
            state.setUserTriggeredRefresh(isUserTriggeredRefresh);
            state.setClearForRefreshing(clearForRefreshing);
            state.setRefreshing(true);
        }
        else {
            state = new WidgetState(true);
            state.setRefreshing(true);
            state.setUserTriggeredRefresh(true);
            widgetStateMap.put(appWidgetId, state);
        }
        renderWidget(context, appWidgetId);
        MyVikingAppWidgetRequestHandler.requestUsageUpdate(context, appWidgetId, subscription, isUserTriggeredRefresh);
    }

    private static RemoteViews getRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.myvikingapp_widget);
    }

    private static void showLogin(Context context, int appWidgetId) {
        // Replaces any stored state, dropping cached usage and flags, before rendering.
        WidgetState state = new WidgetState(false);
        widgetStateMap.put(appWidgetId, state);
        renderWidget(context, appWidgetId);
    }

    private static void showSelectSim(Context context, AppWidgetManager manager, int appWidgetId) {
        WidgetState state = new WidgetState(true);
        widgetStateMap.put(appWidgetId, state);
        renderWidget(context, appWidgetId);
    }

    public static void updateSubscription(Context context, int appWidgetId, Subscription subscription) {
        SharedPreferences preferences = getSharedPreferencesForWidget(context, appWidgetId);
        SharedPreferences.Editor editor = preferences.edit();
        // Storing null removes the key, which renderWidget then treats as no subscription.
        editor.putString(SUBSCRIPTION_ID_KEY, subscription == null ? null : subscription.getId());
        editor.apply();
        WidgetState state = new WidgetState(true);
        state.setSubscription(subscription);
        widgetStateMap.put(appWidgetId, state);
        if (subscription != null) {
            // clearForRefreshing is set so the previous SIM's cells are hidden while the new usage
            // loads.
            requestUsageUpdate(context, appWidgetId, subscription.getId(), true, true);
        }
    }

    public static void resetSubscription(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = getAppWidgetIds(context, manager);
        for (int appWidgetId : appWidgetIds) {
            // Clears every widget's subscription id and state, so each one shows SIM selection.
            updateSubscription(context, appWidgetId, null);
            showSelectSim(context, manager, appWidgetId);
        }
    }

    private static int[] getAppWidgetIds(Context context, AppWidgetManager manager) {
        return manager.getAppWidgetIds(new ComponentName(context, MyVikingAppWidgetProvider.class));
    }

    private static String getSubscription(Context context, int appWidgetId) {
        SharedPreferences preferences = getSharedPreferencesForWidget(context, appWidgetId);
        return preferences.getString(SUBSCRIPTION_ID_KEY, null);
    }

    private static SharedPreferences getSharedPreferencesForWidget(Context context, int appWidgetId) {
        // Each widget has its own preference file named by its decimal id, holding its
        // subscription id and size class.
        return context.getSharedPreferences(String.valueOf(appWidgetId), Context.MODE_PRIVATE);
    }

}
