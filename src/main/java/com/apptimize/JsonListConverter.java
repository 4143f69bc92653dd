/*
 * Converts org.json trees into plain Java maps and lists and back, recursing through nested
 * objects and arrays. On reading, toPlain turns JSON null into Java null; on writing, toJsonValue
 * turns Java null back into JSONObject.NULL, so null entries survive a round trip. The convert and
 * fromJson overloads only delegate to toMap, toList and toJson. The keyed toMap also coerces each
 * value to a requested class through castValue.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Converts JSON objects/arrays to plain maps/lists (deeply) and back. */
final class JsonListConverter {
    private JsonListConverter() {
    }

    /** The object's entries as a map; nested objects/arrays become maps/lists, JSON null becomes null. */
    static Map<String, Object> toMap(JSONObject json) {
        // A HashMap does not keep the order of the JSON keys.
        Map<String, Object> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, toPlain(json.opt(key)));
        }
        return result;
    }

    /** The object stored under {@code key}, its values cast to {@code type}. */
    static <T> Map<String, T> toMap(String key, JSONObject json, Class<T> type) throws JSONException {
        // getJSONObject throws JSONException when the key is missing or its value is not an
        // object.
        JSONObject inner = json.getJSONObject(key);
        Map<String, T> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : toMap(inner).entrySet()) {
            // The key is passed along so that a failed cast names the entry in its message.
            result.put(entry.getKey(), castValue(entry.getValue(), type, entry.getKey()));
        }
        return result;
    }

    static List<Object> toList(JSONArray array) {
        // Sized to the array length up front; JSON null elements still come out as Java null
        // through toPlain.
        List<Object> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(toPlain(array.opt(i)));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Map<Object, Object> convert(JSONObject json) throws JSONException {
        // The cast goes through Map<?, ?> because Map<String, Object> cannot be cast straight to
        // Map<Object, Object>; the keys are still Strings.
        return (Map<Object, Object>) (Map<?, ?>) toMap(json);
    }

    static JSONObject convert(Map<Object, Object> map) throws JSONException {
        return toJson(map);
    }

    static Map<Object, Object> fromJson(JSONObject json) throws JSONException {
        return convert(json);
    }

    static List<Object> fromJson(JSONArray array) throws JSONException {
        return toList(array);
    }

    static JSONObject toJson(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are turned into text with String.valueOf, so a null key becomes "null", and
            // keys such as the Integer 1 and the String "1" land on the same JSON key.
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJson(Collection<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(toJsonValue(item));
        }
        return array;
    }

    private static Object toPlain(Object value) {
        // Both a Java null and the JSONObject.NULL sentinel become null, so the result does not
        // tell an explicit JSON null apart from no value.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return toJson((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJson((Collection<?>) value);
        }
        // Arrays, primitive ones included, go to JSONArray's array constructor rather than through
        // the recursion here.
        if (value.getClass().isArray()) {
            return new JSONArray(value);
        }
        // Strings, numbers, booleans and anything else pass through unchanged, and JSONObject.put
        // or JSONArray.put decides whether they are valid; for example, put throws for a NaN
        // double.
        return value;
    }

    private static <T> T castValue(Object value, Class<T> type, String key) throws JSONException {
        // A null value passes for any target type, since Class.cast(null) returns null.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        // Numbers are converted only for Long, Integer and Double targets. For example, a 3.7
        // stored as Double and requested as Integer becomes 3 through intValue, and a Long outside
        // the int range wraps around.
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Long.class) {
                return type.cast(n.longValue());
            }
            if (type == Integer.class) {
                return type.cast(n.intValue());
            }
            if (type == Double.class) {
                return type.cast(n.doubleValue());
            }
        }
        // Anything else fails, for example the String "5" requested as Integer, with the key and
        // the simple type name in the message.
        throw new JSONException("Value of " + key + " is not a " + type.getSimpleName());
    }
}
