/*
 * Static readers that go through the getKey and value methods of ApptimizeVar, rather than its
 * fields as VarAccessor does.
 */
package com.apptimize;

/** Reads a dynamic variable's key and its current value. */
final class VariableAccess {

    private VariableAccess() {
    }

    static String getKey(ApptimizeVar variable) {
        return variable.getKey();
    }

    static Object getValue(ApptimizeVar variable) {
        return variable.value();
    }
}
