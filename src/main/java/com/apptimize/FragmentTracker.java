/*
 * Holds only a reference to its owning component node and has no other state or behavior.
 */
package com.apptimize;

/**
 * Tracks the fragments attached under one component node; each attached fragment becomes a
 * child record within the node's session (see {@link FragmentAttachTask}).
 */
class FragmentTracker {
    final ComponentNode owner;

    FragmentTracker(ComponentNode owner) {
        this.owner = owner;
    }
}
