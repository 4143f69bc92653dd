/*
 * Accepts an entry only when AttributeScope.INTERNAL yields no unqualified key for the entry's
 * key.
 */
package com.apptimize;

import java.util.Map;

/** The public attributes: every entry outside the SDK's internal scope. */
class DefaultAttributeFilter implements AttributeKey {
    @Override
    public boolean matches(Map.Entry<String, Object> entry) {
        return AttributeScope.INTERNAL.getUnqualifiedKey(entry.getKey()) == null;
    }
}
