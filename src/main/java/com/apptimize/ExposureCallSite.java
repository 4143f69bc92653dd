/*
 * Pairs a property name with a binder that reads and writes the property on a view, plus an
 * optional converter between the binder's type and the external type. getValue reads through the
 * binder and then converts back. setValue converts forward and then writes through the binder.
 * With no converter, values pass through unchanged. getMethods exposes the binder's setter.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * One bindable view property: reads and writes it through a {@link StateBinder} and converts
 * between its value and the value the editor and the experiment data use.
 *
 * @param <V> the view type.
 * @param <T> the property's value type.
 * @param <J> the external (JSON-side) value type.
 */
class ExposureCallSite<V, T, J> {
    static final String TAG = ExposureCallSite.class.getSimpleName();

    private final String name;
    private final StateBinder<T, V> binder;
    private final TwoWayConverter<J, T> converter;

    ExposureCallSite(String name, StateBinder<T, V> binder, TwoWayConverter<J, T> converter) {
        this.name = name;
        this.binder = binder;
        this.converter = converter;
    }

    String getName() {
        return name;
    }

    /** The property's current value on a view, in external form. */
    @SuppressWarnings("unchecked")
    Object getValue(View view) throws ValueParseException, JSONException {
        T value = binder.createState((V) view);
        // With no converter, or when the read value is null, the binder's value is returned as it
        // is.
        if (converter == null || value == null) {
            return value;
        }
        return converter.convertBack(value);
    }

    /** Writes a value in external form to the property of a view. */
    @SuppressWarnings("unchecked")
    void setValue(View view, Object value) {
        // These casts are not checked here, so a value of the wrong type fails later, where the
        // converter or binder uses it.
        T converted = converter == null ? (T) value : converter.convertForward((J) value);
        binder.applyState((V) view, converted);
    }

    /** The methods through which app code changes this property. */
    List<Method> getMethods() {
        List<Method> methods = new ArrayList<Method>();
        try {
            // The list holds at most this one setter.
            methods.add(binder.getSetterMethod());
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, "no setter for " + name);
            // A missing setter is logged and yields an unmodifiable empty list, while the list
            // returned on success can be changed by the caller.
            return Collections.emptyList();
        }
        return methods;
    }
}
