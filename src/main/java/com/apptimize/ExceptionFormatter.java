/*
 * Stateless static helpers: castValues narrows a loosely typed map to one value type, and
 * countNonNull counts how many of its arguments are set.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/** Small value helpers used when parsing conditions. */
final class ExceptionFormatter {
    static final String TAG = ExceptionFormatter.class.getSimpleName();

    private ExceptionFormatter() {
    }

    /** The entries whose value is null or of the given type; others are dropped and logged. */
    static <T> Map<String, T> castValues(Map<String, Object> map, Class<T> type) {
        // The LinkedHashMap keeps the input's iteration order. For example, {a=1, b="x", c=null}
        // cast to Integer gives {a=1, c=null} and logs a warning for b.
        Map<String, T> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value == null || type.isInstance(value)) {
                result.put(entry.getKey(), type.cast(value));
            } else {
                Logger.warn(TAG, "dropped " + entry.getKey() + ": not a " + type.getSimpleName());
            }
        }
        return result;
    }

    /** How many of the values are not null. */
    static int countNonNull(Object... values) {
        // Called with no arguments, the varargs array is empty and the count is 0.
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
