/*
 * A tappable card that shows one subscription's alias and description, inflated from sim_view into
 * itself. The layout constructor builds a shimmering placeholder with no subscription or listener,
 * so it ignores taps, while the code constructor fills the texts and forwards taps to its
 * listener. The card never changes its own look on a tap: the listener decides the selection and
 * calls updateSelectedState.
 */
package com.soltevio.vikingapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.soltevio.vikingapp.R;
import com.soltevio.vikingapp.listener.SelectedSimCardListener;
import com.soltevio.vikingapp.model.SimCardViewPosition;
import com.soltevio.vikingapp.model.SimCardViewSelectedState;
import com.soltevio.vikingapp.model.Subscription;

public class SimCardView extends FrameLayout implements View.OnClickListener {

    private Subscription subscription;
    private SelectedSimCardListener subscriptionListener;

    private FrameLayout containerView;
    private LinearLayout contentView;
    private ShimmerFrameLayout shimmerView;
    private ImageView selectedIcon;
    private TextView alias;
    private TextView description;

    public SimCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No subscription and no position, so the texts stay as inflated and no top spacing is
        // added.
        init(context, null, null, true);
    }

    public SimCardView(Context context, Subscription subscription, SimCardViewPosition position, SelectedSimCardListener listener) {
        super(context);

        this.subscription = subscription;
        this.subscriptionListener = listener;

        init(context, subscription, position, false);
    }

    private void init(Context context, Subscription subscription, SimCardViewPosition position, boolean showShimmer) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the parent attaches the layout's views under this FrameLayout.
        final View rootView = inflater.inflate(R.layout.sim_view, this);

        containerView = rootView.findViewById(R.id.simCardContainer);
        contentView = rootView.findViewById(R.id.contentView);
        shimmerView = rootView.findViewById(R.id.shimmerView);

        // Only one of the shimmer and the content is made visible here.
        if (showShimmer) {
            shimmerView.startShimmerAnimation();
            shimmerView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
        }

        // Add top spacing for all items except the top one
        if (position == SimCardViewPosition.MIDDLE_OR_BOTTOM) {
            // getDimension returns pixels as a float; the cast drops the fraction.
            int topSpacing =
                    (int) context.getResources().getDimension(R.dimen.config_sim_view_between_items_spacing);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
            // Only the top margin is set; any side or bottom margins from the layout are replaced
            // with 0.
            params.setMargins(0, topSpacing, 0, 0);

            containerView.setLayoutParams(params);
        }

        selectedIcon = rootView.findViewById(R.id.simCardIcon);
        alias = rootView.findViewById(R.id.simAlias);
        description = rootView.findViewById(R.id.description);

        if (subscription != null) {
            alias.setText(subscription.getAlias());
            description.setText(subscription.getDescription());
        }

        // The listener sits on the inner container rather than the card, so taps in the margin
        // outside the container are not delivered.
        containerView.setOnClickListener(this);
    }

    public void updateSelectedState(SimCardViewSelectedState selectedState) {

        // Any state other than SELECTED draws the unselected background and icon; nothing is
        // stored, so the caller tracks which card is selected.
        if (selectedState == SimCardViewSelectedState.SELECTED) {
            containerView.setBackgroundResource(R.drawable.sim_background_selected);
            selectedIcon.setImageResource(R.drawable.icon_selected);
        } else {
            containerView.setBackgroundResource(R.drawable.sim_background);
            selectedIcon.setImageResource(R.drawable.icon_not_selected);
        }
    }

    public Subscription getSubscription() {
        return subscription;
    }

    @Override
    public void onClick(View v) {
        // Both checks keep placeholder cards from reporting a selection.
        if (subscriptionListener != null && subscription != null) {
            subscriptionListener.onSelectSimCard(this);
        }
    }
}
