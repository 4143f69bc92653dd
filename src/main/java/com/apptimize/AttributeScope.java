/*
 * Lists the attribute scopes with their key prefixes, and strips a scope's prefix back off a
 * stored key.
 */
package com.apptimize;

/**
 * Namespaces of the attribute store; a stored key is the scope's prefix plus the caller's key.
 * DEFAULT holds the attributes of older stores, which were kept without scope (user attributes).
 */
enum AttributeScope {
    USER("user:"),
    DEVICE("device:"),
    SDK("sdk:"),
    INTERNAL("internal:"),
    /**
     * Shares USER's prefix, so a stored key reads back the same under either scope, e.g.
     * "user:age" yields "age" from both.
     */
    DEFAULT("user:");

    private final String prefix;

    AttributeScope(String prefix) {
        this.prefix = prefix;
    }

    String getPrefix() {
        return prefix;
    }

    /** The key without this scope's prefix, or null when the key is not in this scope. */
    String getUnqualifiedKey(String qualifiedKey) {
        // The null check lets callers pass any key. A prefix match alone decides the result, e.g.
        // "device:model" gives "model" in DEVICE but null in USER.
        if (qualifiedKey != null && qualifiedKey.startsWith(prefix)) {
            return qualifiedKey.substring(prefix.length());
        }
        return null;
    }
}
