package com.apptimize;

import org.json.JSONObject;

abstract class ApptimizeAction {
    public abstract Object build(FilterState filterState);

    public abstract void readFrom(JSONObject json);

    public abstract void run();

    private ApptimizeAction() {
    }

    public boolean matches(FilterState filterState) {
        return false;
    }

    ApptimizeAction(ActionAccessMarker marker) {
        this();
    }
}
