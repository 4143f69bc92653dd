/*
 * Converts between a JSON object of colour channels and a platform colour type. Subclasses supply
 * how a colour is built from red, green and blue and how it is split back into components.
 * convertBack divides each 0–255 component by 255, and convertForward multiplies by 255 and
 * truncates to int.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractColorConverter<T> implements TwoWayConverter<JSONObject, T> {
    protected abstract T createColor(int red, int green, int blue);

    protected abstract int[] toComponents(T color);

    @Override
    public JSONObject convertBack(T value) {
        boolean verbose = IdentityConverter.verbose;
        int[] components = toComponents(value);
        JSONObject json = new JSONObject();
        try {
            json.put("", components[0] / 255.0d);
            json.put("", components[1] / 255.0d);
            json.put("", components[2] / 255.0d);
            json.put("", components[3] / 255.0d);
        } catch (JSONException e) {
            // JSON failures are rethrown as unchecked IllegalArgumentException, so callers of the
            // converter interface need not handle JSONException.
            throw new IllegalArgumentException(e);
        }
        if (verbose) {
            Logger.enabled = !Logger.enabled;
        }
        return json;
    }

    @Override
    public T convertForward(JSONObject json) {
        try {
            // The 0.01 added before the cast stops a fraction from truncating one step low when
            // its product lands just under a whole number; for example 128/255 = 0.50196… times
            // 255 may give 127.9999…, and adding 0.01 makes it 128.
            return createColor((int) ((json.getDouble("") * 255.0d) + 0.01d), (int) ((json.getDouble("") * 255.0d) + 0.01d), (int) ((json.getDouble("") * 255.0d) + 0.01d));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }
}
