/*
 * Handles both directions of tag persistence for one TagRegistry: onResult turns stored JSON into
 * unmodifiable sets and swaps them into the registry, and getValue writes the registry's tags back
 * in the same shape. It is cacheable under the Dispatcher's tags key, with an empty JSON object as
 * its fallback.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The TagRegistry's handler in its Dispatcher: loads the persisted tag sets when the Dispatcher
 * starts, and supplies them as JSON ({key: [tag, ...]}) when it persists.
 */
class TagsUpdateHandler extends ResponseCallback<JSONObject> implements Dispatcher.Source {
    static final String TAG = TagsUpdateHandler.class.getSimpleName();

    final TagRegistry owner;

    TagsUpdateHandler(TagRegistry owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return Dispatcher.TAGS_EVENT;
    }

    @Override
    public JSONObject getFallbackValue() {
        return new JSONObject();
    }

    @Override
    public void onResult(JSONObject data) {
        if (data == null) {
            return;
        }
        // Tags are built into a local map first and published only when the whole document has
        // parsed, so a malformed entry leaves the registry's previous tags in place.
        Map<String, Set<String>> tags = new HashMap<String, Set<String>>();
        try {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray array = data.getJSONArray(key);
                Set<String> set = new HashSet<String>();
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
                // Duplicates in a stored array collapse in the set; for example ["a","a","b"]
                // becomes {a, b}.
                tags.put(key, Collections.unmodifiableSet(set));
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "Stored tags are malformed");
            return;
        }
        // The new map is assigned while holding the owner's monitor, and being unmodifiable it
        // cannot be changed by readers.
        synchronized (owner) {
            owner.tagsByKey = Collections.unmodifiableMap(tags);
        }
    }

    @Override
    public Object getValue() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Set<String>> entry : owner.getTags().entrySet()) {
            json.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        return json;
    }
}
