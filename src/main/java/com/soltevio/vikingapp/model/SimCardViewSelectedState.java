/*
 * Two-value flag telling whether a SIM card view is the chosen one.
 */
package com.soltevio.vikingapp.model;

public enum SimCardViewSelectedState {
    SELECTED,
    NOT_SELECTED
}
