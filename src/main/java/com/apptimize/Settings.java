package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of the server requests: reads response bodies as JSON, and carries the debug
 * configuration when one is loaded.
 */
class Settings {
    private final Map<String, Object> config;

    Settings(Map<String, Object> config) {
        this.config = config == null ? Collections.<String, Object>emptyMap() : config;
    }

    Settings() {
        this(null);
    }

    Map<String, Object> getConfig() {
        return config;
    }

    /** Reads the whole stream as UTF-8 JSON. */
    JSONObject readJson(InputStream inputStream) throws JsonReadException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new JSONObject(buffer.toString("UTF-8"));
        } catch (IOException e) {
            throw new JsonReadException("read failed", e);
        } catch (JSONException e) {
            throw new JsonReadException("bad json", e);
        }
    }
}
