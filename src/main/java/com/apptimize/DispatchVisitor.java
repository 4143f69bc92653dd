/*
 * Forwards each visited ViewFilter to the pipeline's request state stacks by pushing it onto them
 * in the order the requests list iterates.
 */
package com.apptimize;

import java.util.Iterator;

class DispatchVisitor extends VisitorAdapter {
    final RequestPipeline pipeline;

    DispatchVisitor(RequestPipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void visit(ViewFilter node) {
        boolean enabled = StateStack.flag;
        Iterator<StateStack<?, ?>> it = this.pipeline.requests.iterator();
        while (it.hasNext()) {
            it.next().push(node);
            if (enabled) {
                return;
            }
        }
    }
}
