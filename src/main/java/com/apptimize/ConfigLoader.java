/*
 * Serves data-source requests by making sure the tag keys a change event needs have been fetched
 * before the caller's callback runs. enqueue and enqueueAtFront both go through executeWithMode
 * and differ only in the completion policy, ALWAYS or ON_SUCCESS. Keys are resolved through the
 * registry's listener, and the registry is then trimmed to them. A key not already in tagsByKey is
 * fetched on the registry executor by a KeyFetchTask, and its callbacks share one counter.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class ConfigLoader implements DataProvider {
    /**
     * Logged when resolving the keys of a change event fails.
     */
    private static final String errorMessage = decode("");
    final TagRegistry registry;

    ConfigLoader(TagRegistry tags) {
        this.registry = tags;
    }

    // XOR-decodes an obfuscated literal with this class's five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void enqueue(DataSource id, Runnable callback) {
        executeWithMode(id, callback, CompletionPolicy.ALWAYS);
    }

    @Override
    public void enqueueAtFront(DataSource id, Runnable callback) {
        executeWithMode(id, callback, CompletionPolicy.ON_SUCCESS);
    }

    /**
     * Looks up the request parameters by the data source's name in whatever the registry
     * listener's current() returns.
     */
    private RequestParams resolveKeys(DataSource id) {
        return this.registry.listener.current().lookup(id.getName());
    }

    private void submitTask(String key, KeyCallback callback) {
        this.registry.executor.submit(new KeyFetchTask(this, key, callback));
    }

    private void executeWithMode(DataSource id, Runnable callback, CompletionPolicy policy) {
        boolean enabled = BatchEntry.flag;
        // Requests that are not change events need no keys, so their callback runs at once.
        if (!(id instanceof ChangeEvent)) {
            callback.run();
            return;
        }
        Set<String> keys;
        try {
            keys = TagRegistry.runAndCollect((ChangeEvent) id, resolveKeys(id));
        } catch (ApptimizeException e) {
            Logger.info(TagRegistry.TAG, errorMessage, e);
            // Only the always-run policy still fires the callback when the keys can't be resolved
            if (policy == CompletionPolicy.ALWAYS) {
                callback.run();
            }
            return;
        }
        this.registry.retainTags(keys);
        Set<String> missing = new HashSet<>(keys);
        // The missing set is computed after retainTags, against tagsByKey as it stands then; for
        // example, keys {a, b, c} with a already present leave {b, c}.
        missing.removeAll(this.registry.tagsByKey.keySet());
        // With nothing missing, the callback runs here and the loop below submits no fetch task.
        if (missing.isEmpty()) {
            callback.run();
            if (!enabled) {
                return;
            }
        }
        // The callback runs once every missing key has been fetched
        AtomicInteger remaining = new AtomicInteger(missing.size());
        for (String key : missing) {
            submitTask(key, new CountdownKeyCallback(this, remaining, callback, policy));
            if (enabled) {
                break;
            }
        }
    }
}
