/*
 * Registers four editable properties with the module registry: visibility, alpha and top padding
 * for every View, and orientation for LinearLayout. Each one is an ExposureCallSite made of the
 * property name, an accessor and an optional converter. The accessors are built from getter and
 * setter names, except padding, which uses a ViewPaddingAccessor. Only alpha has a converter, a
 * DensityConverter with factor 1.
 */
package com.apptimize;

import android.view.View;
import android.widget.LinearLayout;

/** Registers the editable layout properties of every view and of linear layouts. */
final class LayoutModule {
    private LayoutModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.register(View.class, new ExposureCallSite<View, Integer, Integer>("visibility",
                PropertyAccessor.create(View.class, int.class, "visibility", "getVisibility", "setVisibility"), null));
        registry.register(View.class, new ExposureCallSite<View, Float, Number>("alpha",
                PropertyAccessor.create(View.class, float.class, "alpha", "getAlpha", "setAlpha"), new ResourceModule.DensityConverter(1f)));
        registry.register(View.class, new ExposureCallSite<View, Number, Number>("paddingTop",
                new ViewPaddingAccessor(View.class, int.class, "paddingTop"), null));
        registry.register(LinearLayout.class, new ExposureCallSite<LinearLayout, Integer, Integer>("orientation",
                PropertyAccessor.create(LinearLayout.class, int.class, "orientation", "getOrientation", "setOrientation"), null));
    }
}
