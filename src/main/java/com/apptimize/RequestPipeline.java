/*
 * Visitor pipeline built as a pair of pairs. One side holds a dispatch visitor together with the
 * caller's filter. The other holds a target visitor together with a child dispatcher. Each of
 * those visitors receives a back-reference to this pipeline. addRequest appends state stacks to
 * the shared requests list and returns this for chaining.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class RequestPipeline extends PairVisitor {


    List<StateStack<?, ?>> requests = new ArrayList<StateStack<?, ?>>();


    public RequestPipeline(EventFilter filter) {
        // The child visitors need this, which Java cannot pass to super, so the parent starts with
        // nulls and first and second are assigned right after.
        super(null, null);
        boolean flag = StateStack.controlFlag;
        this.first = new PairVisitor(new DispatchVisitor(this), filter);
        this.second = new PairVisitor(new TargetVisitor(this), new ChildDispatcher(this));
        if (Logger.controlFlag) {
            StateStack.controlFlag = !flag;
        }
    }

    public RequestPipeline addRequest(StateStack<?, ?> request) {
        this.requests.add(request);
        return this;
    }


}
