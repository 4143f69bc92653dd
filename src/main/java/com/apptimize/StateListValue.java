/*
 * Wraps a StateListDrawable and reads its states by index through it: getStateCount gives the
 * valid range, 0 to count minus 1, for getState and getDrawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A state-list drawable with its states.
 */
class StateListValue {
    /**
     * Every read goes to this live drawable, so later changes to it show through.
     */
    final StateListDrawable drawable;

    StateListValue(StateListDrawable drawable, List<int[]> calculatedStates) {
        this.drawable = drawable;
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
