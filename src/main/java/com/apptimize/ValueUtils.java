/*
 * Static equality check that is looser than equals for values taken from JSON. Numbers of
 * different boxed types compare by numeric value, and JSON objects and arrays compare by their
 * string form. A Java null or JSONObject.NULL equals only itself.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares property values as the editor and the experiment data give them.
 */
final class ValueUtils {
    private ValueUtils() {
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a == b) {
            return true;
        }
        // Reached only when a != b, so a null or JSONObject.NULL here faces a different value and
        // the result is false; two NULLs already returned true above.
        if (a == null || b == null || a == JSONObject.NULL || b == JSONObject.NULL) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            // Example: Integer 1 and Double 1.0 both give 1.0 and compare equal, where equals
            // alone would return false.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if ((a instanceof JSONObject && b instanceof JSONObject)
                || (a instanceof JSONArray && b instanceof JSONArray)) {
            return a.toString().equals(b.toString());
        }
        // Everything else falls to equals, so the String "1" and the Integer 1 are not equal.
        return a.equals(b);
    }
}
