/*
 * List of event records, seeded at index 0 with its root record and tied to the view manager that
 * owns it.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<EventRecord> {
    final EventRecord rootComponent;
    final ActivityViewManager owner;

    ComponentList(ActivityViewManager activityViewManager, EventRecord eventRecord) {
        this.owner = activityViewManager;
        this.rootComponent = eventRecord;
        add(eventRecord);
    }
}
