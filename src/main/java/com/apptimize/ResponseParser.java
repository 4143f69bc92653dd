/*
 * Base for request parsers. Subclasses fill url, body, etag and name, which all start null, and
 * parse turns the response stream into a T.
 */
package com.apptimize;

import java.io.InputStream;

abstract class ResponseParser<T> {
    final ConfigFetcher configFetcher;
    public String url;
    public String body;
    public String etag;
    public String name;
    ResponseParser(ConfigFetcher configFetcher) {
        this.configFetcher = configFetcher;
        this.url = null;
        this.body = null;
        this.etag = null;
        this.name = null;
    }
    public abstract T parse(InputStream inputStream);
}
