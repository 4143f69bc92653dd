package com.apptimize;

/** Owner of the {@link NodeDispatchTask}s that refresh view-tree nodes. */
class NodeDispatcher {
}
