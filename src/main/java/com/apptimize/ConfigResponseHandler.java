package com.apptimize;

import org.json.JSONObject;

/**
 * Handler for a config response.
 *
 */
class ConfigResponseHandler extends ResponseCallback<JSONObject> {
    final EventStore eventStore;
    final Environment env;

    ConfigResponseHandler(EventStore eventStore, Environment env) {
        this.eventStore = eventStore;
        this.env = env;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return strings[1];
    }

    @Override
    public JSONObject getFallbackValue() {
        return null;
    }

    @Override
    public void onResult(JSONObject data) {
        if (data != null) {
            Logger.e(EventStore.TAG,  strings[0]);
            eventStore.state = StateSnapshot.fromJson(data, env);
        }
    }

    private static final String[] strings = new String[] {
            "5j\u001b~\u0016v8-Vpf\u00012=@'\u0004B\u0018\u000368", "\u0019/~y<O\"4m<zX" };
}
