/*
 * A visitor that, for each visited ViewFilter, calls the node's matches with the first filter and
 * then the second.
 */
package com.apptimize;

public class PairVisitor extends VisitorAdapter {
    protected EventFilter first;
    protected EventFilter second;

    public PairVisitor(EventFilter first, EventFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visit(ViewFilter node) {
        node.matches(this.first);
        node.matches(this.second);
    }
}
