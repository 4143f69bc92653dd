/*
 * Adds two TextView properties to the registry: text, read with getText and written with setText,
 * and textColor, read with getCurrentTextColor and written with setTextColor. Only the color
 * carries a ColorType converter; text values pass through without one.
 */
package com.apptimize;

import android.widget.TextView;

/** Registers the editable properties of text views. */
final class TextModule {
    private TextModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.register(TextView.class, new ExposureCallSite<TextView, CharSequence, CharSequence>("text",
                PropertyAccessor.create(TextView.class, CharSequence.class, "text", "getText", "setText"), null));
        registry.register(TextView.class, new ExposureCallSite<TextView, Integer, org.json.JSONObject>("textColor",
                PropertyAccessor.create(TextView.class, int.class, "textColor", "getCurrentTextColor", "setTextColor"),
                new ColorType()));
    }
}
