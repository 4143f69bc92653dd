/*
 * Queues one attribute change for the manager: apply either clears the USER scope or sets a single
 * attribute, depending on the clear flag.
 */
package com.apptimize;

/** Sets a user attribute, or clears them all; one set before setup is kept for setup to hand on. */
final class AttributeTask extends ManagerTask {
    final String name;
    final Object value;
    final boolean clear;

    AttributeTask(String name, Object value, boolean clear) {
        // The task name shows which of the two actions this task performs.
        super(clear ? "clearAttributes" : "setAttribute");
        this.name = name;
        this.value = value;
        this.clear = clear;
    }

    @Override
    void apply(ApptimizeInstance manager) {
        if (clear) {
            manager.clearAttributes(AttributeScope.USER);
        } else {
            manager.setAttribute(name, value);
        }
    }

    @Override
    void beforeSetup() {
        // A clear, or a set when no pending map exists, uses the default before-setup handling.
        // Otherwise the set goes only into the pending map, where a later set of the same name
        // replaces the earlier one.
        if (clear || Apptimize.pendingAttributes == null) {
            super.beforeSetup();
        } else {
            Apptimize.pendingAttributes.put(name, value);
        }
    }
}
