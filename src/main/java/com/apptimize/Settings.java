/*
 * Turns a whole response body into a JSONObject, mapping read failures and parse failures to one
 * exception type with distinct messages.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of the server requests: reads response bodies as JSON. Setup hands it the debug
 * configuration when one is loaded; nothing reads that yet.
 */
class Settings {
    Settings(Map<String, Object> config) {
    }

    Settings() {
        this(null);
    }

    /** Reads the whole stream as UTF-8 JSON. */
    JSONObject readJson(InputStream inputStream) throws JsonReadException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 4096-byte chunks still decodes correctly.
            while ((n = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The stream is not closed here; that stays with the caller. An empty body gives an
            // empty string and fails as bad json.
            return new JSONObject(buffer.toString("UTF-8"));
        } catch (IOException e) {
            throw new JsonReadException("read failed", e);
        } catch (JSONException e) {
            throw new JsonReadException("bad json", e);
        }
    }
}
