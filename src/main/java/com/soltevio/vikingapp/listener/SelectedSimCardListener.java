/*
 * Callback that receives the SimCardView chosen in a list of SIM cards.
 */
package com.soltevio.vikingapp.listener;

import com.soltevio.vikingapp.views.SimCardView;

public interface SelectedSimCardListener {
    void onSelectSimCard(SimCardView simCardView);
}
