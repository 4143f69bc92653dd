package com.apptimize;

import android.view.ViewGroup;

/**
 * View-class checks.
 */
final class ViewUtils {
    private ViewUtils() {
    }

    /** True for the adapter-backed groups whose children are found by adapter position. */
    static boolean isSupported(ViewGroup group) {
        return ViewClassRefs.absListViewClass.isInstance(group)
                || ViewClassRefs.adapterViewAnimatorClass.isInstance(group);
    }
}
