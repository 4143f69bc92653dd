/*
 * A static-only holder whose register call adds one exposure, for the background property of every
 * View, to the module registry.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONObject;

/** Registers the drawable properties of views, read and written through the image cache. */
final class DrawableModule {
    private DrawableModule() {
    }

    static void register(ModuleRegistry registry, Resources resources, ImageCache imageCache) {
        // The converter and the resource provider each get their own handle from the image cache;
        // the accessor reads through getBackground and writes through setBackground.
        registry.register(View.class, new ExposureCallSite<View, StateDescriptor, JSONObject>("background",
                new ViewStateConverter<View>(imageCache.createHandle(),
                        PropertyAccessor.create(View.class, Drawable.class, "background", "getBackground", "setBackground")),
                ResourceProvider.forContext(imageCache.createHandle())));
    }
}
