package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/** Parameters of a process-sync diagnostic event: a replayed call left a different checksum. */
class SyncConflictTask extends HashMap<String, Object> {
    final ProcessSyncHandler owner;

    SyncConflictTask(ProcessSyncHandler owner, String key, String name, Object[] args, long expected, long actual) {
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
