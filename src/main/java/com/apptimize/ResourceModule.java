/*
 * Registers TextView's textSize with the module registry as an exposed property. The property is
 * accessed through getTextSize and setTextSize and converted by a converter built from the
 * display's scaledDensity.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

/** Registers the properties whose values depend on the screen density. */
final class ResourceModule {
    private ResourceModule() {
    }

    static void register(ModuleRegistry registry, Resources resources) {
        // scaledDensity is read once, at registration, and kept in the converter.
        registry.register(TextView.class, new ExposureCallSite<TextView, Float, Number>("textSize",
                PropertyAccessor.create(TextView.class, float.class, "textSize", "getTextSize", "setTextSize"),
                new DensityConverter(resources.getDisplayMetrics().scaledDensity)));
    }

    /** Pixels on the view, scaled points outside. */
    static final class DensityConverter implements TwoWayConverter<Number, Float> {
        final float density;

        DensityConverter(float density) {
            this.density = density;
        }

        @Override
        public Float convertForward(Number source) {
            // The number passes through unchanged, since setTextSize(float) on a TextView reads
            // its argument in scaled pixels.
            return source.floatValue();
        }

        @Override
        public Number convertBack(Float target) {
            // Target values are raw pixels, so dividing by scaledDensity gives scaled pixels: 42
            // px at a scaledDensity of 2.0 reads back as 21.
            return target / density;
        }

        @Override
        public Class<Number> getSourceType() {
            return Number.class;
        }

        @Override
        public Class<? extends Float> getTargetType() {
            return Float.class;
        }
    }
}
