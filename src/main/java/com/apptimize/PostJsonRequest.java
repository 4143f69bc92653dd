/*
 * Request named "post" that sends the given JSON string as the body to the given URL path and
 * parses the response stream into a JSONObject through SettingsRequest.readJson, using the same
 * config fetcher.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/** Posts a JSON body to the given path as it is and reads the JSON answer. */
class PostJsonRequest extends ResponseParser<JSONObject> {

    PostJsonRequest(ConfigFetcher configFetcher, String urlPath, String json) {
        super(configFetcher);
        this.name = "post";
        this.url = urlPath;
        this.body = json;
    }

    @Override
    public JSONObject parse(InputStream inputStream) {
        return SettingsRequest.readJson(configFetcher, inputStream);
    }
}
