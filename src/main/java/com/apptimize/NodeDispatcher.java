package com.apptimize;

/** Refreshes view-tree nodes on the UI thread runner. */
class NodeDispatcher {
    final UiThreadRunner runner;

    NodeDispatcher(UiThreadRunner runner) {
        this.runner = runner;
    }

    void dispatch(ViewNode node) {
        runner.post(new NodeDispatchTask(this, node));
    }
}
