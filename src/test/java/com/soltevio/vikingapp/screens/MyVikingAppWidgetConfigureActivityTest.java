/*
 * Drives the widget configure screen under Robolectric. It opens the screen for a placed widget,
 * checks the app-state request it sends, answers through the bridge's static methods, and checks
 * which panel, cards and footer label appear. Confirming a SIM must store it, finish with
 * RESULT_OK and send a usage request. Closing after a message must finish with RESULT_CANCELED and
 * send nothing.
 */
package com.soltevio.vikingapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.soltevio.vikingapp.R;
import com.soltevio.vikingapp.WidgetTestCase;
import com.soltevio.vikingapp.widget.MyVikingAppWidgetBridge;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MyVikingAppWidgetConfigureActivityTest extends WidgetTestCase {

    /**
     * Two SIMs built with sim, so their descriptions read "Plan of sim-1" and "Plan of sim-2";
     * several tests share it and only read it.
     */
    private static final JavaOnlyMap TWO_SIMS = JavaOnlyMap.of("isLoggedIn", true,
            "subscriptions", JavaOnlyArray.of(sim("sim-1", "My phone", "0470 12 34 56"), sim("sim-2", "Tablet", "0470 00 00 00")));

    /**
     * Builds the screen as the launcher would, with the configure action and widget id, and runs
     * it to resumed, by which point it has sent its app-state request.
     */
    private Activity open(int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return Robolectric.buildActivity(MyVikingAppWidgetConfigureActivity.class, intent).setup().get();
    }

    private static boolean visible(Activity activity, int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static View card(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.simCardViews)).getChildAt(index);
    }

    /**
     * Reads which drawables the card's background and icon were created from; the assert inside
     * fails if one looks selected and the other does not, so the two must change together.
     */
    private static boolean selected(View card) {
        int background = shadowOf(card.findViewById(R.id.simCardContainer).getBackground()).getCreatedFromResId();
        int icon = shadowOf(((ImageView) card.findViewById(R.id.simCardIcon)).getDrawable()).getCreatedFromResId();
        assertEquals(background == R.drawable.sim_background_selected, icon == R.drawable.icon_selected);
        return background == R.drawable.sim_background_selected;
    }

    /**
     * Every message outcome hides the shimmer, fills in the title and message, and turns the
     * footer button into Close.
     */
    private void assertClosesWithMessage(Activity activity, int titleId, int messageId) {
        assertFalse(visible(activity, R.id.shimmerViews));
        assertEquals(activity.getString(titleId), text(activity, R.id.screenTitle));
        assertEquals(activity.getString(messageId), text(activity, R.id.messageViewContent));
        assertTrue(visible(activity, R.id.messageView));
        assertEquals("Close", text(activity, R.id.footerButtonLabel));
    }

    @Test
    public void choosingASimStoresItForTheWidgetAndStartsItsUsageRequest() {
        int id = placeWidget();
        Activity activity = open(id);

        // The last request sent on open must be the SIM-list request for this widget.
        Bundle request = lastRequest();
        assertEquals(MyVikingAppWidgetBridge.REQUEST_SUBSCRIPTIONS_KEY, request.getString(MyVikingAppWidgetBridge.REQUEST_TYPE));
        assertEquals(id, request.getInt("appWidgetId"));
        // Until an answer arrives only the shimmer placeholder shows; cards, message and footer
        // stay hidden.
        assertTrue(visible(activity, R.id.shimmerViews));
        assertFalse(visible(activity, R.id.simCardViews) || visible(activity, R.id.messageView) || visible(activity, R.id.footerView));

        // updateAppState is static and reaches the screen through the bridge's listener, so no
        // bridge instance is needed.
        MyVikingAppWidgetBridge.updateAppState(TWO_SIMS);
        assertTrue(visible(activity, R.id.simCardViews));
        assertFalse(visible(activity, R.id.shimmerViews));
        assertTrue(visible(activity, R.id.screenHint));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.simCardViews)).getChildCount());
        assertEquals("Tablet", ((TextView) card(activity, 1).findViewById(R.id.simAlias)).getText().toString());
        assertEquals("Plan of sim-2", ((TextView) card(activity, 1).findViewById(R.id.description)).getText().toString());
        // The first card starts selected, so Confirm works without a tap.
        assertTrue(selected(card(activity, 0)));
        assertFalse(selected(card(activity, 1)));
        assertEquals("Confirm", text(activity, R.id.footerButtonLabel));

        // Tapping the second card's container moves the selection, leaving one card selected at a
        // time.
        card(activity, 1).findViewById(R.id.simCardContainer).performClick();
        assertFalse(selected(card(activity, 0)));
        assertTrue(selected(card(activity, 1)));

        // Confirm must finish with RESULT_OK and the widget id, as the launcher expects from a
        // configure screen, and send a usage request for the chosen SIM; with no size options set,
        // the widget then shows its list layout loading.
        activity.findViewById(R.id.footerButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Bundle usageRequest = lastRequest();
        assertEquals(MyVikingAppWidgetBridge.REQUEST_USAGE_KEY, usageRequest.getString(MyVikingAppWidgetBridge.REQUEST_TYPE));
        assertEquals("sim-2", usageRequest.getString("subscriptionId"));
        assertTrue(shown(id, R.id.listUsageView));
        assertTrue(shown(id, R.id.listLoadingView));
    }

    @Test
    public void noSimLoggedOutAndErrorAnswersShowTheirMessageAndCloseStoresNothing() {
        bridge.onAppLogin("refresh-1", "access-1");
        int id = placeWidget();
        Activity activity = open(id);

        // Both an empty SIM array and a missing subscriptions key count as no SIM.
        MyVikingAppWidgetBridge.updateAppState(JavaOnlyMap.of("isLoggedIn", true, "subscriptions", new JavaOnlyArray()));
        assertClosesWithMessage(activity, R.string.select_a_sim_card, R.string.no_active_sim);
        MyVikingAppWidgetBridge.updateAppState(JavaOnlyMap.of("isLoggedIn", true));
        assertClosesWithMessage(activity, R.string.select_a_sim_card, R.string.no_active_sim);

        // A logged-out answer switches to the not-logged-in message and hides the hint.
        MyVikingAppWidgetBridge.updateAppState(JavaOnlyMap.of("isLoggedIn", false));
        assertClosesWithMessage(activity, R.string.not_logged_in_title, R.string.not_logged_in_message);
        assertFalse(visible(activity, R.id.screenHint));

        // The error answer takes no arguments and shows the generic error text.
        MyVikingAppWidgetBridge.updateAppStateError();
        assertClosesWithMessage(activity, R.string.error_title, R.string.error_message);
        assertFalse(visible(activity, R.id.screenHint));

        // Drains earlier requests, so the check after Close sees only what closing sent.
        requests();
        activity.findViewById(R.id.footerButton).performClick();
        assertTrue(activity.isFinishing());
        // Close after a message finishes with RESULT_CANCELED and no result intent and sends
        // nothing; with tokens stored, the widget stays on its select-SIM panel.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(requests().isEmpty());
        assertTrue(shown(id, R.id.listSelectSimView));
    }

    @Test
    public void invalidWidgetIdClosesTheScreenWithoutARequest() {
        // With INVALID_APPWIDGET_ID the screen finishes during setup without asking the JS side.
        Activity activity = open(AppWidgetManager.INVALID_APPWIDGET_ID);

        assertTrue(activity.isFinishing());
        assertTrue(requests().isEmpty());
    }

    @Test
    public void refreshAsksAgainAndTheNewAnswerReplacesTheCards() {
        Activity activity = open(placeWidget());
        MyVikingAppWidgetBridge.updateAppState(TWO_SIMS);
        // Drains the opening request, so the count below covers only the refresh.
        requests();

        // Refresh sends exactly one new SIM-list request and returns to the shimmer.
        activity.findViewById(R.id.refreshButton).performClick();
        List<Bundle> requests = requests();
        assertEquals(1, requests.size());
        assertEquals(MyVikingAppWidgetBridge.REQUEST_SUBSCRIPTIONS_KEY, requests.get(0).getString(MyVikingAppWidgetBridge.REQUEST_TYPE));
        assertTrue(visible(activity, R.id.shimmerViews));
        assertFalse(visible(activity, R.id.simCardViews));

        // The second answer must replace the cards rather than add to them, leaving two.
        MyVikingAppWidgetBridge.updateAppState(TWO_SIMS);
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.simCardViews)).getChildCount());
    }
}
