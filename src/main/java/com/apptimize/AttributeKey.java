/*
 * Defines the predicate that decides which scope-qualified attribute entries a filter keeps.
 */
package com.apptimize;

import java.util.Map;

/** Selects the attribute entries (scope-qualified key and value) a caller wants. */
interface AttributeKey {
    boolean matches(Map.Entry<String, Object> entry);
}
