package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for a config response.
 *
 */
class ConfigResponseHandler extends ResponseCallback<JSONObject> {
    final MetricStore eventStore;
    final Environment env;

    ConfigResponseHandler(MetricStore eventStore, Environment env) {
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
            Logger.error(MetricStore.TAG,  strings[0]);
            try {
                eventStore.state = StateSnapshot.fromJson(data, env);
            } catch (JSONException e) {
                Logger.error(MetricStore.TAG, "stored state unreadable", e);
            }
        }
    }

    private static final String[] strings = new String[] {
            "5j\u001b~\u0016v8-Vpf\u00012=@'\u0004B\u0018\u000368", "\u0019/~y<O\"4m<zX" };
}
