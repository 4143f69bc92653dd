package com.apptimize;

class NodeDispatchTask implements Runnable {

    final NodeDispatcher outer;

    final TrackedView node;

    NodeDispatchTask(NodeDispatcher outer, TrackedView node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.dispatch();
    }
}
