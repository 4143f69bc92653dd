/*
 * Registers "checked" as an editable property of CompoundButton, read with isChecked and written
 * with setChecked.
 */
package com.apptimize;

import android.widget.CompoundButton;

/** Registers the editable properties of buttons (text comes from TextModule). */
final class ButtonModule {
    private ButtonModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.register(CompoundButton.class, new ExposureCallSite<CompoundButton, Boolean, Boolean>("checked",
                PropertyAccessor.create(CompoundButton.class, boolean.class, "checked", "isChecked", "setChecked"), null));
    }
}
