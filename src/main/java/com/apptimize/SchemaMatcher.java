/*
 * Compares one property map, the schema, against another instance key by key for MATCHES_SCHEMA
 * conditions. compare walks the schema's entries, counting each comparison in the shared
 * ComparisonContext and noting the first failing key there, and it stops at the first mismatch.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A property map used by MATCHES_SCHEMA: a schema matches a set of event
 * properties when every schema key is present there with an equal value
 * (case-insensitive text, or the same number).
 */
class SchemaMatcher {
    private final Map<String, Object> values;

    SchemaMatcher(Map<String, Object> values) {
        // The copy keeps later changes to the caller's map out, and a null map becomes an empty
        // schema, which matches anything with a count of 0.
        this.values = values == null
                ? Collections.<String, Object>emptyMap()
                : new HashMap<String, Object>(values);
    }

    /**
     * Compares this schema with the given properties. Returns the number of
     * matched keys (>= 0) when all match, -1 otherwise.
     */
    int compare(SchemaMatcher properties, ComparisonContext context) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            context.compared++;
            String key = entry.getKey();
            if (!properties.values.containsKey(key)
                    || !valuesEqual(entry.getValue(), properties.values.get(key))) {
                // Only the first mismatch across all calls sharing the context is kept. When
                // several keys would fail, HashMap iteration order decides which one is reported.
                if (context.mismatchKey == null) {
                    context.mismatchKey = key;
                }
                return -1;
            }
            matched++;
        }
        return matched;
    }

    private static boolean valuesEqual(Object expected, Object actual) {
        if (expected == null || actual == null) {
            // Null equals only null, so a key mapped to null in both maps matches.
            return expected == actual;
        }
        // A number on either side makes both sides parse as doubles from their text: 1 matches
        // "1.0", while "abc" against 1 returns false instead of throwing.
        if (expected instanceof Number || actual instanceof Number) {
            try {
                double a = Double.parseDouble(expected.toString());
                double b = Double.parseDouble(actual.toString());
                // Differences under 1e-8 count as equal, so 0.1 + 0.2 matches 0.3.
                return Math.abs(a - b) < 0.00000001;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Other values compare as text, ignoring case: "Red" matches "red", and true matches
        // "TRUE".
        return expected.toString().equalsIgnoreCase(actual.toString());
    }
}
