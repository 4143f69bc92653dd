/*
 * Routes messages that arrive over a socket connection to an experiment data store, a sync
 * manager, the transport or a group of registered listeners, picking the branch by a type string
 * read from each message. It also builds outgoing JSON messages (events, notices, durations,
 * assignment records, attribute keys, variables) and sends them through the transport, most of
 * them wrapped in a common envelope by sendMessage. The stopped, muted and enabled flags together
 * decide whether the transport may connect: a connection is made only while all three are false. A
 * suspended flag and a small pending queue hold queued payloads until a particular incoming
 * message sets the flag and sends them.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    /**
     * Set to the simple class name in the static block, after the string table is built.
     */
    static final String TAG;
    final String appKey;
    final String clientId;
    final String environment;
    private final ExperimentManager dataStore;

    private final StateListener syncManager;
    /**
     * Holds the shared ListenerGroup once addListener has run; handleMessage checks it for null
     * before dispatching.
     */
    MessageListener listener;
    Environment context = null;
    final SocketConnection transport;

    private final ListenerGroup listeners = new ListenerGroup();
    /**
     * Payloads from queueOrSend wait here, with a capacity of 10, until flushQueue sends them.
     */
    private final BoundedQueue<JSONObject> pendingQueue = new BoundedQueue<>(10);
    /**
     * While true, resume will not connect the transport; set through setEnabled.
     */
    private boolean enabled = false;
    private boolean muted = false;
    /**
     * Set only by stop and never cleared in this class, so once it is set resume can no longer
     * reconnect.
     */
    private boolean stopped = false;
    private boolean suspended = false;
    /**
     * Incremented by each constructor call while Logger.debugEnabled is set; many branches below
     * read it to decide whether to return or carry on.
     */
    public static int counter;

    // Masked string table, unmasked once when the class is loaded.
    private static final String[] STRINGS;

    static {
        // Holds 69 entries, and every index used in this class, up to 68, falls inside that range.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
        TAG = MessageHandler.class.getSimpleName();
    }

    // Reverses the XOR masking of one entry of the string table.
    private static String decode(String encoded) {
        // Each character is XORed with a mask picked by its position modulo 5, so the five masks
        // repeat along the string; for example, position 7 gives 7 % 5 = 2, which selects 46.
        char[] chars = encoded.toCharArray();
        int position = 0;
        while (position < chars.length) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        }
        // The result is interned, so equal entries share one String instance.
        return new String(chars).intern();
    }

    public MessageHandler(String appKey, String environment, String clientId, SocketConnection socket, ExperimentManager manager, StateListener syncManager, Environment context, boolean disabled) {
        this.appKey = appKey;
        this.environment = environment;
        this.clientId = clientId;
        this.transport = socket;
        this.dataStore = manager;
        this.syncManager = syncManager;
        this.context = context;
        // The disabled argument becomes the initial muted state, and it keeps resume from
        // connecting until setMuted(false) is called.
        this.muted = disabled;
        // The manager gets a listener bound to this handler as soon as the handler is built,
        // before the constructor returns.
        manager.addListener(new ExperimentManagerListener(this));
        if (Logger.debugEnabled) {
            counter++;
        }
    }

    public synchronized void maybeFlush() {
        // needDefer is true only when none of stopped, muted or enabled is set, which is the same
        // condition under which resume connects.
        boolean toBeFlushed = this.stopped || this.muted || this.enabled;
        boolean needDefer = !toBeFlushed;
        this.transport.attach(new SocketListener(this), needDefer);
    }

    synchronized void setSuspended(boolean state) {
        this.suspended = state;
    }

    private synchronized boolean isSuspended() {
        return this.suspended;
    }

    public void register(ListenerRegistry registry) {
        // Hooks a ReadyResetListener bound to this handler into the given registry.
        registry.addListener(new ReadyResetListener(this));
    }

    public synchronized void setListener(MessageListener listener) {
        // Adds to the group rather than replacing it, so listeners registered earlier keep
        // receiving messages.
        addListener(listener);
    }

    // Every registered listener is told; the field stays null while there is none.
    public synchronized void addListener(MessageListener listener) {
        // The group ignores null and already-registered listeners and keeps the order of
        // registration.
        listeners.add(listener);
        this.listener = listeners;
    }

    /**
     * Enabling terminates the transport; disabling calls resume, which connects only if the
     * handler is neither stopped nor muted. For example, setEnabled(false) on a handler that is
     * not stopped and not muted connects.
     */
    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            flush();
            if (counter == 0) {
                return;
            }
        }
        resume();
    }

    public synchronized void setMuted(boolean muted) {
        // Returning early when the value is unchanged avoids a needless terminate or connect.
        if (this.muted == muted) {
            return;
        }
        this.muted = muted;
        if (muted) {
            flush();
            if (counter == 0) {
                return;
            }
        }
        resume();
    }

    public synchronized void stop() {
        this.stopped = true;
        flush();
    }

    private void flush() {
        // Terminates the transport rather than closing it, the same call used by stop,
        // setEnabled(true) and setMuted(true).
        this.transport.terminate();
    }

    private synchronized void resume() {
        // Connects only while all three flags are false; any one of them being set keeps the
        // transport down.
        if (!this.stopped && !this.muted && !this.enabled) {
            this.transport.connect();
        }
    }

    public void handleMessage(JSONObject message, Environment context) {
        int i = counter;
        // The type is read with optString, so a message without that key does not throw here.
        String messageType = message.optString(STRINGS[0]);
        if (messageType == null) {
            Logger.debug(TAG, STRINGS[25]);
            this.transport.close();
            if (i == 0) {
                return;
            }
        }
        // A reset clears the data store and then has the listener group commit, provided a group
        // exists.
        if (messageType.equals(STRINGS[20])) {
            this.dataStore.reset();
            if (this.listener == null) {
                return;
            }
            this.listener.commit();
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[13])) {
            logServerMessage(message);
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[21])) {
            rejectMessage(message);
            if (i == 0) {
                return;
            }
        }
        // This branch resets the data store through refresh without the listener commit that the
        // branch above adds.
        if (messageType.equals(STRINGS[12])) {
            refresh();
            if (i == 0) {
                return;
            }
        }
        // This type is ignored outright and returns whatever the value of counter.
        if (messageType.equals(STRINGS[27])) {
            return;
        }
        if (messageType.equals(STRINGS[2])) {
            this.syncManager.sync();
            if (i == 0) {
                return;
            }
        }
        // Each of the listener branches below logs a verbose line when no listener is set and,
        // with counter at zero, returns without dispatching.
        if (messageType.equals(STRINGS[33])) {
            if (this.listener == null) {
                Logger.verbose(TAG, STRINGS[3]);
                if (i == 0) {
                    return;
                }
            }
            this.listener.handle(message);
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[24])) {
            if (this.listener == null) {
                Logger.verbose(TAG, STRINGS[18]);
                if (i == 0) {
                    return;
                }
            }
            this.listener.receive(message);
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[16])) {
            if (this.listener == null) {
                Logger.verbose(TAG, STRINGS[26]);
                if (i == 0) {
                    return;
                }
            }
            this.listener.process(message);
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[6])) {
            if (this.listener == null) {
                Logger.verbose(TAG, STRINGS[5]);
                if (i == 0) {
                    return;
                }
            }
            this.listener.consume(message);
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[28])) {
            if (this.listener == null) {
                Logger.verbose(TAG, STRINGS[9]);
                if (i == 0) {
                    return;
                }
            }
            // apply is followed by commit, so listeners see the applied message completed in one
            // step.
            this.listener.apply(message);
            this.listener.commit();
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[17])) {
            // Setting suspended first makes later queueOrSend calls send at once; flushQueue then
            // sends what was held.
            setSuspended(true);
            flushQueue();
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[4])) {
            if (this.listener == null) {
                Logger.verbose(TAG, STRINGS[11]);
                if (i == 0) {
                    return;
                }
            }
            this.listener.accept(message);
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[15])) {
            try {
                // The nested object is parsed with the supplied context, applied to the data
                // store, and its records are sent back with parameters taken from the store's
                // current state, SdkConfig.DEFAULTS and -1.
                ExperimentDataStore experiments = ExperimentDataStore.fromJson(message.getJSONObject(STRINGS[22]), context);
                this.dataStore.applyExperiments(experiments);
                sendRecords(experiments.getRecords(), new RequestParams(this.dataStore.getConfig(), this.dataStore.getAttributes(), this.dataStore.getDeviceAttributes(), this.dataStore.getFlags(), this.dataStore.getStoredEvents(), this.dataStore.getSegments(), SdkConfig.DEFAULTS, -1));
                return;
            } catch (ApptimizeException e) {
                // A parse failure from the experiment data ends handling here, whatever the value
                // of counter.
                Logger.error(TAG, STRINGS[8], e);
                return;
            } catch (JSONException ex) {
                Logger.error(TAG, STRINGS[7], ex);
                if (i == 0) {
                    return;
                }
            }
        }
        if (messageType.equals(STRINGS[10])) {
            sendKeys();
            if (i == 0) {
                return;
            }
        }
        if (messageType.equals(STRINGS[32])) {
            // An error code of 8 stops the handler for good, because stopped is never cleared, and
            // logs a critical line that adds the transport URL unless it equals the stored
            // default.
            if (message.optInt(STRINGS[31]) == 8) {
                stop();
                String sub = STRINGS[30].equals(this.transport.getUrl()) ? "" : STRINGS[19] + this.transport.getUrl();
                Logger.critical(TAG, STRINGS[14] + sub + STRINGS[1]);
                if (i == 0) {
                    return;
                }
            }
            Logger.info(TAG, STRINGS[29] + message);
            this.transport.close();
            if (i == 0) {
                return;
            }
        }
        // Any type not handled above is logged together with the whole message, and the transport
        // is closed.
        Logger.info(TAG, STRINGS[23] + message);
        this.transport.close();
    }

    public boolean isConnected() {
        return this.transport.isOpen();
    }

    public void sendMessage(JSONObject payload) {
        // Every payload is wrapped in an envelope with a fixed type entry; if building it fails, a
        // warning is logged and nothing is sent.
        JSONObject envelope = new JSONObject();
        try {
            envelope.put(STRINGS[36], STRINGS[37]);
            envelope.put(STRINGS[34], payload);
            this.transport.send(envelope);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[35], e);
        }
    }

    // Sends right away once suspended is set, otherwise keeps the message for flushQueue.
    public void queueOrSend(JSONObject payload) {
        // With counter at zero, a suspended handler sends the payload at once and does not queue
        // it.
        if (isSuspended()) {
            sendMessage(payload);
            if (counter == 0) {
                return;
            }
        }
        this.pendingQueue.add(payload);
    }

    private void flushQueue() {
        int i = counter;
        // Sends each held payload through sendMessage, so each one gets the same envelope as a
        // direct send.
        for (JSONObject payload : this.pendingQueue.getAll()) {
            sendMessage(payload);
            if (i != 0) {
                break;
            }
        }
    }

    public void logServerMessage(JSONObject msg) {
        try {
            // getString throws if the field is missing, which turns into a warning instead of an
            // info line.
            String logMessage = msg.getString(STRINGS[58]);
            Logger.info(TAG, STRINGS[59] + logMessage);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[57], e);
        }
    }

    private void rejectMessage(JSONObject message) {
        // The message content is not used; only a fixed warning is logged.
        Logger.warn(TAG, STRINGS[56]);
    }

    private void refresh() {
        this.dataStore.reset();
    }

    public void sendEvent(String eventName, EventType eventType, Map<String, Object> metadata) {
        try {
            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put(STRINGS[38], STRINGS[43]);
            jsonEvent.put(STRINGS[42], eventName);
            jsonEvent.put(STRINGS[39], eventType.getKey());
            // The metadata map is turned into a nested JSON object, and the event is sent at once
            // instead of being queued.
            jsonEvent.put(STRINGS[41], new JSONObject(metadata));
            sendMessage(jsonEvent);
        } catch (JSONException e) {
            Logger.debug(TAG, STRINGS[40]);
        }
    }

    public void sendNotice(String message) {
        try {
            JSONObject notice = new JSONObject();
            notice.put(STRINGS[46], STRINGS[44]);
            notice.put(STRINGS[45], message);
            // Notices go through queueOrSend, so before suspension they wait in the pending queue.
            queueOrSend(notice);
        } catch (JSONException e) {
            Logger.debug(TAG, STRINGS[47]);
        }
    }

    public void sendDuration(long duration) {
        try {
            JSONObject infoJson = new JSONObject();
            infoJson.put(STRINGS[68], STRINGS[67]);
            infoJson.put(STRINGS[66], duration);
            queueOrSend(infoJson);
            // The debug mark is set after queueing, even while the payload is still only held in
            // the queue.
            DebugLog.mark(STRINGS[65]);
        } catch (JSONException e) {
            Logger.debug(TAG, STRINGS[64]);
        }
    }

    public void sendRecords(List<ArrayDataSource> rangeFilters, RequestParams params) {
        int i2 = counter;
        try {
            JSONObject assignments = new JSONObject();
            assignments.put(STRINGS[63], STRINGS[60]);
            JSONArray variantArray = new JSONArray();
            Iterator<ArrayDataSource> it = rangeFilters.iterator();
            while (it.hasNext()) {
                ArrayDataSource element = it.next();
                Long timestamp = element.getTimestamp();
                // With counter at zero, elements without a timestamp are skipped; for example,
                // timestamps 5, null and 9 produce an array of two entries.
                if (timestamp == null && i2 == 0) {
                    continue;
                }
                // Each entry carries this handler, the element, its timestamp and the shared
                // request parameters.
                variantArray.put(new VariantJson(this, timestamp, element, params));
                if (i2 != 0) {
                    break;
                }
            }
            assignments.put(STRINGS[61], variantArray);
            sendMessage(assignments);
        } catch (JSONException e) {
            Logger.debug(TAG, STRINGS[62]);
        }
    }

    public void sendKeys() {
        int i = counter;
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[53], STRINGS[54]);
            JSONArray keys = new JSONArray();
            // Only the attribute names chosen by the filter are sent, never their values.
            Set<String> publicKeys = this.dataStore.getAttributesFor(AttributeStore.createFilter()).keySet();
            Iterator<String> it = publicKeys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                keys.put(key);
                if (i != 0) {
                    break;
                }
            }
            message.put(STRINGS[55], keys);
            // Sent straight to the transport without the envelope that sendMessage adds.
            this.transport.send(message);
        } catch (JSONException e) {
            Logger.debug(TAG, STRINGS[52]);
        }
    }

    public void sendVariables() {
        int i = counter;
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[48], STRINGS[49]);
            JSONArray vars = new JSONArray();
            // The variable lists from every map value are flattened into one array, each entry
            // built from the key and value read through VariableAccess.
            for (List<ApptimizeVar> varList : VariableResolver.getVariables().values()) {
                for (ApptimizeVar apptimizeVar : varList) {
                    String key = VariableAccess.getKey(apptimizeVar);
                    Object value = VariableAccess.getValue(apptimizeVar);
                    vars.put(new VariableJson(this, apptimizeVar, key, value));
                    if (i != 0) {
                        break;
                    }
                }
                if (i != 0) {
                    break;
                }
            }
            message.put(STRINGS[50], vars);
            // Like sendKeys, this bypasses the envelope.
            this.transport.send(message);
        } catch (JSONException e) {
            Logger.debug(TAG, STRINGS[51]);
        }
    }

    /**
     * Forwards each callback to every member in registration order, which lets several listeners
     * sit behind the single listener field.
     */
    static final class ListenerGroup implements MessageListener {
        /**
         * A copy-on-write list lets callbacks iterate over a snapshot while another thread adds a
         * member.
         */
        private final List<MessageListener> members = new java.util.concurrent.CopyOnWriteArrayList<>();

        void add(MessageListener listener) {
            if (listener != null && !members.contains(listener)) {
                members.add(listener);
            }
        }

        @Override
        public void handle(JSONObject message) {
            for (MessageListener l : members) l.handle(message);
        }

        @Override
        public void receive(JSONObject message) {
            for (MessageListener l : members) l.receive(message);
        }

        @Override
        public void process(JSONObject message) {
            for (MessageListener l : members) l.process(message);
        }

        @Override
        public void consume(JSONObject message) {
            for (MessageListener l : members) l.consume(message);
        }

        @Override
        public void apply(JSONObject message) {
            for (MessageListener l : members) l.apply(message);
        }

        @Override
        public void accept(JSONObject message) {
            for (MessageListener l : members) l.accept(message);
        }

        @Override
        public void commit() {
            for (MessageListener l : members) l.commit();
        }
    }
}
