/*
 * Builds a tree in which each node keeps the object whose lifetime it shares and a list of the
 * nodes attached below it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the instrumented component tree: the record of one component (activity, fragment,
 * view), the session (the object whose lifetime the node shares) and the nodes attached below.
 */
class ComponentNode {
    final Object session;
    private final List<ComponentNode> children = new ArrayList<>();

    ComponentNode(EventRecord record, Object session) {
        this.session = session;
    }

    /** Attaches a node for record, living as long as session, and returns it. */
    synchronized ComponentNode addChild(EventRecord record, Object session) {
        ComponentNode child = new ComponentNode(record, session);
        children.add(child);
        return child;
    }
}
