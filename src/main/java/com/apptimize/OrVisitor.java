package com.apptimize;

public class OrVisitor extends AbstractVisitor {
    protected EventFilter first;
    protected EventFilter second;

    public OrVisitor(EventFilter paramEventFilter1, EventFilter paramEventFilter2) {
        this.first = paramEventFilter1;
        this.second = paramEventFilter2;
    }

    @Override
    public boolean accept(ViewFilter paramViewFilter) {
        if (paramViewFilter.matches(this.first))
            return true;
        return paramViewFilter.matches(this.second);
    }
}
