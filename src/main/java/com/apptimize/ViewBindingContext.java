/*
 * Resolves property keys on one view through the ModuleRegistry. It writes values into a bindings
 * map that the caller passes in and still holds, so the caller sees every change made here.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * Binds property values to one view: looks up the view's call site for a property key and records
 * the value in the node's bindings.
 */
class ViewBindingContext {
    static final String TAG = ViewBindingContext.class.getSimpleName();

    private final ModuleRegistry registry;
    private final View view;
    private final Map<ExposureCallSite<?, ?, ?>, Object> bindings;

    ViewBindingContext(ModuleRegistry registry, View view, Map<ExposureCallSite<?, ?, ?>, Object> bindings) {
        this.registry = registry;
        this.view = view;
        this.bindings = bindings;
    }

    /** Forgets the values bound by an earlier state. */
    void clear() {
        // Empties the caller's map itself, not a copy.
        bindings.clear();
    }

    /** Binds a value to the property {@code key} of the view; false if the view has no such property. */
    boolean bind(String key, Object value) {
        ExposureCallSite<?, ?, ?> callSite = registry.getCallSite(view, key);
        // An unknown key is logged and leaves bindings untouched; the false result lets the caller
        // tell this case apart from a successful bind.
        if (callSite == null) {
            Logger.warn(TAG, "no property " + key + " on " + view.getClass().getName());
            return false;
        }
        // Binding a key whose call site is already bound replaces the earlier value.
        bindings.put(callSite, value);
        return true;
    }
}
