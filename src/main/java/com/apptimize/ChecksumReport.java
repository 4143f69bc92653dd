/*
 * Parameter map of a checksum diagnostic. The constructor fills every field, and each subclass
 * supplies the key.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/** Parameters of a checksum diagnostic event: the call, the expected and the actual checksum. */
abstract class ChecksumReport extends HashMap<String, Object> {
    ChecksumReport(String key, String name, Object[] args, long expected, long actual) {
        put("key", key);
        // name and args are optional and are left out when null. args are stored as a single
        // string such as "[a, b]".
        if (name != null) {
            put("name", name);
        }
        if (args != null) {
            put("args", Arrays.toString(args));
        }
        put("expected", expected);
        put("actual", actual);
    }
}
