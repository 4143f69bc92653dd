package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResponseHandler implements UploadCallback<JSONObject> {

    final CheckRunner owner;

    ResponseHandler(CheckRunner owner) {
        this.owner = owner;
    }

    @Override
    public void handleResponse(JSONObject json, HttpURLConnection urlConnection) {
        if (strings[4].equals(json.optString(strings[2]))) {
            this.owner.parent.checkPassed.set(true);
            Logger.info(EnvironmentUtils.logTag, strings[1]);
            if (Apptimize.flag == 0) {
                return;
            }
        }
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
    public void onError() {
        Logger.error(EnvironmentUtils.logTag, strings[0]);
    }

    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                chars[pos] ^= "B6D%|".charAt(pos % 5);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
