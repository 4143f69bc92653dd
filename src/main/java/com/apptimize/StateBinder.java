/*
 * Pairs a view class with one property: createState reads the property's value from a view and
 * applyState writes a value back.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view.
 *
 * @param <T> the property's value type.
 * @param <V> the view type.
 */
interface StateBinder<T, V> {
    Class<V> getViewClass();

    Method getSetterMethod() throws NoSuchMethodException;

    void applyState(V view, T value);

    T createState(V view);
}
