/*
 * Holds the current StateSnapshot of tracked events, replaces it as snapshots and metric updates
 * arrive, and reports a checksum of the state after changes. The constructor registers a
 * Dispatcher's fetch and change handlers. It then builds a reflective reporter that maps three
 * operation names to removeEvent, recordValue and recordDelta, and a fallback sink that maps one
 * name to applyStateMap. Finally it calls refresh to start the dispatcher. Mutators are
 * synchronized and build new snapshots with higher versions, and applyState compares incoming
 * versions against lastVersion to drop stale or repeated snapshots. Several methods assert that
 * they run on the executor's thread.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class MetricStore implements Lifecycle {
    public MetricStore(Context2 fetcher, Environment sdk) {
        this.sdk = sdk;
        this.dispatcher = new Dispatcher(this, fetcher, sdk);

        this.dispatcher.addHandler(Dispatcher.FETCH_EVENT, new ConfigResponseHandler(this, sdk));
        this.dispatcher.addHandler(Dispatcher.CHANGE_EVENT, new StateChangeHandler(this));
        this.dispatcher.addHandler(Dispatcher.FETCH_EVENT, new StateSyncHandler(this, sdk));

        // getDeclaredMethod needs the exact parameter types, so Long.TYPE and Double.TYPE match
        // the primitive long and double parameters. If a lookup throws, the rest of the block is
        // skipped, the exception is logged, and construction continues with the unassigned fields
        // still null.
        try {
            this.reporter = new InvocationHandlerImpl(this)
                    .withMethod(messages[13], MetricStore.class.getDeclaredMethod(
                            "removeEvent",
                            Long.TYPE
                            ))
                    .withMethod(messages[14], MetricStore.class.getDeclaredMethod(
                            "recordValue",
                            String.class,
                            Double.TYPE
                            ))
                    .withMethod(messages[10],  MetricStore.class.getDeclaredMethod(
                            "recordDelta",
                            String.class,
                            Double.TYPE
                            ))
                    .build(sdk.getExecutor());

            this.fallbackSink = new StateRegistry(this)
                    .register(messages[11], MetricStore.class.getDeclaredMethod(
                            "applyStateMap",
                            Map.class
                            ))
                    .build(sdk.getExecutor());

        } catch (NoSuchMethodException ex) {
            Logger.info(TAG, messages[12], ex);
        }

        // Runs only after every handler is registered and the reporter and sink are built.
        this.refresh();
    }

    @Override
    public long checksum() {
        long res = 0;
        try {
            // Serializes the state to JSON, converts it and hashes the result. On JSONException
            // the error is logged and reported, and the method returns 0.
            res = CryptoUtils.checksum(JsonListConverter.convert(this.state.toJson()));
        } catch (JSONException ex) {
            Logger.error(TAG, messages[2], ex);
            sdk.getErrorReporter().logError(EventType.JSON_ERROR, ex);
        }
        return res;
    }

    @Override
    public void refresh() {
        this.dispatcher.start();
    }

    @Override
    public void onStop() {
        // The thread assertion comes before publishing, so a call from another thread does not
        // reach the dispatcher.
        sdk.getExecutor().assertOnThread();
        this.dispatcher.publish();
    }

    @Override
    public void report() {
        sdk.getExecutor().assertOnThread();
        this.reporter.sync(this.checksum());
    }

    public synchronized void shutdown() {
        // Set before the dispatcher closes. applyState, removeEvent, recordValue and recordDelta
        // check this flag and return without changes once it is set.
        this.stopped = true;
        this.dispatcher.close();
    }

    protected synchronized StateSnapshot getState() {
        return this.state;
    }

    protected synchronized long getLastVersion() {
        return this.lastVersion;
    }

    /**
     * The version must be non-negative or IllegalStateException is thrown. With lastVersion 5,
     * version 3 is logged and ignored, version 5 is ignored as a repeat, and version 7 is
     * accepted, making lastVersion 7. The stopped check runs before the thread assertion.
     */
    protected synchronized void applyState(StateSnapshot in) {
        boolean flag = BatchEntry.flag;

        if (this.stopped) return;

        sdk.getExecutor().assertOnThread();

        if(in.getVersion() < 0) throw new IllegalStateException(messages[8]);

        if (in.getVersion() < this.lastVersion) {
            Logger.warn(TAG, messages[7]);
            return;
        } else if (in.getVersion() == this.lastVersion) {
            Logger.debug(TAG, messages[9]);
            return;
        }

        this.lastVersion = in.getVersion();
        // The keys of the incoming entries decide which existing entries are dropped. The incoming
        // entries themselves are not added to the state here.
        final Set<String> incomingEventKeys = new HashSet<>();

        for (TrackedEvent trackedEvent : in.getEntries()) {
            incomingEventKeys.add(trackedEvent.descriptor.getKey());
            if (flag) {
                break;
            }
        }

        boolean removedLogPoint = false;

        List<TrackedEvent> newTrackedEvents = new ArrayList<>();
        {
            for(TrackedEvent trackedEvent : this.state.getEntries()) {
                if (incomingEventKeys.contains(trackedEvent.descriptor.getKey())) {
                    removedLogPoint = true;
                    if (flag) {
                        newTrackedEvents.add(trackedEvent);
                    }
                } else {
                    newTrackedEvents.add(trackedEvent);

                }
                if (flag) {
                    break;
                }
            }
        }

        // These conditions check which value should replace the MetricStore's current state
        if (removedLogPoint) {
            // When the versions differ, the filtered list replaces the entries and the version
            // rises by one, for example 4 to 5. The by-id map is carried over unchanged.
            boolean sameVersion = this.state.getVersion() == in.getVersion();
            if (!sameVersion) {
                this.state = new StateSnapshot(this.state.getById(), newTrackedEvents, this.state.getVersion() + 1L);
            }
            if (sameVersion || flag) {
                // This path replaces the state only when the filtered list differs from the
                // current one. It bumps the version unless the list is empty, so version 7 with an
                // empty result stays 7.
                if (!newTrackedEvents.equals(this.state.getEntries())) {
                    long version = this.state.getVersion();
                    if (!newTrackedEvents.isEmpty()) {
                        version += 1L;
                    }
                    this.state = new StateSnapshot(this.state.getById(), newTrackedEvents, version);
                }
            }
        }

        // Reports even when no entry was removed.
        this.reporter.sync(this.checksum());
    }

    protected synchronized void removeEvent(long eventId) {
        try {

            DebugLog.logValue(messages[18], eventId);
            if (this.stopped)
                return;

            // Looks up the id in the by-id map, so an unknown id changes nothing beyond the debug
            // log.
            TrackedEvent trackedEvent = this.state.getById().get(eventId);
            DebugLog.logObject(messages[20], trackedEvent);

            if (trackedEvent != null) {
                trackedEvent.markRun();

                // The version is bumped before the checksum is taken, so the reporter receives the
                // checksum of the updated state together with the id.
                this.incrementVersion();
                this.reporter.invoke(messages[19], this.checksum(), eventId);
            }
        } catch (IllegalStateException ex) {
            throw ex;
        }
    }

    protected synchronized void recordValue(String descriptor, double value){
        boolean flag = BatchEntry.flag;

        if (this.stopped) return;


        // Applies the value to the metrics of every event in the by-id map, not the entries list.
        // The version is then bumped exactly once, even when the map is empty.
        for (TrackedEvent trackedEvent : this.state.getById().values()) {
            Logger.verbose(TAG, messages[5] + trackedEvent.descriptor.getName() + messages[4]);
            trackedEvent.metrics.recordValue(descriptor, value);
            if (flag) {
                break;
            }
        }

        this.incrementVersion();
        this.reporter.invoke(messages[6], this.checksum(), descriptor, value);
    }

    protected synchronized void recordDelta(String key, double deltaValue) {
        boolean flag = BatchEntry.flag;

        if (this.stopped) return;

        // Walks the same by-id map as recordValue, passing the delta to each event's metrics
        // before a single version bump.
        for (TrackedEvent trackedEvent : this.state.getById().values()) {
            Logger.verbose(TAG, messages[16] + trackedEvent.descriptor.getName() + messages[15]);
            trackedEvent.metrics.recordDelta(key, deltaValue);
            if (flag) {
                break;
            }
        }

        this.incrementVersion();
        this.reporter.invoke(messages[17], this.checksum(), key, deltaValue);
    }

    private synchronized void incrementVersion() {
        // Reuses the same map and list references and changes only the version.
        this.state = new StateSnapshot(this.state.getById(), this.state.getEntries(), this.state.getVersion() + 1L);
    }

    /**
     * A null argument keeps the current map or list. Off the executor thread, the update is queued
     * as a MetricStateTask and nothing changes now. On the thread, the snapshot is replaced with
     * version plus one and the dispatcher publishes it.
     */
    protected synchronized void updateState(Map<Long, TrackedEvent> logging, List<TrackedEvent> sums) {
        if (logging == null) {
            logging = this.state.getById();
        }

        if (sums == null) {
            sums = this.state.getEntries();
        }

        if (!sdk.getExecutor().isOnThread()) {
            sdk.getExecutor().execute(new MetricStateTask(this, logging, sums));
        } else {
            long version = this.state.getVersion() + 1L;

            this.state = new StateSnapshot(logging, sums, version);
            if (sdk.getExecutor().isOnThread()) {
                this.dispatcher.publish();
            }
        }
    }

    private synchronized void applyStateMap(Map<Object, Object> stateMap) {
        try {
            // On the executor thread, the map is converted to JSON, parsed into a snapshot, and
            // both its parts go to updateState. Off the thread, the raw map goes to fallbackSink
            // instead.
            if (sdk.getExecutor().isOnThread()) {
                final StateSnapshot fr = StateSnapshot.fromJson(
                        JsonListConverter.convert(stateMap), sdk
                );

                this.updateState(fr.getById(), fr.getEntries());

            } else {
                fallbackSink.invoke(messages[1], stateMap);
            }
        } catch (JSONException ex) {
            // A parse failure is logged and reported as JSON_ERROR, and the current state stays as
            // it was.
            Logger.debug(TAG, messages[0]);
            sdk.getErrorReporter().logError(EventType.JSON_ERROR, ex);
            if (BatchEntry.flag) {
                fallbackSink.invoke(messages[1], stateMap);
            }
        }
    }


    StateSnapshot state = new StateSnapshot();//Present state of MetricStore
    /**
     * Starting at -1 lets the first snapshot with version 0 pass the check in applyState.
     */
    long lastVersion = -1;


    private Environment sdk;
    private final Dispatcher dispatcher;

    private StoreEventSender reporter;
    private RetryTask fallbackSink;

    private volatile boolean stopped = false;



    static final String TAG = MetricStore.class.getSimpleName();


    /**
     * Indexed by the trailing numbers. The static block below rewrites each entry once when the
     * class loads, before any instance reads it.
     */
    private static final String[] messages = { (new String("")).intern(), //0
            (new String("")).intern(), //1
            (new String("")).intern(), //2
            (new String("")).intern(), //3
            (new String("")).intern(), //4
            (new String("")).intern(), //5
            (new String("")).intern(), //6
            (new String("")).intern(), //7
            (new String("")).intern(), //8
            (new String("")).intern(), //9
            (new String("")).intern(), //10
            (new String("")).intern(), //11
            (new String("")).intern(), //12
            (new String("")).intern(), //13
            (new String("")).intern(), //14
            (new String("")).intern(), //15
            (new String("")).intern(), //16
            (new String("")).intern(), //17
            (new String("")).intern(), //18
            (new String("")).intern(), //19
            (new String("")).intern() //20
    };

    static {
        // Each entry is XOR-decoded in place with a repeating five-value key
        for (int n = 0; n < messages.length; n++) {
            char[] chars = messages[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                // Same position-cycled scheme, with index 5 wrapping back to 125.
                int key = index % 5 == 0 ? 125 : index % 5 == 1 ? 93 : index % 5 == 2 ? 49 : index % 5 == 3 ? 119 : 104;
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            messages[n] = new String(chars).intern();
        }
    }
}
