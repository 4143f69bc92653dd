/*
 * Holds the current user's entries as string-keyed maps in insertion order, kept in step by a
 * Dispatcher registered under Dispatcher.ENTRIES. store replaces the whole set. addEntry, reached
 * from loadEntries or through the eventSender proxy bound to it, adds one entry and sends an event
 * with the new Adler32 checksum only when the entry is new. Most methods lock the instance, while
 * onStop and report first call checkThread on the environment's worker.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the set of entries received for the current user and reports new entries
 * together with a checksum over all of them.
 */
public class ExperimentStore implements Lifecycle {
    private static final String[] STRINGS = decode(new String[] { "", "", "", "" });
    private static final String tag = ExperimentStore.class.getSimpleName();
    private Dispatcher syncManager;
    private StoreEventSender eventSender;
    private Environment settings;

    // A LinkedHashSet keeps insertion order, so the checksum over the entries is reproducible.
    private LinkedHashSet<Map<String,Object>> entries = new LinkedHashSet<Map<String, Object>>();

    public ExperimentStore(Context2 context2, Environment settings) {
        // The handler is registered before refresh() at the end of the constructor starts the
        // dispatcher.
        syncManager = new Dispatcher(this, context2, settings);
        this.settings = settings;

        EntriesUpdateHandler syncHandler = new EntriesUpdateHandler(this);
        syncManager.register(Dispatcher.ENTRIES, syncHandler);
        try {
            // addEntry is looked up by name and the Map parameter type, so renaming it or changing
            // its signature raises NoSuchMethodException. That exception is only logged and leaves
            // eventSender unset.
            eventSender = new InvocationHandlerImpl(this).withMethod(STRINGS[2], ExperimentStore.class.getDeclaredMethod("addEntry", Map.class)).build(settings.getWorker());
        }
        catch (NoSuchMethodException e) {
            Logger.error(tag, STRINGS[3], e);
        }
        refresh();
    }

    // Log and event strings are kept XOR-encoded and decoded once when the class loads.
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 32;
                        break;
                    case 2:
                        key = 97;
                        break;
                    case 3:
                        key = 45;
                        break;
                    default:
                        key = 31;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    synchronized void store(JSONArray objects) throws JSONException {
        // Builds a fresh set and swaps it in only at the end, so a JSONException partway through
        // leaves the old entries in place. Equal objects collapse to one entry.
        LinkedHashSet<Map<String,Object>> builder = new LinkedHashSet<Map<String,Object>>();
        for (int i = 0; i < objects.length(); i++) {
            builder.add(SdkInfo.castKeys(JsonListConverter.toMap(objects.getJSONObject(i)), String.class));
        }
        entries = builder;
    }

    @Override
    public synchronized long checksum(){
        // Folds each entry's map checksum into one Adler32 in iteration order, so the same entries
        // in another order give a different value. With no entries, nothing is folded in and the
        // result is Adler32's initial value of 1.
        Adler32 checksum = new Adler32();
        for (Map<String, Object> entry : entries){
            CryptoUtils.updateChecksum(checksum, CryptoUtils.mapChecksum(entry));
        }
        return checksum.getValue();
    }

    @Override
    public void onStop() {
        settings.getWorker().checkThread();
        syncManager.stop();
    }

    @Override
    public void report(){
        settings.getWorker().checkThread();
        // Sends the current checksum so the receiver can compare it with its own.
        eventSender.sync(checksum());
    }

    @Override
    public synchronized void refresh() {
        syncManager.start();
    }

    final synchronized JSONArray toJsonArray() {
        // Each map is wrapped in a new JSONObject in insertion order.
        JSONArray jsonArray = new JSONArray();
        for (Map<String, Object> entry : entries) {
            jsonArray.put(new JSONObject(entry));
        }
        return jsonArray;
    }

    /**
     * Adds the entry held by the given object; malformed data is logged and reported
     * instead of being thrown.
     */
    public synchronized void loadEntries(JSONObject base){
        try {
            addEntry(JsonListConverter.fromJson(base));
        } catch (JSONException e){
            Logger.warn(tag, STRINGS[1]);
            settings.getDiagnostics().logEvent(EventType.JSON_PARSE_FAILURE);
        }
    }

    private synchronized void addEntry(final Map<Object, Object> entry) {
        // The key-cast map is what enters the set. Membership uses map equality, so an entry equal
        // to an existing one is ignored and no event goes out. The event carries the original
        // uncast map.
        boolean isNewEntry = entries.add(SdkInfo.castKeys(entry, String.class));
        if (isNewEntry) {
            eventSender.invoke(STRINGS[0], checksum(), entry);
        }
    }

    public synchronized List<Map<String, Object>> getEntries() {
        // Returns a new list, so callers can change it freely, but the maps inside are the stored
        // instances.
        return new ArrayList<Map<String, Object>>(entries);
    }
}
