/*
 * Gathers into one shared set the variable keys that a node's inclusion and exclusion conditions
 * resolve to in the given request context. The set removes duplicates and keeps its keys across
 * calls, so one collector can walk a whole tree.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Collects the tag keys that the targeting conditions of a config tree need, for one context. */
class TagCollector {
    static final String TAG = TagCollector.class.getSimpleName();

    final RequestParams context;
    final Set<String> keys = new HashSet<String>();

    TagCollector(RequestParams context) {
        this.context = context;
    }

    /** Adds the keys the node's conditions need; false when one of them cannot be resolved. */
    boolean collect(Versioned node) {
        // Both lists are collected before the results are combined, so a failure in the inclusions
        // does not stop the exclusions from adding their keys.
        boolean inclusions = collect(node.getInclusions());
        boolean exclusions = collect(node.getExclusions());
        return inclusions && exclusions;
    }

    private boolean collect(List<Condition> conditions) {
        if (conditions == null) {
            return true;
        }
        boolean resolved = true;
        // A failing condition is logged and skipped while the loop goes on; with three conditions
        // where the second fails, keys from the first and third are still added and the method
        // returns false.
        for (Condition condition : conditions) {
            try {
                keys.addAll(condition.resolveVariableSet(context));
            } catch (MalformedURLException e) {
                Logger.warn(TAG, "Bad tag key address", e);
                resolved = false;
            } catch (UnsupportedEncodingException e) {
                Logger.warn(TAG, "Cannot encode tag key", e);
                resolved = false;
            }
        }
        return resolved;
    }

}
