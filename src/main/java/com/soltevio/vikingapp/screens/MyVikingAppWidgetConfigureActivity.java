/*
 * Lets the user choose which subscription a home-screen widget should show. onCreate reads the
 * widget id from the launch intent and asks the request handler for the app state, after
 * registering the activity as the bridge's static listener. The answer comes back through
 * onCurrentAppStateChanged or onCurrentAppStateError and is moved onto the UI thread. A logged-in
 * reply with subscriptions becomes a column of SimCardViews with the first one selected, and taps
 * move the selection through onSelectSimCard. The footer button saves the selected subscription
 * with the widget provider and returns RESULT_OK, or just closes when nothing is selected.
 */
package com.soltevio.vikingapp.screens;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltevio.vikingapp.R;
import com.soltevio.vikingapp.listener.CurrentAppStateListener;
import com.soltevio.vikingapp.listener.SelectedSimCardListener;
import com.soltevio.vikingapp.model.CurrentAppState;
import com.soltevio.vikingapp.model.SimCardViewPosition;
import com.soltevio.vikingapp.model.SimCardViewSelectedState;
import com.soltevio.vikingapp.model.Subscription;
import com.soltevio.vikingapp.views.SimCardView;
import com.soltevio.vikingapp.widget.MyVikingAppWidgetBridge;
import com.soltevio.vikingapp.widget.MyVikingAppWidgetProvider;
import com.soltevio.vikingapp.widget.MyVikingAppWidgetRequestHandler;

public class MyVikingAppWidgetConfigureActivity extends Activity implements CurrentAppStateListener, SelectedSimCardListener {

    private LinearLayout simCardViews;
    private LinearLayout shimmerViews;
    private FrameLayout messageView;
    private FrameLayout footerView;
    private TextView titleTextView;
    private TextView hintTextView;
    private TextView footerButtonLabel;
    private TextView messageViewContent;

    /**
     * Card whose subscription the footer button saves; null whenever no card list is on screen, so
     * the button then closes without a result.
     */
    private SimCardView currentSelectedSimCardView;

    /**
     * Set from the launch intent; when the intent has no extras it keeps its default 0, no request
     * is sent and the screen does not finish.
     */
    private int appWidgetId;

