/*
 * One callback per notification, carrying either the id or the event's name, type and properties.
 */
package com.apptimize;

import java.util.Map;

/** Told when a variable's experiment id is read and when an event is tracked. */
interface EventListener {
    void onId(long id);

    void onEvent(String name, EventType type, Map<String, Object> properties);
}
