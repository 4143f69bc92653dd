/*
 * Registers two CharSequence properties of android.widget.Toolbar, title and subtitle, each bound
 * to the Toolbar getter and setter named in its PropertyAccessor.
 */
package com.apptimize;

import android.widget.Toolbar;

/** Registers the editable properties of menu bars. */
final class MenuModule {
    private MenuModule() {
    }

    static void register(ModuleRegistry registry) {
        // Registered under Toolbar.class, so ModuleRegistry also offers both properties on every
        // Toolbar subclass that does not register its own.
        registry.register(Toolbar.class, new ExposureCallSite<Toolbar, CharSequence, CharSequence>("title",
                PropertyAccessor.create(Toolbar.class, CharSequence.class, "title", "getTitle", "setTitle"), null));
        registry.register(Toolbar.class, new ExposureCallSite<Toolbar, CharSequence, CharSequence>("subtitle",
                PropertyAccessor.create(Toolbar.class, CharSequence.class, "subtitle", "getSubtitle", "setSubtitle"), null));
    }
}
