/*
 * Checks the widget provider end to end under Robolectric. Tests place, resize and click widgets,
 * fire the repeating alarm and answer requests through the bridge, then read which panels and
 * texts each widget shows. Most start from widgetShowingUsage, a default-size widget with sim-1
 * stored and three entries (unlimited calls, throttled data, SMS), and change one input. Reading
 * requests drains them, so a test calls requests() to discard older ones before the step it
 * checks.
 */
package com.soltevio.vikingapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.soltevio.vikingapp.MainActivity;
import com.soltevio.vikingapp.R;
import com.soltevio.vikingapp.WidgetTestCase;
import com.soltevio.vikingapp.screens.MyVikingAppWidgetConfigureActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class MyVikingAppWidgetProviderTest extends WidgetTestCase {

    /**
     * Shared answer for sim-1 with the alias My phone; tests only read it.
     */
    private static final JavaOnlyMap PHONE = sim("sim-1", "My phone", "0470 12 34 56");

    /** A default-size widget with a stored SIM, showing three entries. */
    private int widgetShowingUsage() {
        // Stored under FIRST_WIDGET_ID because the id is known only after placing, while the
        // provider reads the SIM as the widget is placed; this holds only for a test's first
        // widget.
        storeSim(FIRST_WIDGET_ID, "sim-1");
        int id = placeWidget();
        // 300 by 300 dp picks the default-size layout, whose view ids start with defaultSize.
        resize(id, 300, 300);
        // Entries in the order CALLS, DATA, SMS fill the first, second and third cells, so the
        // second cell is the throttled one.
        answerUsage(id, PHONE, false,
                entry("Calls", MyVikingAppWidgetBridge.UNLIMITED, "CALLS"),
                throttledData(),
                entry("Sms", "100", "SMS"));
        return id;
    }

    /**
     * Data at 5,00 GB with a throttled message, used to switch throttling on in either layout.
     */
    private static JavaOnlyMap throttledData() {
        JavaOnlyMap data = entry("Data", "5,00 GB", "DATA");
        data.putString("throttledMessage", "Speed reduced");
        return data;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the 30-minute alarm and lets its broadcast be delivered. */
    private void fireScheduledRefresh() {
        // get(0) throws when no alarm is scheduled; liftedThrottling fires twice, so the alarm is
        // still listed after firing.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when the ImageView holds a drawable; usage values are drawn as images, so a shown but
     * empty value view fails this.
     */
    private boolean drawn(int id, int imageViewId) {
        return ((ImageView) view(id, imageViewId)).getDrawable() != null;
    }

    /**
     * Gives the drawable resource the icon was created from, to compare with UsageType icons.
     */
    private int iconOf(int id, int imageViewId) {
        return shadowOf(((ImageView) view(id, imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placingWidgetWithoutSimShowsSelectSimThatOpensConfigureScreen() {
        // Logged in with no SIM stored for this id: the widget asks for a SIM and sends no
        // request.
        bridge.onAppLogin("refresh-1", "access-1");
        int id = placeWidget();

        assertTrue(shown(id, R.id.listSelectSimView));
        assertFalse(shown(id, R.id.listUsageView));
        assertFalse(shown(id, R.id.listLoginView));
        assertTrue(requests().isEmpty());

        // The select-SIM button must open the configure screen for this widget id.
        click(id, R.id.listSelectSimButton);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MyVikingAppWidgetConfigureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void placingWidgetWithStoredSimShowsLoadingAndRequestsUsage() {
        // Stored before placing, under the id the widget will get, so the provider asks for usage
        // at once.
        storeSim(FIRST_WIDGET_ID, "sim-1");
        int id = placeWidget();
        // 250 by 100 dp picks a list layout, where the loading text shows in listLastUpdatedLabel.
        resize(id, 250, 100);

        assertTrue(shown(id, R.id.listLoadingView));
        assertEquals("Loading…", text(id, R.id.listLastUpdatedLabel));
        Bundle request = lastRequest();
        assertEquals(MyVikingAppWidgetBridge.REQUEST_USAGE_KEY, request.getString(MyVikingAppWidgetBridge.REQUEST_TYPE));
        assertEquals("sim-1", request.getString("subscriptionId"));
    }

    @Test
    public void enablingSchedulesOneRepeatingRefreshAndDisablingCancelsIt() {
        int id = placeWidget();
        ShadowAlarmManager alarms = alarms();
        // The provider instance comes from the launcher, so onEnabled and onReceive run on the
        // same object.
        MyVikingAppWidgetProvider provider = (MyVikingAppWidgetProvider) launcher.getAppWidgetProviderFor(id);
        provider.onEnabled(app);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // One repeating alarm every 30 minutes, that is 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarms.getScheduledAlarms().get(0).getIntervalMs());

        // Disabling comes as the raw broadcast through onReceive, the way the system sends it when
        // the last widget is removed.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void usageShowsAliasCellsThrottlingAndLastUpdatedInDefaultSize() {
        int id = widgetShowingUsage();

        // The default size hides the list container entirely.
        assertTrue(shown(id, R.id.defaultSizeUsageView));
        assertFalse(shown(id, R.id.list));
        assertEquals("My phone", text(id, R.id.defaultSizeSimAlias));
        // In the default layout the key cells show the entry type, not the key, so "Calls" is
        // shown as CALLS.
        assertEquals("CALLS", text(id, R.id.defaultSizeFirstUsageKey));
        assertEquals("DATA", text(id, R.id.defaultSizeSecondUsageKey));
        assertEquals("SMS", text(id, R.id.defaultSizeThirdUsageKey));
        // The UNLIMITED value hides the first cell's number view and shows its unlimited view
        // instead.
        assertTrue(shown(id, R.id.defaultSizeFirstUnlimitedValue));
        assertFalse(shown(id, R.id.defaultSizeFirstUsageValue));
        // Values are shown as drawn images, so drawn checks that the ImageView holds a bitmap.
        assertTrue(shown(id, R.id.defaultSizeSecondUsageValue) && drawn(id, R.id.defaultSizeSecondUsageValue));
        assertTrue(shown(id, R.id.defaultSizeThirdUsageValue) && drawn(id, R.id.defaultSizeThirdUsageValue));
        assertFalse(shown(id, R.id.defaultSizeThirdUnlimitedValue));
        // Throttling marks the data cell and also shows a summary icon and the throttled message
        // below the cells.
        assertTrue(shown(id, R.id.defaultSizeSecondUsageThrottledIcon));
        assertTrue(shown(id, R.id.defaultSizeUsageThrottledIcon));
        assertEquals("Speed reduced", text(id, R.id.defaultSizeUsageThrottledText));
        assertFalse(shown(id, R.id.defaultSizeBundlesExpiredView));
        // lastUpdated 12:30 gets the "Last updated: " prefix in the default layout, while the list
        // shows it bare.
        assertEquals("Last updated: 12:30", text(id, R.id.defaultSizeLastUpdatedLabel));
    }

    @Test
    public void liftedThrottlingLeavesNoNoticeAfterAScheduledUpdateInBothLayouts() {
        int id = widgetShowingUsage();
        // Neither lifted entry has a throttledMessage, so the redraw must clear the marker and
        // empty the message text rather than keep the old ones.
        JavaOnlyMap[] lifted = {entry("Calls", "10", "CALLS"), entry("Data", "5,00 GB", "DATA")};
        // The answer follows a scheduled refresh, the path that keeps the shown usage while
        // waiting.
        fireScheduledRefresh();
        answerUsage(id, PHONE, false, lifted);
        assertFalse(shown(id, R.id.defaultSizeSecondUsageThrottledIcon));
        assertEquals("", text(id, R.id.defaultSizeUsageThrottledText));

        // 250 by 300 is a list layout tall enough to show throttled icons, so the same check
        // repeats there.
        resize(id, 250, 300);
        // Throttling must be shown in the list first, so that its removal can be seen.
        answerUsage(id, PHONE, false, entry("Calls", "10", "CALLS"), throttledData());
        assertTrue(shown(id, R.id.listSecondUsageThrottledIcon));
        fireScheduledRefresh();
        answerUsage(id, PHONE, false, lifted);
        assertFalse(shown(id, R.id.listSecondUsageThrottledIcon));
    }

    /** Values are drawn at their dimension, which already holds the screen's density. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void usageValuesAreDrawnAtTheirSizeOnADenseScreen() {
        // At xhdpi the density is 2; the dimension is already in pixels, so the bitmap's height
        // must be more than half of textSize and at most textSize, and scaling by density a second
        // time would double it past that bound.
        int id = widgetShowingUsage();
        Bitmap value = ((BitmapDrawable) ((ImageView) view(id, R.id.defaultSizeSecondUsageValue)).getDrawable()).getBitmap();
        float textSize = app.getResources().getDimension(R.dimen.widget_default_size_usage_value);

        assertEquals(2f, app.getResources().getDisplayMetrics().density, 0f);
        assertTrue(value.getHeight() > textSize / 2 && value.getHeight() <= textSize);
    }

    @Test
    public void usageInListShowsEachEntrysTypeIcon() {
        int id = widgetShowingUsage();
        // 250 by 100 switches to the list layout, whose key cells are icons.
        resize(id, 250, 100);

        assertTrue(shown(id, R.id.listUsageView));
        assertFalse(shown(id, R.id.defaultSize));
        // In the list the key cells are ImageViews showing each UsageType's icon instead of text.
        assertEquals(R.drawable.icon_calls, iconOf(id, R.id.listFirstUsageKey));
        assertEquals(R.drawable.icon_data, iconOf(id, R.id.listSecondUsageKey));
        assertEquals(R.drawable.icon_sms, iconOf(id, R.id.listThirdUsageKey));
        assertTrue(shown(id, R.id.listFirstUnlimitedValue));
        assertTrue(shown(id, R.id.listThirdUsageValue) && drawn(id, R.id.listThirdUsageValue));
        // The list shows lastUpdated with no prefix.
        assertEquals("12:30", text(id, R.id.listLastUpdatedLabel));
    }

    @Test
    public void usageCellsFollowTheEntriesAndExpiredBundlesReplaceThem() {
        int id = widgetShowingUsage();

        // Without an alias the phone number is shown; two entries hide the third cell.
        answerUsage(id, sim("sim-1", "", "0470 12 34 56"), false, entry("Data", "1 GB", "DATA"), entry("Sms", "5", "SMS"));
        // An empty alias counts as none, so the phone number is shown in its place.
        assertEquals("0470 12 34 56", text(id, R.id.defaultSizeSimAlias));
        assertTrue(shown(id, R.id.defaultSizeSecondUsageCell));
        assertFalse(shown(id, R.id.defaultSizeThirdUsageCell));

        // bundlesExpired true replaces the whole block of cells with the expired notice, even
        // though an entry was sent.
        answerUsage(id, PHONE, true, entry("Data", "1 GB", "DATA"));
        assertTrue(shown(id, R.id.defaultSizeBundlesExpiredView));
        assertFalse(shown(id, R.id.defaultSizeUsageCells));
    }

    @Test
    public void userRefreshErrorShowsErrorLabelInBothLayouts() {
        int id = widgetShowingUsage();
        // The refresh click is followed by an error answer with true, the forcedRefresh flag a
        // user refresh carries, so the error text replaces the last-updated label.
        click(id, R.id.defaultSizeRefreshButton);
        bridge.updateUsageError(id, true);
        assertTrue(shown(id, R.id.defaultSizeUsageView));
        assertEquals(app.getString(R.string.error_message), text(id, R.id.defaultSizeLastUpdatedLabel));

        // The error stays after a resize, and the list uses the shorter error text.
        resize(id, 250, 100);
        assertEquals(app.getString(R.string.error_short), text(id, R.id.listLastUpdatedLabel));
    }

    @Test
    public void scheduledRefreshErrorKeepsTheUsageShown() {
        int id = widgetShowingUsage();
        // A scheduled refresh error is answered with false, so the widget keeps its alias, cells
        // and last-updated time instead of showing an error.
        fireScheduledRefresh();

        bridge.updateUsageError(id, false);
        assertTrue(shown(id, R.id.defaultSizeUsageView));
        assertEquals("My phone", text(id, R.id.defaultSizeSimAlias));
        assertEquals("Last updated: 12:30", text(id, R.id.defaultSizeLastUpdatedLabel));
    }

    @Test
    public void refreshButtonReloadsItsOwnWidget() {
        // Each widget's SIM is stored under the id it will get, since ids count up from
        // FIRST_WIDGET_ID.
        storeSim(FIRST_WIDGET_ID, "sim-1");
        storeSim(FIRST_WIDGET_ID + 1, "sim-2");
        int first = placeWidget();
        int second = placeWidget();
        resize(first, 300, 300);
        resize(second, 300, 300);
        answerUsage(first, PHONE, false, entry("Data", "1 GB", "DATA"));
        answerUsage(second, sim("sim-2", "Tablet", "0470 00 00 00"), false, entry("Data", "2 GB", "DATA"));
        // Drains the requests sent while placing, so only the click's request is counted.
        requests();

        // The click must give one request, for the second widget only, with its SIM and
        // forcedRefresh true.
        click(second, R.id.defaultSizeRefreshButton);

        List<Bundle> requests = requests();
        assertEquals(1, requests.size());
        assertEquals(second, requests.get(0).getInt("appWidgetId"));
        assertEquals("sim-2", requests.get(0).getString("subscriptionId"));
        assertTrue(requests.get(0).getBoolean("forcedRefresh"));
        // Only the clicked widget switches to Loading…, and the other keeps its time.
        assertEquals("Loading…", text(second, R.id.defaultSizeLastUpdatedLabel));
        assertEquals("Last updated: 12:30", text(first, R.id.defaultSizeLastUpdatedLabel));

        // Clicking the first widget afterwards must name the first, so neither button carries the
        // other's id.
        click(first, R.id.defaultSizeRefreshButton);
        assertEquals(first, lastRequest().getInt("appWidgetId"));
    }

    @Test
    public void scheduledAlarmRefreshesEveryWidgetAndKeepsShownUsage() {
        int id = widgetShowingUsage();
        // The second widget gets sim-2 under the next id and receives no answer.
        storeSim(FIRST_WIDGET_ID + 1, "sim-2");
        int other = placeWidget();
        requests();

        // One alarm refreshes every widget, in id order, with forcedRefresh false.
        fireScheduledRefresh();

        List<Bundle> requests = requests();
        assertEquals(2, requests.size());
        assertEquals(id, requests.get(0).getInt("appWidgetId"));
        assertFalse(requests.get(0).getBoolean("forcedRefresh"));
        assertEquals(other, requests.get(1).getInt("appWidgetId"));
        // Unlike a user refresh, a scheduled one leaves the shown usage and time in place while it
        // waits.
        assertEquals("Last updated: 12:30", text(id, R.id.defaultSizeLastUpdatedLabel));
        assertTrue(shown(id, R.id.defaultSizeThirdUsageCell));
    }

    @Test
    public void usageAreaOpensTheAppAndLoginButtonOpensMainActivity() {
        int id = widgetShowingUsage();
        click(id, R.id.defaultSizeUsageView);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("vikingapp://"), opened.getData());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(opened, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        // After logout the login button starts MainActivity by class name and passes the widget
        // id.
        bridge.onAppLogout();
        click(id, R.id.defaultSizeLoginButton);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(id, login.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void resizeChoosesTheLayoutBySize() {
        int id = widgetShowingUsage();

        // 100 dp wide gives a narrow list with no refresh button, alias row or throttled icon.
        resize(id, 100, 300);
        assertTrue(shown(id, R.id.list));
        assertFalse(shown(id, R.id.listRefreshView));
        assertFalse(shown(id, R.id.listSimAlias));
        // Two cells wide or less hides the throttled icon.
        assertFalse(shown(id, R.id.listSecondUsageThrottledIcon));

        // 250 by 100 adds the refresh button but still has no alias row, because the widget is
        // low.
        resize(id, 250, 100);
        assertTrue(shown(id, R.id.listRefreshView));
        assertFalse(shown(id, R.id.listSimAlias));

        // 250 by 300 adds the alias row, whose text sits in SimAliasValue, and the throttled icon.
        resize(id, 250, 300);
        assertTrue(shown(id, R.id.listSimAlias));
        assertEquals("My phone", text(id, R.id.SimAliasValue));
        assertTrue(shown(id, R.id.listSecondUsageThrottledIcon));

        // 300 dp wide switches to the default-size layout.
        resize(id, 300, 300);
        assertTrue(shown(id, R.id.defaultSize));
        assertFalse(shown(id, R.id.list));
        assertTrue(shown(id, R.id.defaultSizeUsageThrottledText));

        // Two cells high or less hides the throttled message.
        resize(id, 300, 150);
        assertTrue(shown(id, R.id.defaultSize));
        assertFalse(shown(id, R.id.defaultSizeUsageThrottledText));
        assertFalse(shown(id, R.id.defaultSizeUsageThrottledIcon));
    }

    @Test
    public void loginLogoutTokensAndReselectionFromTheApp() {
        int id = widgetShowingUsage();
        storeSim(FIRST_WIDGET_ID + 1, "sim-2");
        int other = placeWidget();

        // Logout clears the tokens and turns every widget, in either layout, to its login panel.
        bridge.onAppLogout();
        assertNull(MyVikingAppWidgetProvider.getAccessToken(app));
        assertTrue(shown(id, R.id.defaultSizeLoginView));
        assertTrue(shown(other, R.id.listLoginView));
        // A scheduled refresh keeps asking for login while no tokens are stored.
        fireScheduledRefresh();
        assertTrue(shown(id, R.id.defaultSizeLoginView));
        assertTrue(shown(other, R.id.listLoginView));

        // Login stores the tokens, yet even the widget whose SIM was stored before logout asks for
        // a SIM again, which is why sim-1 is stored anew below.
        bridge.onAppLogin("refresh-1", "access-1");
        assertEquals("access-1", MyVikingAppWidgetProvider.getAccessToken(app));
        assertEquals("refresh-1", MyVikingAppWidgetProvider.getRefreshToken(app));
        assertTrue(shown(id, R.id.defaultSizeSelectSimView));
        assertTrue(shown(other, R.id.listSelectSimView));

        // Both stored tokens are replaced; the arguments come refresh token first, as with
        // onAppLogin.
        bridge.onRefreshAccessToken("refresh-2", "access-2");
        assertEquals("access-2", MyVikingAppWidgetProvider.getAccessToken(app));
        assertEquals("refresh-2", MyVikingAppWidgetProvider.getRefreshToken(app));

        storeSim(id, "sim-1");
        answerUsage(id, PHONE, false, entry("Data", "1 GB", "DATA"));
        assertTrue(shown(id, R.id.defaultSizeUsageView));
        // reselectSubscription moves a widget that shows usage back to the select-SIM panel.
        bridge.reselectSubscription();
        assertTrue(shown(id, R.id.defaultSizeSelectSimView));
        assertFalse(shown(id, R.id.defaultSizeUsageView));
    }
}
