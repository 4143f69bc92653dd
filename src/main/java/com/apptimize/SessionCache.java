/*
 * Decides at construction whether the current SdkInfo version should run, and later reports that
 * decision. The constructor reads two dated CacheStore entries, a per-process cache file and
 * stored JSON id lists in ConfigStore. Any reason it finds is kept in savedId, and persistIds adds
 * the current version to a stored list. The blocked, flagged and suppressed fields then gate
 * isEnabled and logMessage. updateFromJson can switch suppression on from a server payload, and
 * flushTo turns the recorded state into events. Access to suppressed and to the store helpers is
 * synchronized on the instance.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionCache {
    private static final String logTag;
    private final Context appContext;
    private final boolean debugMode;
    private final boolean blocked;

    /**
     * primaryEntry is taken with consumeEntry, while secondaryEntry is only read with readEntry;
     * flushTo reports primaryEntry once and then nulls it, so a second flush does not repeat that
     * event.
     */
    FileFlagInfo primaryEntry = null;
    FileFlagInfo secondaryEntry = null;

    /**
     * Reason for disabling this version, set by the constructor from the cache file or from the
     * two entries; flushTo reports it only when it is non-empty.
     */
    private String savedId = null;
    private boolean suppressed = false;
    private boolean flagged = false;

    /**
     * Named from a constant, the running process name (only when readFromApplication) and the SDK
     * version, so separate processes and versions use separate files.
     */
    private final File cacheFile;

    public SessionCache(Context applicationContext, Environment environment, boolean readFromApplication, boolean debugMode) {
        this.appContext = applicationContext.getApplicationContext();
        this.debugMode = debugMode;

        // Debug mode reads no cached state. The file name has no process suffix, and suppressed
        // starts true, so isEnabled is false and logMessage logs with the debug prefix.
        if (debugMode) {
            cacheFile = new File(applicationContext.getCacheDir(), k[17] + SdkInfo.getVersion());
            blocked = false;
            savedId = null;
            flagged = false;
            suppressed = true;
            return;
        }

        primaryEntry = CacheStore.consumeEntry(applicationContext, environment, k[13]);
        if (primaryEntry != null) {
            Logger.verbose(logTag, k[18] +
                    primaryEntry.getDate().getTime() +
                    " " +
                    primaryEntry.getDate() +
                    k[15] +
                    primaryEntry.getMessage());
        }

        secondaryEntry = CacheStore.readEntry(applicationContext, environment, k[11]);
        if (secondaryEntry != null) {
            Logger.verbose(logTag, k[9] +
                    secondaryEntry.getDate().getTime() +
                    " " +
                    secondaryEntry.getDate());
        }

        String processNameSuffix = "";
        if (readFromApplication) {
            // Finds this process's name by matching its pid among the running processes. Any
            // exception, including one from a null process list, is swallowed and leaves the
            // suffix empty.
            try {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) applicationContext.getSystemService(k[7]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processNameSuffix = processInfo.processName;
                        break;
                    }
                }

                processNameSuffix += "";
            } catch (Exception e) {
            }
        }

        // Read a previously saved reason from the cache file and persist it
        cacheFile = new File(applicationContext.getCacheDir(),
                k[17] + processNameSuffix + SdkInfo.getVersion());

        // A readable cache file means a reason was saved earlier. The version is recorded as
        // disabled and the file is deleted, so each written reason is acted on once.
        savedId = readCacheFile();
        if (savedId != null) {
            persistIds();
            cacheFile.delete();
        }

        // A non-empty primary message whose first split part matches the constant also marks this
        // version disabled, and its reason replaces any reason read from the file.
        if (primaryEntry != null
            && primaryEntry.getMessage() != null
            && primaryEntry.getMessage().length() > 0) {
            String[] parts = primaryEntry.getMessage().split("");
            if (parts.length > 0 && parts[0].equals(k[16])) {
                savedId = k[6];
                persistIds();
            }
        }

        // Primary entry dated less than 60 seconds after the secondary one
        if (savedId == null
            && primaryEntry != null
            && secondaryEntry != null
            && primaryEntry.getDate().getTime() < secondaryEntry.getDate().getTime() + 60000) {
            // Example: a secondary entry at 1,000,000 ms and a primary entry at 1,030,000 ms give
            // 1,030,000 < 1,060,000, so this reason is used; a primary entry at 1,060,000 ms would
            // not be.
            savedId = k[12];
            persistIds();
        }

        // blocked never changes after construction; it is true when the stored list under this key
        // contains the current version.
        Set<String> flaggedIds = loadIdSet(k[10]);
        this.blocked = flaggedIds.contains(SdkInfo.getVersion());

        Logger.verbose(logTag, k[14] + blocked + k[8] + flaggedIds);

        // Suppression starts equal to flagged, so a flagged version begins with isEnabled false
        // and logMessage active; setSuppressed and updateFromJson can change it later.
        Set<String> suppressedIds = loadIdSet(k[19]);
        this.flagged = suppressedIds.contains(SdkInfo.getVersion());
        this.suppressed = flagged;

    }

    /**
     * Returns the file's first token up to the delimiter, or null when the file is missing or
     * reading fails. An empty file makes next throw, which is caught, so it also yields null.
     */
    public String readCacheFile() {
        String content = null;

        if (!cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, k[28]);
            content = scanner.useDelimiter(k[27]).next();
        } catch (Exception e) {
            Logger.verbose(logTag, k[26] + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return content;
    }

    /**
     * Read-modify-write of the stored version list: loads the set, adds the current version (a
     * duplicate is absorbed by the HashSet) and saves the set back as a JSON array.
     */
    private void persistIds() {
        String currentId = SdkInfo.getVersion();

        Logger.info(logTag, k[31] + savedId);

        Set<String> flaggedIds = loadIdSet(k[30]);

        flaggedIds.add(currentId);

        saveValue(k[29], new JSONArray(flaggedIds).toString());
    }

    /**
     * The second list is saved inside try, so the finally block still checks the first list for
     * the current version if saving throws. onDisabled fires only when suppressed changes from
     * false to true, and it is called outside the lock.
     */
    public void updateFromJson(JSONObject json) {
        boolean shouldNotifyListener = false;

        Set<String> flaggedIds = parseIdSet(json, k[24]);

        try {
            Set<String> blockedFeaturesIds = parseIdSet(json, k[22]);

            saveValue(k[23], new JSONArray(blockedFeaturesIds).toString());
        } finally {
            if (flaggedIds.contains(SdkInfo.getVersion())) {
                synchronized (this) {
                    shouldNotifyListener = !suppressed;

                    suppressed = flagged = true;
                }
            }

            if (shouldNotifyListener) {
                Apptimize.onDisabled();
            }
        }
    }

    public synchronized boolean isSuppressed() {
        return suppressed;
    }

    public synchronized void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * Returns false and logs nothing unless suppressed. Otherwise it adds a prefix, where the
     * flagged prefix (which embeds the version) wins over the debug prefix. It returns true even
     * for a level the switch does not handle.
     */
    public boolean logMessage(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (!isSuppressed()) {
            return false;
        }

        String prefix = k[2];
        if (flagged) {
            prefix = k[4] + SdkInfo.getVersion() + k[3];
        } else if (debugMode) {
            prefix = k[5];
        }

        String messageToLog = prefix + message;

        switch (level) {
            case VERBOSE:
                Logger.verbose(tag, messageToLog);
                break;
            case DEBUG:
                Logger.debug(tag, messageToLog);
                break;
            case INFO:
                Logger.info(tag, messageToLog);
                break;
            case WARNING:
                Logger.warn(tag, messageToLog);
                break;
            case ERROR:
                Logger.error(tag, messageToLog);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Overwrites the cache file. An IOException from opening, encoding
     * (UnsupportedEncodingException is one), writing or closing returns false; a failed close
     * returns false from finally even after a successful write.
     */
    public synchronized boolean writeCacheFile(String contents) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(cacheFile);
            byte[] bytes = contents.getBytes(k[25]);
            fileOutputStream.write(bytes, 0, bytes.length);
            fileOutputStream.flush();
        } catch (IOException ex) {
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException exception) {
                    return false;
                }
            }
        }

        return true;
    }

    public synchronized void clearCacheFile() {
        cacheFile.delete();
    }

    public synchronized boolean isEnabled() {
        return !blocked && !suppressed;
    }

    /**
     * Returns an empty set when the key is absent. If the stored value is malformed, the error is
     * logged and any elements read before it stay in the set.
     */
    private synchronized Set<String> loadIdSet(String key) {
        Set<String> set = new HashSet<>();
        JSONArray array = null;

        String value = ConfigStore.getInstance().getString(appContext, key, null);

        if (value != null) {
            try {
                array = new JSONArray(value);

                int count = array.length();
                for (int i = 0; i < count; i++) {
                    set.add(array.getString(i));
                }
            } catch (JSONException e) {
                Logger.debug(logTag, k[21], e);
            }
        }

        return set;
    }

    private synchronized void saveValue(String key, String value) {
        ConfigStore.getInstance().putString(appContext, key, value);
    }

    /**
     * A missing or non-array field gives an empty set. An element that getString rejects is logged
     * and skipped, and the other elements are still collected.
     */
    private static Set<String> parseIdSet(JSONObject json, String name) {
        Set<String> set = new HashSet<>();

        JSONArray array = json.optJSONArray(name);
        if (array == null) {
            return set;
        }

        int count = array.length();
        for (int i = 0; i < count; i++) {
            try {
                set.add(array.getString(i));
            } catch (JSONException e) {
                Logger.debug(logTag, k[32], e);
            }
        }

        return set;
    }

    /**
     * The primary entry is reported once and then cleared. The disabled event is sent on every
     * call: with the reason when savedId is non-empty, and without one when the version is only
     * blocked.
     */
    public void flushTo(Environment environment) {
        if (primaryEntry != null) {
            Map<String, Object> properties = new HashMap<>();

            if (primaryEntry.getMessage() != null
                && primaryEntry.getMessage().length() > 0) {
                properties.put(k[0], primaryEntry.getMessage());
            }

            environment.getEventReporter().logEvent(EventType.CACHED_ENTRY, properties);

            primaryEntry = null;
        }

        if (savedId != null
            && savedId.length() != 0) {
            Map<String, Object> properties = new HashMap<>();

            properties.put(k[1], savedId);
            environment.getEventReporter().logEvent(EventType.DISABLED, properties);
        } else if (blocked) {
            environment.getEventReporter().logEvent(EventType.DISABLED);
        }
    }

    /**
     * Consumes both stored entries through consumeEntry without needing a SessionCache instance.
     */
    public static void clearStoredData(Context context, Environment environment) {
        CacheStore.consumeEntry(context, environment, k[33]);
        CacheStore.consumeEntry(context, environment, k[34]);
    }

    public String getCachePath(Context context) {
        File parentDir = CacheStore.getFile(context, k[20]);
        return parentDir.getAbsolutePath();
    }

    // String constants
    private static final String[] k;
    static {
        // Every constant is decoded once at class load. logTag is assigned later in the same
        // block, so both are set before any constructor runs.
        String[] encoded = new String[] {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        k = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            k[i] = decode(encoded[i]);
        }
        logTag = SessionCache.class.getSimpleName();
    }

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
