/*
 * Reads the tags from the registry on every call, so the result reflects the registry's current
 * tags rather than a snapshot.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** The tag sets a fetch evaluates its targeting with. */
class TagSession {
    final TagRegistry registry;

    TagSession(TagRegistry registry) {
        this.registry = registry;
    }

    Map<String, Set<String>> getSettings() {
        return registry.getTags();
    }
}
