/*
 * A request named "keys" that posts the given JSON body to the server URL followed by "/keys/" and
 * the fetcher's app key. It parses the response object into the set of its top-level key names.
 * When the server URL is null, the request URL stays null.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Tag-key request: posts the JSON naming the wanted key for this app key and
 * reads back the tag set, the names of the answer's entries.
 */
class KeysRequest extends ResponseParser<Set<String>> {

    KeysRequest(ConfigFetcher configFetcher, String json) {
        super(configFetcher);
        this.name = "keys";
        this.url = DebugFlags.serverUrl == null ? null : DebugFlags.serverUrl + "/keys/" + configFetcher.appKey;
        this.body = json;
    }

    @Override
    public Set<String> parse(InputStream inputStream) {
        JSONObject json = SettingsRequest.readJson(configFetcher, inputStream);
        Set<String> tags = new HashSet<>();
        // When readJson returns null the result is an empty set, never null; either way the caller
        // gets a set it cannot modify.
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                tags.add(it.next());
            }
        }
        return Collections.unmodifiableSet(tags);
    }
}
