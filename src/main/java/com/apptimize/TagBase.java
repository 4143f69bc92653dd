/*
 * Value object keyed by a string, usable as a map or set key. equals requires the same runtime
 * class, so a subclass instance never equals a plain TagBase with the same key; a null key equals
 * only another null key and hashes to 0.
 */
package com.apptimize;

/** An identity given by a string key: two tags are equal when their keys are. */
class TagBase {
    private final String key;

    TagBase(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        TagBase tag = (TagBase) other;
        return key == null ? tag.key == null : key.equals(tag.key);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
