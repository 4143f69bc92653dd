/*
 * Builds an SdkConfig by copying a base config's nine fields, overlaying the non-null fields of
 * later configs, optionally adding one attribute entry, and then constructing a new SdkConfig from
 * the values gathered so far. Each mutator returns the builder so calls can be chained, and build
 * reflects every merge applied before it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBuilder {

    /**
     * Only references are copied, so the lists and the map are the same objects the base config
     * holds.
     */
    public ConfigBuilder(SdkConfig base) {
        sessionInterval = base.sessionInterval;
        uploadInterval = base.uploadInterval;
        maxEventAge = base.maxEventAge;
        retryTtl = base.retryTtl;
        enabledKeys = base.enabledKeys;
        disabledKeys = base.disabledKeys;
        whitelist = base.whitelist;
        blacklist = base.blacklist;
        attributes = base.attributes;
    }

    public static ConfigBuilder defaults() {
        return new ConfigBuilder(SdkConfig.DEFAULTS);
    }

    /**
     * The last merge wins for each field, and a null field in other keeps the current value. For
     * example, merging {uploadInterval=null, retryTtl=30} over the defaults changes only retryTtl.
     * Lists and maps are replaced whole, never combined.
     */
    public ConfigBuilder merge(SdkConfig other) {
        if (other == null) {
            return this;
        }
        if (other.sessionInterval != null) {
            this.sessionInterval = other.sessionInterval;
        }
        if (other.uploadInterval != null) {
            this.uploadInterval = other.uploadInterval;
        }
        if (other.maxEventAge != null) {
            this.maxEventAge = other.maxEventAge;
        }
        if (other.retryTtl != null) {
            this.retryTtl = other.retryTtl;
        }
        if (other.enabledKeys != null) {
            this.enabledKeys = other.enabledKeys;
        }
        if (other.disabledKeys != null) {
            this.disabledKeys = other.disabledKeys;
        }
        if (other.whitelist != null) {
            this.whitelist = other.whitelist;
        }
        if (other.blacklist != null) {
            this.blacklist = other.blacklist;
        }
        if (other.attributes != null) {
            this.attributes = other.attributes;
        }
        return this;
    }

    /**
     * Puts into a fresh HashMap copy, so the map shared with the base config is left unmodified
     * and an existing entry under the same key is overwritten; a null attributes map makes the
     * copy constructor throw NullPointerException.
     */
    public ConfigBuilder withAttribute(String value) {
        if (value != null) {
            Map<String, String> map = new HashMap<>(attributes);
            map.put(attributeKey, value);
            attributes = map;
        }
        return this;
    }

    public SdkConfig build() {
        return new SdkConfig(sessionInterval,
                uploadInterval,
                maxEventAge,
                retryTtl,
                enabledKeys,
                disabledKeys,
                whitelist,
                blacklist,
                attributes);
    }

    private Long sessionInterval;
    private Long uploadInterval;
    private Long maxEventAge;
    private Long retryTtl;
    private List<String> enabledKeys;
    private List<String> disabledKeys;
    private List<String> whitelist;
    private List<String> blacklist;
    private Map<String, String> attributes;

    /**
     * Set once by the static initializer below and used by withAttribute as its map key.
     */
    private static final String attributeKey;

    static {
        // XOR-decode the literal with a repeating five-value key
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            // The key cycles by position, so index 0 uses 122, index 4 uses 34 and index 5 wraps
            // back to 122.
            int key = index % 5 == 0 ? 122 : index % 5 == 1 ? 84 : index % 5 == 2 ? 1 : index % 5 == 3 ? 125 : 34;
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        attributeKey = new String(chars).intern();
    }
}
