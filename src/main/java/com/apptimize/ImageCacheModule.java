/*
 * Registers the ImageView "image" property. The drawable is read and set through getDrawable and
 * setImageDrawable and converted by a ViewStateConverter backed by the image cache. The resource
 * provider also reads from the cache. Each of the two uses gets its own handle from
 * createHandle().
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.json.JSONObject;

/** Registers the image of image views, read and written through the image cache. */
final class ImageCacheModule {
    private ImageCacheModule() {
    }

    static void register(ModuleRegistry registry, ImageCache imageCache) {
        registry.register(ImageView.class, new ExposureCallSite<ImageView, StateDescriptor, JSONObject>("image",
                new ViewStateConverter<ImageView>(imageCache.createHandle(),
                        PropertyAccessor.create(ImageView.class, Drawable.class, "image", "getDrawable", "setImageDrawable")),
                ResourceProvider.forContext(imageCache.createHandle())));
    }
}
