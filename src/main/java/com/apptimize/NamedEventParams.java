/*
 * Parameter map holding one entry, the name under "name", along with the EventLog it belongs to.
 */
package com.apptimize;

import java.util.HashMap;

/** Parameters of a named entry of the {@link EventLog}. */
class NamedEventParams extends HashMap<String, Object> {
    final EventLog log;

    NamedEventParams(EventLog log, String name) {
        this.log = log;
        put("name", name);
    }
}
