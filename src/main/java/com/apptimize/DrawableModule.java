package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Registers the drawable properties of views, read and written through the image cache. */
final class DrawableModule {
    private DrawableModule() {
    }

    static void register(ModuleRegistry registry, Resources resources, ImageCache imageCache) {
        registry.register(View.class, new ExposureCallSite<View, StateDescriptor, StateDescriptor>("background",
                new ViewStateConverter<View>(imageCache.createHandle(),
                        PropertyAccessor.create(View.class, Drawable.class, "background", "getBackground", "setBackground")), null));
    }
}
