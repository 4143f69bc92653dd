/*
 * Static readers that return the package-private fields of an ApptimizeVar directly, without
 * calling any of its methods.
 */
package com.apptimize;

/** Reads the package-private data of an {@link ApptimizeVar}. */
final class VarAccessor {

    private VarAccessor() {
    }

    static Object defaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    static String name(ApptimizeVar<?> variable) {
        return variable.name;
    }

    static String type(ApptimizeVar<?> variable) {
        return variable.type;
    }

    static String choiceId(ApptimizeVar<?> variable) {
        return variable.choiceId;
    }
}
