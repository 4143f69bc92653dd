package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A state-list drawable with its states, plus the states whose drawable the platform computes
 * (kept aside, not part of the drawable).
 */
class StateListValue {
    final StateListDrawable drawable;
    final List<int[]> calculatedStates;

    StateListValue(AccessMarker marker, StateListDrawable drawable, List<int[]> calculatedStates) {
        this.drawable = drawable;
        this.calculatedStates = calculatedStates;
    }

    int getStateCount() {
        return drawable.getStateCount();
    }

    int[] getState(int index) {
        return drawable.getStateSet(index);
    }

    Drawable getDrawable(int index) {
        return drawable.getStateDrawable(index);
    }
}
