/*
 * Records analytics entries in a fixed order and keeps them numbered. The public send and enqueue
 * methods stamp a builder with wall time, elapsed time, time offset and session id, and dispatch
 * then submits it to the serial executor. process, which the constructor registers with the timer
 * by reflection, gives the entry the next sequence number, queues it, stores its experiments and
 * counts it in batchCount. The constructor restores the counters from the last stored entry, so
 * numbering carries on across runs. handleUploadResponse writes upload results back, adds a timing
 * or options entry and moves the queue into the store.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecorder {
    private static final String tag = EventRecorder.class.getSimpleName();
    /**
     * Wall-clock time at boot, computed once as currentTimeMillis minus elapsedRealtime;
     * applyTimes and recordTimestamps attach it to every entry with the elapsed time.
     */
    private static final long startOffset =
            System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /**
     * Log messages and property keys, filled once at class load and read by fixed index, so every
     * index used below must stay under 31.
     */
    private static final String[] STRINGS = new String[31];

    static {
        for (int index = 0; index < STRINGS.length; index++) {
            STRINGS[index] = decode("");
        }
    }

    /**
     * Set only by shutdown and never cleared; once set, process, recordTimestamps, enqueue and
     * enqueueTimed return without doing anything.
     */
    private volatile boolean stopped = false;

    private final Context2 database;
    private final AttributeFilter sessionInfo;
    private final ExperimentStore uploader;
    private final EventBatch queue;
    private final SerialExecutor executor;

    /**
     * Last timestamp handed out; applyTimes moves it forward by at least one for each entry it
     * stamps.
     */
    private long lastTimestamp;
    /**
     * Last sequence number given out; assignSequence raises it by one for each call.
     */
    private long lastSequence;
    /**
     * Sequence restored at construction, reported unchanged in the diagnostic properties.
     */
    private long initialSequence;

    /**
     * Entries counted as pending (stored plus queued); process raises it, handleUploadResponse
     * sets it again from pendingCount, and 1000 is the cap.
     */
    private int batchCount;
    /**
     * Metadata of the most recent queued entry, which checkResponse compares against; null until
     * an entry is restored or queued.
     */
    private Map<String, Object> metadata;

    /**
     * Set by dispatch from the type of the last dispatched builder; onEvents reads it.
     */
    private boolean clientDisabled = false;

    RetryTask timer;
    final Environment analytics;

    /**
     * Replaced by startSync and released by finishSync; awaitSync waits on whichever latch is
     * current.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);

    public EventRecorder(
            final Context2 database,
            final AttributeFilter sessionInfo,
            final ExperimentStore uploader,
            RecorderRegistry registry,
            Environment analytics,
            EventBatch queue,
            SerialExecutor executor
    ) {
        this.database = database;
        this.sessionInfo = sessionInfo;
        this.uploader = uploader;

        lastSequence = 0;
        lastTimestamp = 0;
        batchCount = 0;

        this.analytics = analytics;
        this.queue = queue;
        this.executor = executor;
        try {
            // If the method lookup fails, timer stays null and the failure is only logged.
            timer = new StateRegistry(this).register(STRINGS[3], EventRecorder.class.getDeclaredMethod("process", QueryBuilderBase.class, FlushMode.class)).build(analytics.getThreadGuard());
        } catch (NoSuchMethodException e) {
            Logger.info(tag, STRINGS[5], e);
        }

        // Reads the newest stored entry and the stored count; the reader is closed in finally even
        // when reading the entry fails.
        final BaseListener dataListener = database.getStore().openReader();
        try {
            final JSONObject lastEntry = dataListener.readLast();
            final int count = dataListener.count();
            dataListener.commit();
            // On an empty store lastEntry is null: both counters stay 0 and metadata stays null,
            // so checkResponse skips its comparison.
            if (lastEntry != null) {
                lastSequence = DebugFlags.readSequence(lastEntry);
                lastTimestamp = DebugFlags.readTimestamp(lastEntry);
                metadata = Collections.unmodifiableMap(new HashMap<>(DebugFlags.readMetadata(lastEntry)));
                batchCount = count;
            }
        } catch (final JSONException ex) {
            Logger.info(tag, STRINGS[4], ex);
        } finally {
            dataListener.close();
        }
        // Taken after the restore, so it holds the restored sequence or 0.
        initialSequence = lastSequence;

        // Registered only after all state is restored.
        registry.register(this);
    }

    // strings are stored XOR-encoded with a five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 30;
                    break;
            }
            // XOR with the same key cycle undoes itself, so applying decode twice returns the
            // input.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public synchronized void shutdown() {
        stopped = true;
        // After this, no further entries are queued or processed.
        queue.stop();
    }

    public void startSync() {
        // A fresh latch is made before the task is submitted, so awaitSync waits for this round
        // and not an earlier, already released one.
        readyLatch = new CountDownLatch(1);
        executor.submit(new SyncTask(this));
    }

    public void finishSync() {
        readyLatch.countDown();
    }

    /** Waits, at most READY_TIMEOUT_MILLIS, until the entries dispatched before the last startSync are stored. */
    void awaitSync() {
        try {
            // On timeout the wait ends with a debug log only; callers go on without the sync.
            if (!readyLatch.await(READY_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                Logger.debug(tag, "recorder not in sync yet");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
    }

    static final long READY_TIMEOUT_MILLIS = 5000L;

    synchronized void process(final QueryBuilderBase<?, ?> builder, final FlushMode flushMode) {
        if (stopped) {
            return;
        }

        // The thread guard's check must pass; this step runs on the guarded worker.
        analytics.getThreadGuard().check();

        // The number is assigned before build, so the built entry normally carries exactly
        // lastSequence.
        assignSequence(builder);

        DebugFlags entry = builder.build();

        final int type = entry.getType();

        // Fires only when the built entry reports a sequence above the last one assigned, and logs
        // a diagnostic with the restored, current and pending counts.
        if (lastSequence < entry.sequence) {
            final Map<String, Object> properties = new HashMap<>();
            properties.put(STRINGS[7], STRINGS[10]);
            properties.put(STRINGS[12], initialSequence);
            properties.put(STRINGS[11], lastSequence);
            properties.put(STRINGS[13], batchCount);
            properties.put(STRINGS[9], entry.sequence);
            analytics.getTracker().logEvent(EventType.DIAGNOSTIC, properties);

            Logger.verbose(tag, STRINGS[8] + properties);
        }

        // At exactly 1000 pending, any non-options entry is replaced by an options entry carrying
        // the count, which uses one more sequence number; batchCount then becomes 1001 and later
        // entries are dropped here until handleUploadResponse recounts.
        if (batchCount == 1000) {
            if (type != QueryOptions.TYPE) {
                entry = buildResponse(batchCount);
            }
        } else if (batchCount > 1000) {
            Logger.warn(tag, STRINGS[6]);
            return;
        }

        checkResponse(entry);

        // Queued before the experiments are stored, so a JSONException from store is only logged
        // and the entry stays queued and counted.
        queue.add(entry);

        try {
            uploader.store(entry.getExperiments());
        } catch (final JSONException e) {
            Logger.error(tag, STRINGS[14], e);
        }

        ++batchCount;
        metadata = entry.getMetadata();

        // DEFERRED entries wait in the queue until a later flush by an IMMEDIATE entry,
        // drainEvents, onBackground or handleUploadResponse.
        if (flushMode == FlushMode.IMMEDIATE) {
            queue.flush();
        }
    }

    protected synchronized void dispatch(final QueryBuilderBase<?, ?> builder, final FlushMode flushMode) {
        // Builds the builder once on the calling thread only to read its type; process builds it
        // again later.
        clientDisabled = (builder.build().getType() == 14);
        CryptoUtils.checkSerializable(builder);
        executor.submit(new EntryFlushTask(this, builder, flushMode));
    }

    /**
     * Only logs a metadata change; it is skipped when no metadata is known yet, for the entry
     * named by STRINGS[30] and for sequence 1.
     */
    private synchronized void checkResponse(final DebugFlags entry) {

        analytics.getThreadGuard().check();

        if (metadata != null)
            if (!DeepEquals.mapsEqual(entry.getMetadata(), metadata))
                if (!entry.getName().equals(STRINGS[30]))
                    if (entry.sequence != 1) {
                        Logger.info(tag, STRINGS[29]);
                    }
    }

    protected synchronized void sendEventWithType(final String type, final EventType category,
                                                   final Map<String, Object> properties) {

        // Custom events are flushed at once; plain named events from sendEvent are deferred.
        enqueue(CustomEvent.builder().setName(type)
                           .setCategory(category)
                           .setProperties(properties),
                FlushMode.IMMEDIATE);
    }

    protected synchronized void sendEvent(
        final String type,
        final Map<String, Object> properties
    ) {

        enqueue(NamedEvent.builder().setName(type)
                        .setProperties(properties),
                FlushMode.DEFERRED);
    }

    protected synchronized void fetchConfig(final long timestamp) {
        enqueue(FetchConfigEvent.builder().setTime(timestamp), FlushMode.IMMEDIATE);
    }

    protected synchronized void sendStartup() {
        enqueue(StartupEvent.builder(), FlushMode.DEFERRED);
    }

    /** The app came to the foreground: records a start entry. */
    protected void onForeground() {
        sendStartup();
    }

    /** The app went to the background: writes the queued entries to the store (on the worker). */
    protected void onBackground() {
        // Not synchronized; the guard runs the flush on its worker.
        analytics.getThreadGuard().execute(new FlushTask(analytics, queue));
    }

    protected synchronized void sendReset() {
        enqueue(ResetEvent.builder(), FlushMode.IMMEDIATE);
    }

    protected synchronized void sendAck(final int batchType, final Set<Long> sequenceNumbers) {
        enqueue(AckEvent.builder().setBatchType(batchType)
                           .setSequences(sequenceNumbers),
                FlushMode.IMMEDIATE);
    }

    /**
     * Called from applyTimes when the clock goes back; the interval runs from one past the old
     * lastTimestamp to the new wall time. Example: lastTimestamp 200000 and wallTime 100000 give
     * min 200001, max 100000, and lastTimestamp becomes 100000.
     */
    private synchronized void recordTimestamps(final long wallTime, final long elapsedTime) {
        if (stopped) {
            return;
        }

        final IntervalBuilder builder = IntervalEvent.builder();
        final long start = lastTimestamp + 1;

        builder.setTimestamp(wallTime);

        lastTimestamp = wallTime;

        builder.setElapsedTime(elapsedTime);
        builder.setTimeOffset(startOffset);

        assignUuid(builder);

        builder.setMinMillis(start).setMaxMillis(wallTime);

        // Dispatched without going through applyTimes, so this cannot recurse; it is submitted
        // before the caller's own entry.
        dispatch(builder, FlushMode.DEFERRED);
    }

    /**
     * Builds an options entry whose flags hold the given pending count; it is stamped and numbered
     * here but queued by the caller.
     */
    private synchronized DebugFlags buildResponse(final int type) {
        analytics.getThreadGuard().check();

        final OptionsBuilder builder = OptionsEvent.builder();
        stamp(builder);
        assignSequence(builder);
        return builder.setFlags(type).build();
    }

    private synchronized DebugFlags parseResponse(
        final List<JSONObject> flags,
        final HttpURLConnection response
    ) {
        analytics.getThreadGuard().check();

        // Both stay -1 when flags is empty or the first or last sequence cannot be read.
        long nextSequence = -1;
        long prevSequence = -1;

        if (!flags.isEmpty()) {
        try {
            nextSequence = DebugFlags.readSequence(flags.get(0));
        } catch (final JSONException ex) {
            Logger.info(tag, STRINGS[24], ex);
        }
        try {
            prevSequence = DebugFlags.readSequence(flags.get(flags.size() - 1));
        } catch (final JSONException ex) {
            Logger.info(tag, STRINGS[21], ex);
        }
        }

        // Stays -1 when the response header is missing or fails to parse.
        long start = -1;

        final String httpDate = response.getHeaderField(STRINGS[16]);
        if (httpDate != null) {
            try {
                final SimpleDateFormat format =
                    new SimpleDateFormat(STRINGS[27], Locale.US);
                start = format.parse(httpDate).getTime();
            } catch (final ParseException pe) {
                Logger.error(tag, STRINGS[25] + httpDate, pe);
                if (DebugFlags.enabled) {
                    Logger.warn(tag, STRINGS[17]);
                }
            }
        } else {
            Logger.warn(tag, STRINGS[17]);
        }

        final TimingBuilder builder = TimingEvent.builder();

        stamp(builder);
        assignSequence(builder);

        final DebugFlags timing =
            builder.setStartTime(start).setEndTime(nextSequence).setInterval(prevSequence).build();

        // Fires when the last uploaded flag already has a sequence at or past the new timing
        // entry's, and logs a diagnostic like process does.
        if (prevSequence >= timing.sequence) {
            final Map<String, Object> properties = new HashMap<>();
            properties.put(STRINGS[20], STRINGS[23]);
            properties.put(STRINGS[26], initialSequence);
            properties.put(STRINGS[22], lastSequence);
            properties.put(STRINGS[28], batchCount);
            properties.put(STRINGS[19], timing.sequence);
            analytics.getTracker().logEvent(EventType.DIAGNOSTIC, properties);

            Logger.verbose(tag, STRINGS[18] + properties);
        }

        return timing;
    }

    protected synchronized void sendRemove(final Set<Long> sequences) {

        enqueue(RemoveEvent.builder().setSequences(sequences)
                        .setSession(sessionInfo.resolve(AttributeStore.createFilter())),
                FlushMode.IMMEDIATE);
    }

    /**
     * While clientDisabled is set, records are dropped unless DebugFlags.enabled is set.
     */
    protected synchronized void onEvents(final List<EventRecord> records) {

        if (clientDisabled) {
            Logger.debug(tag, STRINGS[15]);
            if (!DebugFlags.enabled) {
                return;
            }
        }

        enqueue(RecordsEvent.builder().setRecords(records), FlushMode.DEFERRED);
    }

    protected synchronized void discardEvents(final List<EventRecord> records) {
        // Unlike onEvents, not gated by clientDisabled.
        enqueue(RecordsEvent.builder().setRecords(records).setRemoved(true), FlushMode.DEFERRED);
    }

    protected synchronized void enqueue(final QueryBuilderBase<?, ?> builder, final FlushMode flushMode) {
        if (stopped) {
            return;
        }

        // Stamps with the current clocks; enqueueTimed instead reuses the times already on the
        // builder.
        stamp(builder);
        dispatch(builder, flushMode);
    }

    protected synchronized void enqueueTimed(final QueryBuilderBase<?, ?> builder, final FlushMode flushMode) {
        if (stopped) {
            return;
        }

        stampTimes(builder, builder.getClientTime(), builder.getElapsedTime());
        dispatch(builder, flushMode);
    }

    private synchronized void stamp(final QueryBuilderBase<?, ?> builder) {
        stampTimes(builder, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stampTimes(final QueryBuilderBase<?, ?> builder,
                                         final long wallTime, final long elapsedTime) {
        applyTimes(builder, wallTime, elapsedTime);
        assignUuid(builder);
    }

    private synchronized void applyTimes(final QueryBuilderBase<?, ?> builder, final long wallTime,
            final long elapsedTime) {

        // if the clock went back by a minute or more, record the new timestamps first
        if (wallTime <= lastTimestamp - 60 * 1000) {
            recordTimestamps(wallTime, elapsedTime);
        }

        // Client time keeps the raw wall time, while the timestamp below may be pushed past it.
        builder.setClientTime(wallTime);

        // timestamps are kept strictly increasing
        if (wallTime > lastTimestamp) {
            builder.setTimestamp(wallTime);
            lastTimestamp = wallTime;

            if (DebugFlags.enabled) {
                builder.setTimestamp(lastTimestamp + 1);
                lastTimestamp += 1;
            }
        } else {
            // Example: lastTimestamp 1000 and wallTime 990 give timestamp 1001 and lastTimestamp
            // 1001.
            builder.setTimestamp(lastTimestamp + 1);
            lastTimestamp += 1;
        }

        builder.setElapsedTime(elapsedTime);
        builder.setTimeOffset(startOffset);
    }

    private synchronized void assignUuid(final QueryBuilderBase<?, ?> builder) {
        builder.setSessionId(sessionInfo.resolve(AttributeStore.createFilter()));
    }

    private synchronized void assignSequence(final QueryBuilderBase<?, ?> builder) {
        // sequence numbers increase by one for every event
        builder.setSequence(lastSequence + 1);
        lastSequence += 1;
    }

    protected synchronized List<JSONObject> drainEvents() {
        // Flushes the queue first, so the read includes entries that were only queued.
        analytics.getThreadGuard().check();

        queue.flush();

        final BaseListener listener = database.getStore().openReader();
        List<JSONObject> entries = new ArrayList<>();

        try {
            // If readAll throws, the reader is still closed and the exception propagates.
            entries = listener.readAll();
            listener.commit();
        } finally {
            listener.close();
        }

        return entries;
    }

    protected synchronized boolean hasPending() {
        // When the guard is inactive this returns false without calling pendingCount, whose check
        // would otherwise run off the worker.
        if (analytics.getThreadGuard().isActive()) {
            return pendingCount() != 0;
        } else {
            return false;
        }
    }

    protected synchronized int pendingCount() {
        analytics.getThreadGuard().check();

        final BaseListener persisted = database.getStore().openReader();

        int count = 0;
        try {
            count = persisted.count();
            persisted.commit();
        } finally {
            persisted.close();
        }
        // Stored entries plus entries still waiting in the queue.
        return count + queue.size();
    }

    protected synchronized void handleUploadResponse(
        final List<JSONObject> flags,
        final HttpURLConnection response
    ) {
        final boolean orig = DebugFlags.enabled;

        analytics.getThreadGuard().check();

        // The timing entry is built first and takes a sequence number even when it is not queued
        // below.
        final DebugFlags timing = parseResponse(flags, response);

        boolean success = false;
        final DataListener dataListener = database.getStore().openWriter();
        try {
            dataListener.onEvents(flags);

            final int storedCount = dataListener.count();
            final int remaining = storedCount + queue.size();

            // Stored plus queued plus uploaded should equal batchCount, e.g. 5 stored + 1 queued +
            // 4 uploaded = 10; a mismatch is only logged.
            if (remaining + flags.size() != batchCount) {
                Logger.error(tag, STRINGS[0] + remaining + STRINGS[2] + flags.size() + STRINGS[1]
                    + batchCount);
            }

            final DebugFlags next;
            // At exactly 1000 an options entry replaces the timing entry, whose number is then
            // skipped; above 1000 nothing is added.
            if (remaining == 1000) {
                next = buildResponse(remaining);
            } else if (remaining > 1000) {
                next = null;
            } else {
                next = timing;
            }

            if (next != null) {
                checkResponse(next);
                queue.add(next);
                metadata = next.getMetadata();
            }

            // The queue is cleared only after the commit succeeds, so a failure leaves the entries
            // queued, and batchCount is recounted either way.
            queue.flushTo(dataListener);
            dataListener.commit();
            success = true;
        } finally {
            dataListener.close();
            if (success) {
                queue.clear();
            }
            batchCount = pendingCount();
        }

        if (Logger.switched) {
            DebugFlags.enabled = !orig;
        }
    }
}
