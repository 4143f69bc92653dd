/*
 * Records SDK events and forwards them to an ExperimentManager, keeping at most one parameter map
 * per event type. Events logged before a writer is attached are stored and replayed when setWriter
 * is called. Later events go straight to the writer unless the static verbose flag is set, in
 * which case they are only stored. Shared state is guarded by the instance lock, and the writer is
 * called only after that lock is released.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventLog
{
    private static final String[] messages = { decode(""), // 0
            decode(""), // 1
    };

    /**
     * Keyed by event type. Only the first params logged for a type are kept, and later events of
     * that type are dropped.
     */
    private Map<EventType, Map<String, Object>> entries = new HashMap<>();
    private ExperimentManager writer;
    public static boolean verbose;

    public void setWriter(ExperimentManager writer) {
        boolean flag = verbose;
        Map<EventType, Map<String, Object>> stored;
        // Only the first writer is accepted; later calls return here. The stored entries are
        // copied under the lock and replayed to the writer outside it.
        synchronized (this) {
            if (this.writer != null) return;
            this.writer = writer;
            if (flag) return;
            stored = new HashMap<>(entries);
        }

        for (Map.Entry<EventType, Map<String, Object>> entry : stored.entrySet()) {
            writer.logEventWithParams(entry.getKey().getName(), entry.getValue());
            if (flag) break;
        }
    }

    public void logEvent(EventType eventId) {
        logEvent(eventId, new HashMap<String, Object>());
    }

    public void logError(EventType eventId, Exception e) {
        logEvent(eventId, new ErrorEventParams(this, e));
    }

    public void logEvent(EventType eventId, Map<String, Object> params) {
        // The caller's map is copied, so later changes by the caller don't alter what is stored or
        // forwarded.
        params = new HashMap<>(params);
        final ExperimentManager writer;
        synchronized (this) {
            // A repeated event type returns here, so it is neither stored again nor forwarded.
            if (entries.containsKey(eventId)) return;
            entries.put(eventId, params);
            if (verbose) return;
            writer = this.writer;
        }
        if (writer != null) {
            writer.logEventWithParams(eventId.getName(), params);
        }
    }

    public void logNamed(String name) {
        logEvent(EventType.NAME, new NamedEventParams(this, name));
    }

    public void logDebug(String prefix, final String message, final String contents) {
        logMessage(prefix, true, message, contents);
    }

    public void logInfo(String prefix, final String message, final String contents) {
        logMessage(prefix, false, message, contents);
    }

    /**
     * isDebug only controls the console line; the event is recorded either way. Because events are
     * deduplicated by type, only the first MESSAGE event is kept.
     */
    public void logMessage(String prefix, boolean isDebug, final String message, final String contents) {
        if (isDebug) Logger.info(prefix, messages[0] + message);

        if (DebugFlags.logPayloads) {
            Logger.info(prefix, messages[1] + contents);
        }

        // An empty contents string skips encryption; any other contents are encrypted before being
        // stored.
        String encrypted = "".equals(contents) ? "" : CryptoUtils.encrypt(contents);
        logEvent(EventType.MESSAGE, new MessageEventParams(this, message, encrypted));
    }

    public String describe() {
        new EventLogInspector(this).inspect(null, "");
        return ReflectionUtils.describe(EventLogInspector.class);
    }

    public static String describeType() {
        return ReflectionUtils.describeType(EventLogInspector.class);
    }

    public Object createInspector() {
        return new EventLogInspector(this);
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads keep
     * logging.
     */
    synchronized Map<EventType, Map<String, Object>> getEntries() {
        return new HashMap<>(entries);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // Same position-keyed XOR as the other string tables, with its own five keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
