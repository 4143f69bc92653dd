/*
 * Registers one editable FrameLayout property, foregroundGravity: an int read and written through
 * its platform getter and setter, with no value converter.
 */
package com.apptimize;

import android.widget.FrameLayout;

/** Registers the editable properties of the frame layouts that hold fragments. */
final class FragmentModule {
    private FragmentModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.register(FrameLayout.class, new ExposureCallSite<FrameLayout, Integer, Integer>("foregroundGravity",
                PropertyAccessor.create(FrameLayout.class, int.class, "foregroundGravity", "getForegroundGravity", "setForegroundGravity"), null));
    }
}
