/*
 * Registry of ExposureCallSite properties keyed by view class and then by property name. register
 * fills the two-level map; getCallSite and getCallSites walk a view's class chain from its own
 * class upward, so a subclass entry shadows a superclass entry of the same name.
 * describeProperties reads each resolved property's current value into JSON. register and both
 * lookups synchronize on the registry object.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bindable view properties, registered per view class by the property modules. A view has
 * the properties of its class and of every superclass (a subclass's entry wins by name).
 */
class ModuleRegistry {
    static final String logCategory = ModuleRegistry.class.getSimpleName();

    /**
     * LinkedHashMap keeps insertion order at both levels, which fixes the order getCallSites
     * returns within one class.
     */
    private final Map<Class<?>, Map<String, ExposureCallSite<?, ?, ?>>> callSites = new LinkedHashMap<>();
    private Instrumentor instrumentor;

    void setInstrumentor(Instrumentor instrumentor) {
        this.instrumentor = instrumentor;
    }

    synchronized void register(Class<?> viewClass, ExposureCallSite<?, ?, ?> callSite) {
        Map<String, ExposureCallSite<?, ?, ?>> byName = callSites.get(viewClass);
        if (byName == null) {
            byName = new LinkedHashMap<>();
            callSites.put(viewClass, byName);
        }
        // A second property with the same name for the same class replaces the first and keeps the
        // first one's position.
        byName.put(callSite.getName(), callSite);
    }

    /** The property {@code key} of the view, or null when its class has none. */
    synchronized ExposureCallSite<?, ?, ?> getCallSite(View view, String key) {
        // Stops at the first class in the chain that has the key; e.g. for a Toolbar subclass that
        // registers its own "title", the subclass entry is returned, not Toolbar's.
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            Map<String, ExposureCallSite<?, ?, ?>> byName = callSites.get(c);
            if (byName != null && byName.containsKey(key)) {
                return byName.get(key);
            }
        }
        return null;
    }

    /** Every property of the view, the most specific class's first. */
    synchronized List<ExposureCallSite<?, ?, ?>> getCallSites(View view) {
        // Names already taken by a more specific class are skipped, so each name appears once,
        // with the call site of the nearest class.
        Map<String, ExposureCallSite<?, ?, ?>> result = new LinkedHashMap<>();
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            Map<String, ExposureCallSite<?, ?, ?>> byName = callSites.get(c);
            if (byName == null) {
                continue;
            }
            for (Map.Entry<String, ExposureCallSite<?, ?, ?>> entry : byName.entrySet()) {
                if (!result.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Returns a fresh list, so callers can change it without touching the registry.
        return new ArrayList<>(result.values());
    }

    /**
     * The view's properties with their current values, one object per property, the name under
     * nameKey and the value under valueKey (the keys the caller reads them back with).
     */
    JSONArray describeProperties(View view, String nameKey, String valueKey) throws JSONException {
        JSONArray result = new JSONArray();
        // getCallSites holds the registry lock only while it collects; the value reads below run
        // without the lock.
        for (ExposureCallSite<?, ?, ?> callSite : getCallSites(view)) {
            Object value;
            try {
                value = callSite.getValue(view);
            } catch (ValueParseException ex) {
                Logger.error(logCategory, "Cannot read " + callSite.getName(), ex);
                continue;
            }
            JSONObject symbol = new JSONObject();
            symbol.put(nameKey, callSite.getName());
            // A null value is stored as JSONObject.NULL because org.json's put with a null value
            // removes the key instead of storing it.
            symbol.put(valueKey, value == null ? JSONObject.NULL : value);
            result.put(symbol);
        }
        return result;
    }
}
