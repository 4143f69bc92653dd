package com.apptimize;

//
// Forwards every event to each state stack of the owning pipeline.
//
class ChildDispatcher extends VisitorAdapter {
	final RequestPipeline pipeline;
	@Override
	public void visit(ViewFilter event) {
    final boolean breakEarly = StateStack.flag;
		for(StateStack r : pipeline.requests) {
			r.pop(event);
			if (breakEarly)break;
		}
	}
	ChildDispatcher(RequestPipeline pipeline){ this.pipeline = pipeline; }
}
