/*
 * Registers two ImageView properties with the module registry. scaleType is read and set through
 * the platform getter and setter and converted to a Number by an EnumOrdinalConverter; imageAlpha
 * is an int passed without a converter.
 */
package com.apptimize;

import android.widget.ImageView;

/** Registers the editable properties of image views. */
final class ImageViewModule {
    private ImageViewModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.register(ImageView.class, new ExposureCallSite<ImageView, ImageView.ScaleType, Number>("scaleType",
                PropertyAccessor.create(ImageView.class, ImageView.ScaleType.class, "scaleType", "getScaleType", "setScaleType"),
                new EnumOrdinalConverter<ImageView.ScaleType>(ImageView.ScaleType.class)));
        registry.register(ImageView.class, new ExposureCallSite<ImageView, Integer, Integer>("imageAlpha",
                PropertyAccessor.create(ImageView.class, int.class, "imageAlpha", "getImageAlpha", "setImageAlpha"), null));
    }
}
