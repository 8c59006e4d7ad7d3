/*
 * Two-value position tag that sets apart the first card from all later ones.
 */
package com.soltevio.vikingapp.model;

/**
 * Where a SimCardView stands in the list: only cards below the top one get a top margin.
 */
public enum SimCardViewPosition {
    TOP,
    MIDDLE_OR_BOTTOM
}
