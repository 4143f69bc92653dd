/*
 * Sends HTTP requests for settings, keys and JSON data and hands each outcome to a callback. Each
 * public fetch method builds a request object carrying a name, URL, optional body and optional
 * ETag, then passes it with a callback to executeRequest. That method checks connectivity, sets
 * headers, writes a compressed body when present and acts on the response code. Every request path
 * runs under this instance's lock, so one fetcher runs one request at a time. Log text and header
 * values come from a string table decoded once when the class loads.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher {
    /**
     * Filled once in the static block; code below reads entries by position, so the order of
     * entries must stay stable.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        // The decoded table keeps the same length and index order as the encoded array.
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // Reverses the rolling XOR mask applied to the string table.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            // The mask cycles with period five: index 0 uses 124, index 3 uses 82, and index 7
            // uses 8 because 7 % 5 is 2. XOR with the same mask again restores the input, so this
            // one function both applies and removes the mask.
            switch (n % 5) {
                case 0:
                    mask = 124;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        // Interning makes equal decoded entries share one String instance.
        return new String(chars).intern();
    }

    public static boolean verboseLogging = false;
    /* package */ static final String TAG = ConfigFetcher.class.getSimpleName();

    private final Environment environment;
    /**
     * settings, appKey and random are package-visible, and each request object receives this
     * fetcher in its constructor.
     */
    final Settings settings;
    final String appKey;
    private final DeviceInfo deviceInfo;
    private final Connectivity connectivity;
    final Random random;

    public ConfigFetcher(
            final Settings settings,
            final Random random,
            final DeviceInfo deviceInfo,
            final String appKey,
            final Environment environment,
            final Connectivity connectivity
    ) {
        this.settings = settings;
        this.random = random;
        this.deviceInfo = deviceInfo;
        this.appKey = appKey;
        this.environment = environment;
        this.connectivity = connectivity;
    }

    /**
     * Calls onOffline, onNotModified, onSuccess or onFailure for the handled outcomes. A parse
     * that throws IOException ends in onFailure, not onSuccess. Being synchronized, and called
     * from synchronized methods on the same instance, it re-enters the lock.
     */
    private synchronized <T> void executeRequest(ResponseParser<T> requestTask, UploadCallback<T> callback) {
        if (connectivity.isOffline()) {
            // If we know that we're offline, abort the request.
            callback.onOffline();
            return;
        }
        Logger.debug(TAG, strings[12] + requestTask.name + strings[9] + requestTask.url);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(requestTask.url);
            urlConnection = this.openConnection(url);
            setRequestHeaders(urlConnection, requestTask.etag);
            // The method from the table is set first and replaced by a second one only when a body
            // exists.
            urlConnection.setRequestMethod(strings[7]);
            if (requestTask.body != null) {
                urlConnection.setDoOutput(true); //enables POST
                urlConnection.setRequestMethod(strings[8]);
                urlConnection.setRequestProperty(strings[2], strings[4]);
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                // The body is compressed before it is written; an empty result is still sent, but
                // an event records it.
                byte[] jsonBytes = CryptoUtils.compress(requestTask.body);
                if (jsonBytes.length == 0) {
                    environment.getEventTracker().logEvent(EventType.EMPTY_REQUEST_BODY);
                }
                dos.write(jsonBytes);
                dos.flush();
                dos.close();
            }
            // getResponseCode sends the request if it has not been sent yet.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // 304 - data same as last request, don't update anything
                Logger.info(TAG, strings[14] + requestTask.name);
                callback.onNotModified();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream ins = new BufferedInputStream(urlConnection.getInputStream());
                // The parsed value and the live connection go to the callback; the finally block
                // disconnects only after onSuccess returns, so the callback must read the
                // connection before then.
                callback.onSuccess(requestTask.parse(ins), urlConnection);
            } else {
                Logger.warn(TAG, strings[3] + requestTask.name + strings[10] + responseCode);
                callback.onFailure();
            }
        } catch (MalformedURLException e) {
            Logger.error(TAG, strings[13] + requestTask.name + strings[6], e);
            callback.onFailure();
        } catch (IOException e) {
            Logger.error(TAG, strings[5] + requestTask.name + strings[11], e);
            callback.onFailure();
        } finally {
            // urlConnection stays null when the URL was malformed or opening the connection threw.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * Public and non-final, so a subclass can supply its own connection.
     */
    public HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
     }

    /*
     * Runs a settings request and returns the connection that the callback received, if any.
     */

    public synchronized HttpURLConnection fetchConnection(final String hashedPackagesJson, String phoneKey) {
        // A mutable holder that the callback writes into, since the callback cannot assign a local
        // variable; it stays null if nothing is stored.
        final AtomicReference<HttpURLConnection> httpUrlConnection = new AtomicReference<HttpURLConnection>();
        SettingsRequest requestTask = new SettingsRequest(this, hashedPackagesJson, phoneKey);
        ConnectionCallback commonCallback = new ConnectionCallback(this, httpUrlConnection);
        this.executeRequest(requestTask, commonCallback);
        return httpUrlConnection.get();
    }

    public synchronized void fetchKeys(final String jsonString, UploadCallback<Set<String>> callback) {
        this.executeRequest(new KeysRequest(this, jsonString), callback);
    }

    public synchronized void fetchJson(final String urlPath, final String jsonString, UploadCallback<JSONObject> callback) {
        this.executeRequest(new JsonResponseParser(this, urlPath, jsonString), callback);
    }

    public synchronized void postJson(final String urlPath, final String jsonString, UploadCallback<JSONObject> callback) {
        this.executeRequest(new PostJsonRequest(this, urlPath, jsonString), callback);
    }

    private void setRequestHeaders(HttpURLConnection urlConnection, String oldEtag) {
        String identifier = strings[18] + deviceInfo.name + strings[22] + SdkInfo.getVersion();
        urlConnection.setRequestProperty(strings[20], identifier);
        urlConnection.setRequestProperty(strings[15], appKey);
        urlConnection.setRequestProperty(strings[16], strings[19]);
        urlConnection.setRequestProperty(strings[21], strings[17]);
        // The previous ETag is attached only when known; a 304 reply is then handled in
        // executeRequest as not modified.
        if(oldEtag != null) {
            urlConnection.setRequestProperty(strings[23],  oldEtag);
        }
    }

    private JSONObject parseJsonResponse(final InputStream inputStream) throws IOException {

        try {
            // Reads the whole stream and decodes it with the charset named in the table. A
            // JSONException is logged and yields null, while an IOException propagates to the
            // caller.
            String contents = new String(CryptoUtils.readBytes(inputStream), strings[1]);
            return new JSONObject(contents);
        } catch (JSONException e) {
            Logger.error(TAG, strings[0], e);
            return null;
        }
    }
}
