/*
 * Holds the version string the SDK reports and a static helper that narrows a map's key type; the
 * class cannot be instantiated.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/** The SDK's own version and small typing helpers. */
final class SdkInfo {
    static final String VERSION = "1.0";

    private SdkInfo() {
    }

    static String getVersion() {
        return VERSION;
    }

    /** Copies the map with every key cast to the given type (keys of another type are dropped). */
    static <K, V> Map<K, V> castKeys(Map<?, V> map, Class<K> keyType) {
        // Entries keep the source map's iteration order, and a null key is dropped too, since
        // isInstance(null) is false. Example: {1→a, "b"→c} with String.class gives {"b"→c}.
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<?, V> entry : map.entrySet()) {
            if (keyType.isInstance(entry.getKey())) {
                result.put(keyType.cast(entry.getKey()), entry.getValue());
            }
        }
        return result;
    }
}
