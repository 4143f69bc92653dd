/*
 * Registers with the module registry one editable TextView property, hint, which is read and
 * written as a CharSequence through getHint and setHint.
 */
package com.apptimize;

import android.widget.TextView;

/** Registers the editable properties of dialog views (their title and message text views). */
final class DialogModule {
    private DialogModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.register(TextView.class, new ExposureCallSite<TextView, CharSequence, CharSequence>("hint",
                PropertyAccessor.create(TextView.class, CharSequence.class, "hint", "getHint", "setHint"), null));
    }
}
