/*
 * Builds a map holding exactly one attribute, key to value, and keeps the ExperimentManager that
 * created it.
 */
package com.apptimize;

import java.util.HashMap;

/** A one-entry attribute map: the attribute to set. */
class AttributeSetter extends HashMap<String, Object> {
    final ExperimentManager owner;

    AttributeSetter(ExperimentManager owner, String key, Object value) {
        this.owner = owner;
        put(key, value);
    }
}