    private static final int FIRST_ITEM_INDEX = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.myvikingapp_widget_configure_activity);

        simCardViews = findViewById(R.id.simCardViews);
        shimmerViews = findViewById(R.id.shimmerViews);
        messageView = findViewById(R.id.messageView);
        footerView = findViewById(R.id.footerView);
        titleTextView = findViewById(R.id.screenTitle);
        hintTextView = findViewById(R.id.screenHint);
        footerButtonLabel = findViewById(R.id.footerButtonLabel);
        messageViewContent = findViewById(R.id.messageViewContent);

        LinearLayout footerButton = findViewById(R.id.footerButton);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFooterButtonClicked();
            }
        });

        ImageView refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAppState();
            }
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing id falls back to INVALID_APPWIDGET_ID, which the check below turns into an
            // immediate finish.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            // If we don't have an id that relates to a widget, there is no point showing this screen.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            } else {
                requestAppState();
            }
        }
    }

    @Override
    public void onCurrentAppStateChanged(CurrentAppState response) {
        // The bridge calls this on whichever thread ran the JS call, and views may only be changed
        // on the UI thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAppState(response);
            }
        });
    }

    /**
     * Registers this activity as the bridge's listener before sending the request, so the reply
     * can reach it. It then shows the shimmer placeholder and hides every other section until a
     * reply or an error arrives. The refresh button reuses this, and the hidden cards' selection is
     * dropped with them, so only a card of the new reply can be stored.
     */
    private void requestAppState() {
        MyVikingAppWidgetBridge.APP_STATE_LISTENER = this;
        currentSelectedSimCardView = null;

        shimmerViews.setVisibility(View.VISIBLE);
        simCardViews.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);

        MyVikingAppWidgetRequestHandler.requestAppState(this, appWidgetId);
    }

    @Override
    public void onSelectSimCard(SimCardView simCardView) {
        // Only one card is highlighted: the old one is reset before the tapped one is marked.
        // Tapping the card that is already selected resets and re-marks the same view, leaving it
        // selected.
        if (currentSelectedSimCardView != null) {
            currentSelectedSimCardView.updateSelectedState(SimCardViewSelectedState.NOT_SELECTED);
        }

        simCardView.updateSelectedState(SimCardViewSelectedState.SELECTED);
        currentSelectedSimCardView = simCardView;
    }

    /**
     * Replies that arrive after this screen is gone are dropped, unless a newer screen has set
     * itself as the listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MyVikingAppWidgetBridge.APP_STATE_LISTENER == this) {
            MyVikingAppWidgetBridge.APP_STATE_LISTENER = null;
        }
    }

    private void updateAppState(CurrentAppState appState) {
        // Null when the reply carried no subscriptions list; the check below treats that the same
        // as an empty array.
        Subscription[] subscriptions = appState.getSubscriptions();

        shimmerViews.setVisibility(View.GONE);

        if (appState.isLoggedIn()) {
            titleTextView.setText(R.string.select_a_sim_card);
            hintTextView.setVisibility(View.VISIBLE);

            // For example, a logged-in reply with zero subscriptions shows the no_active_sim
            // message, and the footer only closes because no card was selected.
            if (subscriptions != null && subscriptions.length != 0) {
                footerButtonLabel.setText(R.string.confirm);

                // Cards from an earlier reply are dropped so a refresh does not append a second
                // set.
                simCardViews.removeAllViews();
                for (int i = 0; i < subscriptions.length; i++) {
                    boolean isFirstElement = i == FIRST_ITEM_INDEX;

                    Subscription subscription = subscriptions[i];

                    // Only the first card gets TOP, which SimCardView uses to skip its top
                    // spacing.
                    SimCardViewPosition simCardViewPosition =
                            isFirstElement ? SimCardViewPosition.TOP : SimCardViewPosition.MIDDLE_OR_BOTTOM;
                    // Passing this as the listener routes the card's taps to onSelectSimCard.
                    SimCardView simCardView = new SimCardView(this, subscription, simCardViewPosition, this);

                    if (isFirstElement) {
                        // Preselecting the first card lets Confirm work without any tap; with
                        // three subscriptions, card 0 starts selected and cards 1 and 2 keep the
                        // look their layout gives them.
                        simCardView.updateSelectedState(SimCardViewSelectedState.SELECTED);
                        currentSelectedSimCardView = simCardView;
                    }

                    // The card has no parent yet, so getRootView returns the card itself.
                    simCardViews.addView(simCardView.getRootView());
                }

                simCardViews.setVisibility(View.VISIBLE);
            } else {
                showError(R.string.no_active_sim);
            }
        } else {
            // A logged-out reply shows no cards, and requestAppState already cleared the
            // selection, so the footer only closes.
            titleTextView.setText(R.string.not_logged_in_title);
            hintTextView.setVisibility(View.GONE);

            showError(R.string.not_logged_in_message);
        }

        // Runs on every path, so the footer shows either Confirm or the Close label set by
        // showError.
        footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCurrentAppStateError() {
        // The js side has failed to respond with the current state so just provide an error message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves the screen as a failed updateAppState would: shimmer hidden, message and
                // Close footer shown.
                shimmerViews.setVisibility(View.GONE);
                titleTextView.setText(R.string.error_title);
                hintTextView.setVisibility(View.GONE);
                showError(R.string.error_message);
                footerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showError(int stringResId) {
        // Every message view turns the footer into Close.
        footerButtonLabel.setText(R.string.close);

        messageViewContent.setText(stringResId);
        messageView.setVisibility(View.VISIBLE);
    }

    private void onFooterButtonClicked() {
        if (currentSelectedSimCardView != null) {
            // Stores the chosen subscription for this widget id through the provider before
            // success is reported.
            MyVikingAppWidgetProvider.updateSubscription(this, appWidgetId, currentSelectedSimCardView.getSubscription());

            // Send the result of the successful configuration back to the widget
            Intent resultIntent = new Intent();
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Without this the activity's result stays RESULT_CANCELED, as it does when the button
            // is pressed with no selection.
            setResult(RESULT_OK, resultIntent);
        }

        // Close the configuration screen regardless of whether a selection was made.
        finish();
    }
}
