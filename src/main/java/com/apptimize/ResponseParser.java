package com.apptimize;

import java.io.InputStream;

abstract class ResponseParser<T> {
    final ConfigFetcher configFetcher;
    public String fileNamePrefix;
    public String remoteUrl;
    public String cacheKey;
    public String contentType;
    ResponseParser(ConfigFetcher configFetcher) {
        this.configFetcher = configFetcher;
        this.fileNamePrefix = null;
        this.remoteUrl = null;
        this.cacheKey = null;
        this.contentType = null;
    }
    public abstract T parse(InputStream inputStream);
}
