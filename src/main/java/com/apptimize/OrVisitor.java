/*
 * Accepts a node that matches the first filter, and otherwise one that matches the second, so the
 * second filter is consulted only on a miss.
 */
package com.apptimize;

public class OrVisitor extends AbstractVisitor {
    protected EventFilter first;
    protected EventFilter second;

    public OrVisitor(EventFilter first, EventFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(ViewFilter node) {
        if (node.matches(this.first))
            return true;
        return node.matches(this.second);
    }
}
