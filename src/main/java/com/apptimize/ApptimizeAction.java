/*
 * Abstract action loaded from JSON, then run or resolved against request parameters; matches
 * returns false unless overridden.
 */
package com.apptimize;

import org.json.JSONObject;

abstract class ApptimizeAction {
    public abstract Object resolve(RequestParams filterState);

    public abstract void readFrom(JSONObject json);

    public abstract void run();

    public boolean matches(RequestParams filterState) {
        return false;
    }
}
