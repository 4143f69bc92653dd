/*
 * Process-wide registry kept in static state. resolve records each variable under its name and
 * returns it, so a read can be wrapped in the call. getVariables hands out copies for listing.
 * Both methods lock on the class, so calls from several threads do not interleave.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps every dynamic variable the app has read, by name, so the editor can list them. */
final class VariableResolver {
    /**
     * Insertion-ordered, so names come out in the order they were first read; one name can hold
     * several distinct variables.
     */
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<>();

    private VariableResolver() {
    }

    /** Records the variable and returns it. */
    static synchronized ApptimizeVar resolve(ApptimizeVar variable) {
        if (variable == null) {
            return null;
        }
        String name = VarAccessor.name(variable);
        List<ApptimizeVar> list = variables.get(name);
        if (list == null) {
            list = new ArrayList<>();
            variables.put(name, list);
        }
        // Duplicates are judged by equals, so reading the same variable twice records it once.
        if (!list.contains(variable)) {
            list.add(variable);
        }
        return variable;
    }

    /** A copy of the recorded variables, by name. */
    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            // Each list is copied as well, so callers cannot change the registry through the
            // result.
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
