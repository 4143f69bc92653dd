/*
 * An immutable value whose four fields round-trip through JSON under "type", "class",
 * "parentClass" and "index", with parentClass and index left out when null. equals and hashCode
 * compare all four fields and handle nulls, so records work as map keys and can be compared step
 * by step. toString gives a short form such as "view:android.widget.Button#2".
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One step of an element selector: what kind of element it is, its class, the class of
 * its container and its index or instance id among its siblings.
 */
class EventRecord {
    private final String type;
    private final String className;
    private final String parentClassName;
    private final Integer index;

    EventRecord(String type, String className, String parentClassName, Integer index) {
        this.type = type;
        this.className = className;
        this.parentClassName = parentClassName;
        this.index = index;
    }

    String getClassName() {
        return className;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("class", className);
        if (parentClassName != null) {
            json.put("parentClass", parentClassName);
        }
        if (index != null) {
            json.put("index", index);
        }
        return json;
    }

    static EventRecord fromJson(JSONObject json) throws JSONException {
        // "type" and "class" are required, and a missing one throws. A missing parentClass reads
        // back as null and index is read only when present, so a record written with null fields
        // reads back equal to itself.
        return new EventRecord(json.getString("type"), json.getString("class"),
                json.optString("parentClass", null), json.has("index") ? json.getInt("index") : null);
    }

    static JSONArray toJson(List<EventRecord> records) throws JSONException {
        JSONArray json = new JSONArray();
        // A null list yields an empty array instead of failing.
        if (records != null) {
            for (EventRecord record : records) {
                json.put(record.toJson());
            }
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventRecord)) {
            return false;
        }
        EventRecord other = (EventRecord) o;
        return same(type, other.type) && same(className, other.className)
                && same(parentClassName, other.parentClassName) && same(index, other.index);
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order as equals, with 31 as the multiplier and null
        // counted as 0, so records that are equal get equal hashes.
        int h = type == null ? 0 : type.hashCode();
        h = 31 * h + (className == null ? 0 : className.hashCode());
        h = 31 * h + (parentClassName == null ? 0 : parentClassName.hashCode());
        return 31 * h + (index == null ? 0 : index.hashCode());
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return type + ":" + className + (index == null ? "" : "#" + index);
    }
}
