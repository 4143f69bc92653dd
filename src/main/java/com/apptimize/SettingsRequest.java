/*
 * Sets up a ResponseParser for the settings endpoint: the constructor fills in its name, url and
 * body, and parse reads the answer as JSON through the fetcher's Settings.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Settings request: posts the hashed package list for this app key (and the
 * phone key, when there is one) and reads the settings JSON of the answer.
 */
class SettingsRequest extends ResponseParser<JSONObject> {
    static final String TAG = SettingsRequest.class.getSimpleName();

    SettingsRequest(ConfigFetcher configFetcher, String hashedPackagesJson, String phoneKey) {
        super(configFetcher);
        this.name = "settings";
        this.url = buildUrl(configFetcher, phoneKey);
        this.body = hashedPackagesJson;
    }

    private static String buildUrl(ConfigFetcher configFetcher, String phoneKey) {
        // Without a debug server URL the request has no URL at all, and the app key and phone key
        // go unused.
        if (DebugFlags.serverUrl == null) {
            return null;
        }
        String url = DebugFlags.serverUrl + "/settings/" + configFetcher.appKey;
        if (phoneKey != null) {
            try {
                // The phone key is form-encoded, so a key "a b" is sent as "?phone=a+b"; if
                // encoding fails, the URL goes out without the phone parameter.
                url += "?phone=" + URLEncoder.encode(phoneKey, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, "cannot encode phone key", e);
            }
        }
        return url;
    }

    @Override
    public JSONObject parse(InputStream inputStream) {
        return readJson(configFetcher, inputStream);
    }

    /** Reads a JSON answer through the fetcher's settings; a read failure leaves as an IOException. */
    static JSONObject readJson(ConfigFetcher configFetcher, InputStream inputStream) {
        try {
            return configFetcher.settings.readJson(inputStream);
        } catch (JsonReadException e) {
            // sneakyThrow always throws; this throw only tells the compiler that the path does not
            // return.
            throw SettingsRequest.<RuntimeException>sneakyThrow(IoExceptions.wrap(e));
        }
    }

    // Lets the IOException leave parse(), which cannot declare it; ConfigFetcher catches it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no cast check runs and the original throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
