/*
 * Reads the entry map of its EventLog on each inspect call and writes one debug line per event
 * type: the type's lower-case name followed by its parameter map, after an optional line for the
 * target.
 */
package com.apptimize;

import java.util.Map;

/** Writes the entries an {@link EventLog} holds to the debug log. */
class EventLogInspector {
    static final String TAG = EventLogInspector.class.getSimpleName();

    final EventLog log;

    EventLogInspector(EventLog log) {
        this.log = log;
    }

    /** Logs every entry, each line starting with the prefix; target (if any) is named first. */
    void inspect(Object target, String prefix) {
        if (target != null) {
            Logger.debug(TAG, prefix + target);
        }
        for (Map.Entry<EventType, Map<String, Object>> entry : log.getEntries().entrySet()) {
            Logger.debug(TAG, prefix + entry.getKey().getName() + " " + entry.getValue());
        }
    }
}
