/*
 * A visitor that calls matches with a single target filter on the direct children of each visited
 * ViewFilter, not on the node itself.
 */
package com.apptimize;

public class TargetVisitor extends VisitorAdapter {
    private final EventFilter target;

    public TargetVisitor(EventFilter target) {
        this.target = target;
    }

    @Override
    public void visit(ViewFilter node) {
        boolean enabled = StateStack.flag;
        for (ViewFilter child : node.getChildren()) {
            child.matches(this.target);
            if (enabled) {
                return;
            }
        }
    }
}
