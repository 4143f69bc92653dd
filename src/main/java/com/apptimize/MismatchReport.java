package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/** Parameters of a checksum-mismatch diagnostic event. */
class MismatchReport extends HashMap<String, Object> {
    final ServiceBridge owner;

    MismatchReport(ServiceBridge owner, String key, String name, Object[] args, long expected, long actual) {
        this.owner = owner;
        put("key", key);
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
