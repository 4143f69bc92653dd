/*
 * Runnable that makes its ViewNode refresh its state when run; it also holds a NodeDispatcher
 * reference.
 */
package com.apptimize;

class NodeDispatchTask implements Runnable {

    final NodeDispatcher outer;

    final ViewNode node;

    NodeDispatchTask(NodeDispatcher outer, ViewNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refreshState();
    }
}
