/*
 * Registers a single editable property, the divider height of ListView, read and written through
 * getDividerHeight and setDividerHeight with no converter.
 */
package com.apptimize;

import android.widget.ListView;

/** Registers the editable properties of list views. */
final class ListModule {
    private ListModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.register(ListView.class, new ExposureCallSite<ListView, Integer, Integer>("dividerHeight",
                PropertyAccessor.create(ListView.class, int.class, "dividerHeight", "getDividerHeight", "setDividerHeight"), null));
    }
}
