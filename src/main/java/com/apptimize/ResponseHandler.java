/*
 * Handles the app check upload's callbacks, mostly by logging at a level matched to each outcome.
 * A successful response counts as passed only when one field equals an expected constant. In that
 * case it sets the parent's checkPassed flag and logs info; otherwise it logs a warning.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResponseHandler implements UploadCallback<JSONObject> {

    final CheckRunner owner;

    ResponseHandler(CheckRunner owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject json, HttpURLConnection urlConnection) {
        // The constant is the receiver and optString returns an empty string for a missing key, so
        // a response without the field compares unequal rather than throwing.
        if (strings[4].equals(json.optString(strings[2]))) {
            this.owner.parent.checkPassed.set(true);
            Logger.info(EnvironmentUtils.logTag, strings[1]);
            if (Apptimize.flag == 0) {
                return;
            }
        }
        // The whole response JSON is appended so a mismatch can be diagnosed from the log alone.
        Logger.warn(EnvironmentUtils.logTag, strings[3] + json.toString());
    }

    @Override
    public void onStart() {
        Logger.debug(EnvironmentUtils.logTag, strings[5]);
    }

    @Override
    public void onComplete() {
        Logger.debug(EnvironmentUtils.logTag, strings[6]);
    }

    @Override
    public void onFailure() {
        Logger.error(EnvironmentUtils.logTag, strings[0]);
    }

    @Override
    public void onOffline() {
        // Being offline is a warning, not an error: the check is skipped rather than failed, and
        // checkPassed is left unchanged.
        Logger.warn(EnvironmentUtils.logTag, "App check skipped: offline");
    }

    @Override
    public void onNotModified() {
        Logger.debug(EnvironmentUtils.logTag, "App check: not modified");
    }

    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] ^= "B6D%|".charAt(pos % 5);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
