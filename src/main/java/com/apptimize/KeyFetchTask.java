/*
 * Runs one tag-key fetch. It builds a {"key": key} JSON body and hands it to the registry's config
 * fetcher along with a Result, which stores the returned tags in the registry and reports to the
 * KeyCallback. The callback gets false when the body cannot be built, the fetch fails, the device
 * is offline or the server returns no tags. On not-modified it gets whether the registry already
 * holds tags for the key.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the tag set of one key from the server, stores it in the registry,
 * and tells the callback whether that worked.
 */
class KeyFetchTask implements Runnable {
    static final String TAG = KeyFetchTask.class.getSimpleName();

    final ConfigLoader loader;
    final String key;
    final KeyCallback callback;

    KeyFetchTask(ConfigLoader loader, String key, KeyCallback callback) {
        this.loader = loader;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void run() {
        String json;
        try {
            json = new JSONObject().put("key", key).toString();
        } catch (JSONException e) {
            Logger.error(TAG, "cannot build key request", e);
            // The callback is still told about the key, so the caller learns of the failure even
            // though no request is sent.
            callback.onKeyFetched(key, false);
            return;
        }
        // Nothing follows this call; from here on the outcome reaches the callback only through
        // Result.
        loader.registry.configFetcher.fetchKeys(json, new Result(this));
    }

    /** Stores what the server answered and reports the outcome once. */
    static class Result implements UploadCallback<Set<String>> {
        final KeyFetchTask task;

        Result(KeyFetchTask task) {
            this.task = task;
        }

        /**
         * onStart and onComplete do nothing, so the callback hears only from the success, failure,
         * offline and not-modified handlers.
         */
        public void onStart() {
        }

        @Override
        public void onSuccess(Set<String> tags, HttpURLConnection connection) {
            if (tags == null) {
                task.callback.onKeyFetched(task.key, false);
                return;
            }
            // The tags are stored before the callback runs, so a callback that reads the registry
            // already sees them.
            task.loader.registry.putTags(task.key, tags);
            task.callback.onKeyFetched(task.key, true);
        }

        @Override
        public void onFailure() {
            Logger.warn(TAG, "tag fetch failed for " + task.key);
            task.callback.onKeyFetched(task.key, false);
        }

        public void onComplete() {
        }

        @Override
        public void onOffline() {
            task.callback.onKeyFetched(task.key, false);
        }

        @Override
        public void onNotModified() {
            // Nothing new: the fetch succeeded if the registry already holds the key's tags.
            task.callback.onKeyFetched(task.key, task.loader.registry.getTags().containsKey(task.key));
        }
    }
}
