/*
 * Builds short text descriptions of a class for diagnostic output: one lists its declared method
 * names, the other names its superclass.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Text descriptions of classes for diagnostics. */
final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** The class name and the names of its declared methods, sorted. */
    static String describe(Class<?> type) {
        List<String> names = new ArrayList<>();
        for (Method method : type.getDeclaredMethods()) {
            names.add(method.getName());
        }
        // getDeclaredMethods returns methods in no fixed order, so sorting makes the text stable;
        // overloads appear once per method, so a class with foo(), foo(int) and bar() gives
        // Name[bar, foo, foo].
        Collections.sort(names);
        return type.getName() + names;
    }

    /** The class name with its superclass. */
    static String describeType(Class<?> type) {
        Class<?> parent = type.getSuperclass();
        // Interfaces, primitives and Object itself have no superclass and yield the bare name,
        // while String gives java.lang.String extends java.lang.Object.
        return parent == null ? type.getName() : type.getName() + " extends " + parent.getName();
    }
}
