/*
 * Central coordinator for experiment state: it keeps user, device and SDK attributes, tracked ids
 * and per-refresh enrollment marks, and hands fetching, applying and rollback of experiment
 * configuration to an ExperimentFetcher. Events and metric values go through EventRecorder and
 * MetricStore, and SessionTracker flushes, commits and uploads them. The constructor wires all
 * collaborators and starts a first refresh. Refresh results come back through handleRefreshResult
 * and finishRefresh, which record enrollments, send acks or removals, and schedule upload and
 * sync. Mutable state is guarded by the instance lock, and the volatile shutdown flag makes most
 * entry points return early after shutdown().
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The instance monitor is the single lock for trackedIds, activeIds, pendingCount flushing and
 * collaborator calls. Listener lists are copy-on-write, so they can be iterated without it.
 */
public class ExperimentManager {

    static final String TAG = ExperimentManager.class.getSimpleName();

    // XOR-encoded texts, decoded once when the class is loaded
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
    });

    /**
     * Builds a parallel array of the same length, so STRINGS[n] is always the decoded form of the
     * nth literal and index references stay stable.
     */
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    /**
     * Each char is XORed with a key picked by its position modulo 5, cycling through 35, 60, 68,
     * 114, 109. For example, index 7 gives 7 % 5 = 2 and uses key 68. Because XOR is its own
     * inverse, applying this twice returns the input. The result is interned, so equal decoded
     * texts share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Running sum adjusted by accumulatePending. Pending work is flushed only when the sum lands
     * exactly on zero, not when it goes below it.
     */
    private int pendingCount = 0;
    /**
     * Built in the constructor around a reflective handle to accumulatePending. If the method
     * lookup throws, it stays null.
     */
    private RetryTask retryTask;

    private final String appKey;
    private final StateStore stateStore;
    private final ExperimentStore attributeStore;
    private final AttributeFilter attributeFilter;
    final EventRecorder eventRecorder;
    final MetricStore metricStore;
    private final TagRegistry settingsStore;
    private final EnrollmentTracker enrollmentTracker;
    private final FlagStore flagStore;
    private final ExperimentFetcher experimentFetcher;
    final SessionTracker sessionTracker;
    private final Context context;

    private final UserIdentity identity;

    /**
     * The Environment passed to the constructor. accumulatePending reads its session to decide
     * whether a session is active.
     */
    private Environment sessionInfo;

    final boolean isDebug;
    /**
     * Gates notifyExternalTracker: when false, no reflective tracking calls are made even if the
     * methods were found.
     */
    private final boolean notifyRemote;
    private Apptimize.OnExperimentRunListener runListener;

    /**
     * Copy-on-write, so notifyProcessed iterates a snapshot without the lock, and adding or
     * removing during dispatch cannot throw ConcurrentModificationException.
     */
    List<ExperimentCallback> callbacks = new CopyOnWriteArrayList<>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();

    private List<EventListener> eventListeners = new CopyOnWriteArrayList<>();

    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<>();

    /**
     * Receives UpdateTask and VariantRunTask submissions. Upload and sync tasks go to the shared
     * ThreadPools.executor instead.
     */
    private final SerialExecutor taskExecutor;

    private StateHolder platformInfo;

    /**
     * Order matters here. Fields, the executor and reflection are set up first. The fetcher is
     * built only after settingsStore has its listener. trackedIds must be non-null before the
     * final refreshExperiments call, because refresh passes it to loadConfig.
     */
    public ExperimentManager(StateStore stateStore, EventRecorder eventRecorder,
                             ExperimentStore attributeStore, MetricStore metricStore,
                             AttributeFilter attributeFilter, FlagStore flagStore,
                             TagRegistry settingsStore, EnrollmentTracker enrollmentTracker,
                             Apptimize.OnExperimentRunListener onExperimentRun, List<Apptimize.OnExperimentsProcessedListener> onExperimentsProcessed,
                             ConfigHolder config, String sdkVersion, String appKey, Map<String, Object> attributes,
                             Map<String, Object> deviceAttributes, Context2 applicationFetcher, Context2 networkFetcher,
                             DataProvider dataProvider, SessionTracker sessionTracker, Context context,
                             Environment userContext, StateHolder platformInfo, boolean isDebug, boolean notifyRemote) {

        this.identity = userContext.getIdentity();

        this.stateStore = stateStore;
        this.eventRecorder = eventRecorder;
        this.attributeStore = attributeStore;
        this.metricStore = metricStore;
        this.attributeFilter = attributeFilter;
        this.flagStore = flagStore;
        this.settingsStore = settingsStore;
        this.enrollmentTracker = enrollmentTracker;
        this.config = config;
        this.appKey = appKey;
        this.sessionTracker = sessionTracker;
        this.context = context;
        this.sessionInfo = userContext;

        this.runListener = onExperimentRun;

        if (onExperimentsProcessed != null) {
            this.processedListeners.addAll(onExperimentsProcessed);
        }

        this.isDebug = isDebug;

        this.platformInfo = platformInfo;

        this.notifyRemote = notifyRemote;

        taskExecutor = new SerialExecutor(ThreadPools.DEFAULT);
        initReflection();

        // Registers accumulatePending reflectively under STRINGS[37]. Integer.class must match the
        // boxed parameter type exactly, or NoSuchMethodException is thrown and only a warning is
        // logged.
        try {
            retryTask = new StateRegistry(this).register(STRINGS[37],
                                                                  ExperimentManager.class.getDeclaredMethod("accumulatePending", Integer.class)).build(userContext.getSession());
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, STRINGS[38], e);
        }

        settingsStore.setListener(new FetchListener(this));

        // Refreshables handed to the fetcher: a CallbackExecutor over platformInfo, the settings
        // store's callback executor, and the data provider.
        List refreshables = new ArrayList<>();

        refreshables.add(new CallbackExecutor(platformInfo));
        refreshables.add(settingsStore.getCallbackExecutor());
        refreshables.add(dataProvider);

        experimentFetcher = new ExperimentFetcher(this.stateStore, applicationFetcher, networkFetcher,
                refreshables, this, this.platformInfo, flagStore, appKey, sdkVersion, userContext,
                                                  settingsStore.createSession());

        // The session tracker learns about this manager before the observer is added and before
        // the first refresh runs.
        sessionTracker.register(this);

        this.experimentFetcher.addObserver(new StateChangeListener(this));

        // Restores tracked ids persisted in a previous run. Without a stored state, the set starts
        // empty.
        ExperimentState state = stateStore.getState();

        if (state != null) {

            this.trackedIds = state.getTrackedIds();
            Logger.info(TAG, STRINGS[36] + trackedIds.toString());

            if (DebugFlags.enabled) {
                Logger.enabled = !Logger.enabled;
                this.trackedIds = new HashSet<>();
            }
        } else {
            this.trackedIds = new HashSet<>();
        }

        // First refresh, using the attributes given to the constructor. It runs last so that every
        // field it reads is already set.
        refreshExperiments(attributes, deviceAttributes);
    }

    /**
     * Public refresh entry. RefreshDoneTask is the completion callback passed along to the
     * fetcher.
     */
    synchronized void refreshExperiments(Map<String, Object> attributes, Map<String, Object> deviceAttributes) {
        refreshWithCallback(attributes, deviceAttributes, new RefreshDoneTask(this));
    }

    private synchronized void refreshWithCallback(Map<String, Object> attributes, Map<String, Object> deviceAttributes, Runnable callback) {
        boolean needsRewrite = attributeFilter.merge(AttributeScope.USER, attributes) ||
                attributeFilter.merge(AttributeScope.DEVICE, deviceAttributes);

        // The metric state is captured once, so loadConfig and the RefreshAction callback see the
        // same snapshot.
        StateSnapshot currentState = metricStore.getState();

        experimentFetcher.loadConfig(currentState, trackedIds, createRequestParams(),
                new RefreshAction(this, needsRewrite, currentState, callback));
    }

    /**
     * Processes a fetch result: it records enrollments from the current snapshot, sends removals
     * for all enrolled ids when a reset is needed, then commits the session. For example, a
     * fetched version of 5 against a last version of 4 commits, and so does version 4 against 4
     * when events are pending.
     */
    synchronized void handleRefreshResult(boolean needsReset, StateSnapshot fetchResult) {
        Logger.debug(TAG, STRINGS[35]);

        // record enrollments
        ExperimentSnapshot refreshState = getCurrentSnapshot();
        if (refreshState != null) {
            enrollmentTracker.track(refreshState);
        }

        if (needsReset) {
            eventRecorder.sendRemove(getEnrolledIds());
        }

        // flush when the fetched version is newer or events are pending
        if (fetchResult.getVersion() > metricStore.getLastVersion()
                || eventRecorder.hasPending()) {
            sessionTracker.commit();
        }
    }

    /**
     * Update running experiment.
     */
    synchronized void updateExperiment(ExperimentDataStore newData, String algorithm, String version, boolean commit) {
        if (shutdown) {
            return; // post-destroy call
        }

        experimentFetcher.applyOrQueue(newData, algorithm, version, commit, metricStore.getState(), trackedIds, createRequestParams());
    }

    /**
     * Queues an update task on the task executor.
     */
    void scheduleUpdate(ExperimentDataStore newData, String algorithm, String version, boolean commit) {
        // Not synchronized: it only enqueues an UpdateTask on the task executor, so callers do not
        // block on the instance lock.
        taskExecutor.submit(new UpdateTask(this, newData, algorithm, version, commit));
    }

    synchronized public void recordExperiment(ExperimentDataStore data, String algorithm, String version) {
        if (shutdown) {
            return; // post-destroy call
        }

        // Applies a server-provided config with the same context that updateExperiment supplies.
        experimentFetcher.applyServerConfig(data, algorithm, version, metricStore.getState(), trackedIds, createRequestParams());
    }

    synchronized public void applyExperiments(ExperimentDataStore appliedExperimentData) {
        if (shutdown) {
            return; // post-destroy call
        }

        experimentFetcher.onConfigReceived(appliedExperimentData);
    }

    synchronized public void reset() {
        if (shutdown) {
            return;
        }

        experimentFetcher.rollback();
    }

    /**
     * Completes a refresh. Clearing activeIds lets enrollById and enrollByName report each id's
     * first run again. A reset acks with revision -1; otherwise the ack carries the current
     * revision. Metrics are then updated, SDK attributes are merged (a change triggers removals),
     * and finally the session is flushed and upload and sync are scheduled.
     */
    synchronized void finishRefresh(boolean checkReset, StateSnapshot currentState) {
        activeIds.clear();

        if (checkReset) {
            eventRecorder.sendAck(-1, getEnrolledIds());
        }
        if ((!checkReset || DebugFlags.enabled) && getCurrentState() != null) {
            eventRecorder.sendAck(getCurrentState().getDataSource().getRevision(), getEnrolledIds());
        }

        if (getCurrentSnapshot() != null) {
            enrollmentTracker.track(getCurrentSnapshot());
        }

        metricStore.updateState(currentState.getById(), currentState.getEntries());

        Map<String, Object> configAttributes;
        // If the config throws, SDK attributes fall back to an empty map so the rest of the
        // refresh still completes.
        try {
            configAttributes = config.getAttributes();
        } catch (RuntimeException re) {
            Logger.error(TAG, STRINGS[45], re);
            configAttributes = new HashMap<>();
        }

        if (attributeFilter.merge(AttributeScope.SDK, configAttributes)) {
            eventRecorder.sendRemove(getEnrolledIds());
        }

        sessionTracker.flush();
        scheduleUpload();
        scheduleSync();
    }

    /**
     * The lock covers only the submission; UploadTask runs later on the shared executor.
     */
    synchronized final void scheduleUpload() {
        ThreadPools.executor.submit(new UploadTask(this));
    }

    synchronized final void scheduleSync() {
        ThreadPools.executor.submit(new ManagerSyncTask(this));
    }

    /**
     * Snapshot of everything a fetch needs. The revision is 0 when there is no current state yet,
     * so a first fetch reports revision 0.
     */
    synchronized final RequestParams createRequestParams() {
        return new RequestParams(
                config,
                getAttributes(),
                getDeviceAttributes(),
                getFlags(),
                getStoredEvents(),
                getSegments(),
                platformInfo.getState(),
                getCurrentState() != null ? getCurrentState().getDataSource().getRevision() : 0
        );
    }

    // used to re-fetch the config after the set of tracked ids changes
    private Set<Long> trackedIds;

    /**
     * The set update is locked separately, and the lock is released before refreshExperiments,
     * which takes it again. Adding an id that is already present changes nothing, but a refresh
     * and persist still happen.
     */
    public void trackId(Long trackedId) {
        if (shutdown) {
            return; // post-destroy call
        }

        synchronized (this) {
            trackedIds.add(trackedId);
        }
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistState();
    }

    /**
     * @param untrackedId id to remove from the set of tracked ids.
     */
    public void untrackId(Long untrackedId) {
        if (shutdown) {
            return; // post-destroy call
        }

        synchronized (this) {
            trackedIds.remove(untrackedId);
        }
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistState();
    }

    /**
     * Empties the set, then refreshes and persists, just like the single-id variants.
     */
    public void clearTrackedIds() {
        if (shutdown) {
            return; // post-destroy call
        }

        synchronized (this) {
            trackedIds.clear();
        }
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistState();
    }


    /**
     * Adds a callback.
     */
    public synchronized void addCallback(ExperimentCallback callback) {
        callbacks.add(callback);
    }


    /**
     * Adds an event listener.
     */
    public synchronized void addEventListener(EventListener eventListener) {
        eventListeners.add(eventListener);
    }

    /**
     * Stores the current state together with the tracked ids.
     */
    public synchronized void persistState() {
        if (shutdown) {
            return; // post-destroy call
        }

        ExperimentState currentState = stateStore.getState();

        // With no stored state, tracked ids stay only in memory. They are stored once a later call
        // finds a state to attach them to.
        if (currentState == null) {
            Logger.warn(TAG, STRINGS[57]);
            return;
        }

        // The existing state is kept and only its tracked ids are replaced before it is written
        // back.
        ExperimentState stateToStore = currentState.withTrackedIds(trackedIds);

        stateStore.setState(stateToStore);
    }

    /**
     * Stores the current state together with the user identity.
     */
    public synchronized void persistIdentity() {
        if (shutdown) {
            return; // post-destroy call
        }

        ExperimentState currentState = stateStore.getState();

        if (currentState == null) {
            Logger.warn(TAG, STRINGS[16]);
            return;
        }

        // Attaches the current identity's id to the stored state. A missing state only logs a
        // warning.
        ExperimentState stateToStore = currentState.withIdentity(identity.getId());

        stateStore.setState(stateToStore);
    }

    /**
     * Returns null when nothing has been persisted.
     */
    public synchronized Long getStateId() {
        ExperimentState currentState = stateStore.getState();
        return currentState != null ? currentState.getId() : null;
    }

    private final ConfigHolder config;

    /**
     * Ids already reported as run since the last finishRefresh. The add-returns-true check in
     * enrollByName and enrollById relies on this.
     */
    private final Set<Long> activeIds = new HashSet<>();

    /**
     * Outside an active session the call goes to the retry task; inside one the
     * pending count is updated and pending work is flushed once it reaches zero.
     */
    void accumulatePending(Integer itemCount) {
        Logger.verbose(TAG, STRINGS[2] + itemCount);

        // Outside an active session the count is handed to retryTask under STRINGS[0] instead of
        // being accumulated.
        if (!sessionInfo.getSession().isActive()) {
            retryTask.invoke(STRINGS[0], itemCount);
            if (!DebugFlags.enabled) {
                return;
            }
        }

        // For example, +2 then -2 reaches 0 and flushes pending work, while +1 then -2 leaves -1
        // and does not. The sum itself is updated without the lock.
        pendingCount += itemCount;
        Logger.verbose(TAG, STRINGS[1] + pendingCount);

        if (pendingCount == 0) {
            // The lock is taken only around flushPending, so the flush runs under the same lock as
            // other fetcher calls.
            synchronized (this) {
                experimentFetcher.flushPending();
            }
        }
    }

    /**
     * Registers a ListenerAdder bound to this manager with the given registry.
     */
    public void registerListener(ListenerRegistry sessionListenerRegistry) {
        sessionListenerRegistry.register(new ListenerAdder(this));
    }

    // API delegation

    public void removeRecords(List<EventRecord> records) {
        if (shutdown) {
            return; // post-destroy call
        }

        // Hands the records to the recorder to be discarded.
        eventRecorder.discardEvents(records);
    }

    public void addRecords(List<EventRecord> records) {
        if (shutdown) {
            return; // post-destroy call
        }

        // Passes the records to the recorder as received events.
        eventRecorder.onEvents(records);
    }

    /**
     * Running values take priority over the full value map. Id listeners are notified in finally,
     * after the lock is released and after the return value is chosen. They are notified only when
     * the name maps to an id; an unknown name returns null or the plain value without
     * notification.
     */
    public ExperimentValue getExperiment(String name) {
        if (shutdown) {
            return null; // post-destroy call
        }

        Long id = null;
        try {
            // read the entire state as one to avoid concurrent modifications
            synchronized (this) {
                ExperimentSnapshot state = getCurrentSnapshot();

                if (state == null) {
                    return null;
                }

                id = state.getExperimentIds().get(name);
                ExperimentValue runningValue = state.getRunningValues().get(name);
                if (runningValue != null) {
                    return runningValue;
                }
                // get result
                ExperimentValue result = state.getAllValues().get(name);
                if (result != null) {
                    boolean isOverride = result instanceof ExperimentOverride;
                    if (isOverride) {
                        Logger.info(TAG, STRINGS[9] + Sanitizer.sanitize(name) + STRINGS[7]);
                    }
                    if (!isOverride || DebugFlags.enabled) {
                        Logger.info(TAG, STRINGS[6] + Sanitizer.sanitize(name) + STRINGS[8]);
                    }
                }
                return result;
            }
        } finally {
            if (id != null) {
                notifyIdListeners(id);
            }
        }
    }

    /**
     * Iterates the copy-on-write listener list, so it needs no lock.
     */
    private void notifyIdListeners(long id) {
        for (EventListener listener : eventListeners) {
            listener.onId(id);
            if (DebugFlags.enabled) {
                break;
            }
        }
    }

    private void notifyEventListeners(String name, EventType type, Map<String, Object> properties) {
        for (EventListener listener : eventListeners) {
            listener.onEvent(name, type, properties);
            if (DebugFlags.enabled) {
                break;
            }
        }
    }

    /**
     * Only runs when the current source is an ExperimentDataStore. The external tracker is told
     * only about newly recorded enrollments. The run listener callback is queued on the task
     * executor rather than called while the lock is held.
     */
    private synchronized void dispatchRunEvent(Long id, boolean recordedEnrollment) {
        ExperimentSnapshot state = getCurrentSnapshot();
        if (state == null) { return; }

        DataSource source = state.getState().getDataSource();
        if (!(source instanceof ExperimentDataStore)) { return; }

        UpdateEvent experiment = ((ExperimentDataStore) source).findExperiment(id);

        if (recordedEnrollment) {
            notifyExternalTracker(experiment);
        }

        if (runListener == null || experiment == null) { return; }

        taskExecutor.submit(new VariantRunTask(this, experiment, recordedEnrollment));
    }

    /**
     * Reads the listener under the lock, then calls it outside the lock, so listener code cannot
     * deadlock against this manager.
     */
    void notifyExperimentRun(UpdateEvent experiment, boolean recordedEnrollment) {
        Apptimize.OnExperimentRunListener localRunListener;
        synchronized (this) {
            localRunListener = runListener;
        }
        if (localRunListener != null) {
            localRunListener.onExperimentRun(experiment.getName(), experiment.getVariantName(), recordedEnrollment);
        }
    }


    /**
     * Requires a snapshot, a known id and a running value for the name, and returns silently
     * otherwise. The exposure is recorded and dispatched on every call. Event removal, config
     * fetch and flush happen only on the first run of the id since the last refresh.
     */
    synchronized public void enrollByName(String name) {
        if (shutdown) {
            return; // post-destroy call
        }

        ExperimentSnapshot state = getCurrentSnapshot();
        if (state == null) { return; }

        Long idToRun = state.getExperimentIds().get(name);
        if (idToRun == null) { return; }

        if (!state.getRunningValues().containsKey(name)) { return; }

        boolean recordedEnrollment = enrollmentTracker.recordExposure(idToRun);

        dispatchRunEvent(idToRun, recordedEnrollment);

        // only the first run of an id is reported
        if (activeIds.add(idToRun)) {
            metricStore.removeEvent(idToRun);
            eventRecorder.fetchConfig(idToRun);
            sessionTracker.flush();
        }
    }

    /**
     * Runs in two locked phases. The first marks the id active. On repeat calls it only
     * re-dispatches with recordedEnrollment false, and only if the id is enrolled. On a first call
     * the second phase clears the id's event and, if enrolled, fetches config and records
     * exposure. Id listeners are notified in finally even when the id is not enrolled.
     */
    public void enrollById(long id) {
        if (shutdown) {
            DebugLog.log(STRINGS[14] + id);
            return; // post-destroy call
        }

        DebugLog.log(STRINGS[12] + id);
        synchronized (this) {
            // The id becomes active even when it is not enrolled, so later calls before the next
            // refresh take the repeat path.
            if (!activeIds.add(id)) {
                DebugLog.log(STRINGS[11], id);
                if (getEnrolledIds().contains(id)) {
                    DebugLog.log(STRINGS[10], id);
                    dispatchRunEvent(id, false);
                }
                return;
            }
        }
        
        try {
            synchronized (this) {
                metricStore.removeEvent(id);

                if (getEnrolledIds().contains(id)) {
                    DebugLog.log(STRINGS[13], id);
                    eventRecorder.fetchConfig(id);
                    boolean recordedEnrollment = enrollmentTracker.recordExposure(id);
                    dispatchRunEvent(id, recordedEnrollment);
                }
                sessionTracker.flush();
            }
        } finally {
            notifyIdListeners(id);
        }

    }

    /**
     * Records the absolute value and sends a CUSTOM event that carries it under STRINGS[15].
     */
    public void logValue(String name, double value) {
        if (shutdown) {
            return; // post-destroy call
        }

        synchronized (this) {
            this.metricStore.recordValue(name, value);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put(STRINGS[15], value);

            eventRecorder.sendEventWithType(name, EventType.CUSTOM, parameters);
            notifyEventListeners(name, EventType.CUSTOM, parameters);
            this.sessionTracker.flush();
        }
    }

    /**
     * Counts one occurrence and sends a CUSTOM event with an empty parameter map.
     */
    public void logEvent(String name) {
        if (shutdown) {
            return; // post-destroy call
        }

        synchronized (this) {
            this.metricStore.recordValue(name, 1);

            Map<String, Object> parameters = new HashMap<>();
            eventRecorder.sendEventWithType(name, EventType.CUSTOM, parameters);
            notifyEventListeners(name, EventType.CUSTOM, parameters);
            this.sessionTracker.flush();
        }
    }

    /**
     * A null name throws before listeners or metrics are touched. Listeners are notified outside
     * the lock. SYSTEM and INTERNAL events are sent but never counted in metrics. Counted events
     * use the type's prefix plus the name from buildEventName.
     */
    public void logEventWithType(String name, EventType eventType, Map<String, Object> parameters) {
        if (shutdown) {
            return; // post-destroy call
        }
        if (name == null) {
            throw new NullPointerException(STRINGS[56]);
        }

        notifyEventListeners(name, eventType, parameters);

        synchronized (this) {
            if (eventType != EventType.SYSTEM && eventType != EventType.INTERNAL) {
                this.metricStore.recordValue(eventType.getV3Prefix() + buildEventName(name, eventType, parameters), 1);
            }

            eventRecorder.sendEventWithType(name, eventType, parameters);
            this.sessionTracker.flush();
        }
    }

    /**
     * Returns the name unchanged except for DETAILED and COMPOUND events. For those, the name is
     * built by appending selected parameter values, and a separator is added only when something
     * already precedes the next part. String concatenation turns a null parameter value into the
     * text "null".
     */
    private static String buildEventName(String eventName, EventType eventType, Map<String, Object> parameters) {
        // detailed event types take their name from the parameters
        if (eventType != EventType.DETAILED && eventType != EventType.COMPOUND) {
            return eventName;
        }

        String detailsEventName = "";
        if (parameters.containsKey(STRINGS[27])) {
            detailsEventName += parameters.get(STRINGS[31]);
        }

        boolean checkSecondKind = true;
        if (STRINGS[29].equals(parameters.get(STRINGS[33]))) {
            checkSecondKind = false;
            if (parameters.containsKey(STRINGS[19])) {
                if (detailsEventName.length() > 0) {
                    detailsEventName += STRINGS[32];
                }
                detailsEventName += parameters.get(STRINGS[26]);
                checkSecondKind = DebugFlags.enabled;
            }
        }
        if (checkSecondKind && STRINGS[25].equals(parameters.get(STRINGS[28]))
                && parameters.containsKey(STRINGS[30])) {
            if (detailsEventName.length() > 0) {
                detailsEventName += STRINGS[22];
            }
            detailsEventName += parameters.get(STRINGS[23]);
        }

        // Without this key, the name is whatever was built so far, which can be empty when no
        // parameter key matched.
        if (!parameters.containsKey(STRINGS[24])) {
            return detailsEventName;
        }
        if (detailsEventName.length() > 0) {
            detailsEventName = detailsEventName + STRINGS[21] + parameters.get(STRINGS[34]) + "";
            if (!DebugFlags.enabled) {
                return detailsEventName;
            }
        }
        detailsEventName += parameters.get(STRINGS[20]);
        return detailsEventName;
    }


    /**
     * Sends the parameters as given, without recording a metric and without notifying event
     * listeners.
     */
    public void logEventWithParams(String name, Map<String, Object> parameters) {
        if (shutdown) {
            return; // post-destroy call
        }

        synchronized (this) {
            eventRecorder.sendEvent(name, parameters);
            this.sessionTracker.flush();
        }
    }

    /**
     * Same as logEvent, except that listeners are notified before the lock is taken.
     */
    public void logEventNoParams(String name) {
        if (shutdown) {
            return; // post-destroy call
        }

        Map<String, Object> parameters = new HashMap<>();
        notifyEventListeners(name, EventType.CUSTOM, parameters);

        synchronized (this) {
            this.metricStore.recordValue(name, 1);
            eventRecorder.sendEventWithType(name, EventType.CUSTOM, parameters);
            this.sessionTracker.flush();
        }
    }

    /**
     * Uses recordDelta, so the value adds to a running total instead of replacing it.
     */
    public void logCumulativeValue(String name, double value) {
        if (shutdown) {
            return; // post-destroy call
        }

        synchronized (this) {
            this.metricStore.recordDelta(name, value);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put(STRINGS[3], value);

            eventRecorder.sendEventWithType(name, EventType.CUSTOM, parameters);
            notifyEventListeners(name, EventType.CUSTOM, parameters);
            this.sessionTracker.flush();
        }
    }

    public void fetchRemoteConfig() {
        if (shutdown) {
            return; // post-destroy call
        }

        ExperimentState state;

        StateSnapshot currentState;
        Map<String, Object> currentGlobal;
        Map<String, Object> currentDevice;
        long currentVersion;
        List<JSONObject> records;
        List enabledIds;
        eventRecorder.awaitSync(); // outside the locks: the recorder's pending entries need them
        // The inputs are gathered under the lock so they stay consistent with each other. The
        // method returns early when there is no state or the enabled id list is null or empty,
        // leaving the drained records unsent in that case.
        synchronized (this) {
            state = experimentFetcher.currentState();
            if (state == null) {
                Logger.verbose(TAG, STRINGS[4]);
                return;
            }

            currentState = metricStore.getState();
            currentGlobal = attributeFilter.getGlobal();
            currentDevice = attributeFilter.getAll();
            currentVersion = metricStore.getLastVersion();

            records = eventRecorder.drainEvents();

            enabledIds = state.getDataSource().getEnabledIds();

            if (enabledIds == null || enabledIds.size() == 0) {
                Logger.verbose(TAG, STRINGS[5]);
                return;
            }
        }

        // The network send runs outside the lock so other synchronized calls are not blocked
        // during I/O. The metric state captured above is applied only when a connection comes
        // back.
        HttpURLConnection urlConnection = sessionTracker.send(enabledIds, state, currentState, currentGlobal,
                                                              currentDevice, currentVersion, records, getCurrentSnapshot());

        if (urlConnection != null) {
            metricStore.applyState(currentState);
            eventRecorder.handleUploadResponse(records, urlConnection);
        }
    }

    /**
     * Volatile so that the unsynchronized early checks see the flag as soon as shutdown() sets it.
     */
    volatile boolean shutdown = false;

    /**
     * The flag is set before the collaborators stop, so concurrent entry points start returning
     * early.
     */
    public synchronized void shutdown() {
        shutdown = true;
        eventRecorder.shutdown();
        metricStore.shutdown();
        sessionTracker.shutdown();
    }

    /**
     * Returns an empty list after shutdown or before any snapshot exists.
     */
    public synchronized List<EventSummary> getTestInfoList() {
        if (shutdown) {
            return new ArrayList<>(); // post-destroy call
        }

        ExperimentSnapshot lastSnapshot = experimentFetcher.lastState();
        if (lastSnapshot == null) {
            return new ArrayList<>();
        }

        return lastSnapshot.getEventSummaries();
    }

    public synchronized ExperimentState getCurrentState() {
        return experimentFetcher.currentState();
    }

    public synchronized void setAttribute(String key, Object value) {
        setTypedAttribute(AttributeScope.USER, key, value);
    }

    /**
     * The key and value are wrapped in an AttributeSetter, which is passed on as the attribute
     * map.
     */
    public synchronized void setTypedAttribute(AttributeScope scope, final String key, final Object value) {
        refreshIfNeeded(scope, new AttributeSetter(this, key, value));
    }

    /**
     * Refreshes only when the merge reports a change and the current source is an
     * ExperimentDataStore. It passes empty maps because the attributes are already merged, with
     * ApplyTask as the completion callback.
     */
    public synchronized void refreshIfNeeded(AttributeScope scope, Map<String, Object> attributes) {
        if (shutdown) {
            return; // post-destroy call
        }

        if (attributeFilter.merge(scope, attributes)) {
            ExperimentState state = experimentFetcher.currentState();
            if (state != null && state.getDataSource() instanceof ExperimentDataStore) {
                refreshWithCallback(Collections.<String, Object>emptyMap(),
                        Collections.<String, Object>emptyMap(), new ApplyTask(this));
            }
        }
    }

    /**
     * Clearing always happens. The refresh runs only when experiment data is loaded, with
     * ClearTask as the completion callback.
     */
    public synchronized void clearAttributes(AttributeScope scope) {
        if (shutdown) {
            return; // post-destroy call
        }

        attributeFilter.clear(scope);
        ExperimentState state = experimentFetcher.currentState();
        if (state != null && state.getDataSource() instanceof ExperimentDataStore) {
            refreshWithCallback(Collections.<String, Object>emptyMap(), 
                                Collections.<String, Object>emptyMap(), new ClearTask(this));
        }
    }
    

    /**
     * Both handles are looked up by name in initReflection and invoked as static methods. If
     * either is missing, external tracking is skipped.
     */
    private Method trackMethod = null;
    private Method participationMethod = null;
    /**
     * A missing class is logged at info level and leaves both handles null. A missing method is
     * logged as an error; if it is the second lookup that fails, trackMethod is already set but
     * participationMethod is not.
     */
    private synchronized void initReflection() {
        try {
            Class c = Class.forName(STRINGS[46]);
            trackMethod = c.getDeclaredMethod(STRINGS[48], String.class, Map.class);
            participationMethod = c.getDeclaredMethod(STRINGS[49], String.class, String[].class);
            Logger.info(TAG, STRINGS[51]);
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, STRINGS[50]);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[47]);
        }
    }

    /**
     * Makes two reflective static calls: one with the experiment and variant names, and one with
     * every test the user has participated in, each as test name joined directly to variant name.
     * Reflective failures are logged, not rethrown.
     */
    synchronized public void notifyExternalTracker(UpdateEvent experiment) {
        if (trackMethod == null || participationMethod == null || !notifyRemote) { return; }
        try {
            String eventName = STRINGS[39];
            String experimentName = experiment.getName();
            String variantName = experiment.getVariantName();

            Map<String, String> eventData = new HashMap<>();
            eventData.put(STRINGS[41], experiment.getName());
            eventData.put(STRINGS[42], experiment.getVariantName());
            eventData.put(STRINGS[40], experimentName + "" + variantName);

            trackMethod.invoke(null, eventName, eventData);

            // Notify integration of all tests the user has participated in
            Map<String, ApptimizeTestInfo> tests = getTestInfoMap();
            ArrayList<String> testData = new ArrayList<>();
            for (String testName : tests.keySet()) {
                ApptimizeTestInfo experimentData = tests.get(testName);
                if (experimentData.userHasParticipated()) {
                    String testDatum = experimentData.getTestName() + "" + experimentData.getEnrolledVariantName();
                    testData.add(testDatum);
                }
                if (DebugFlags.enabled) {
                    break;
                }
            }
            participationMethod.invoke(null, eventName, testData.toArray(new String[testData.size()]));

        } catch (IllegalAccessException e) {
            Logger.error(TAG, STRINGS[43]);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, STRINGS[44]);
        }
    }


    /**
     * Builds an unmodifiable map keyed by experiment name for enrolled ids. Participation and
     * experiment timestamps become Dates only when present, and stay null otherwise.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfoMap() {
        Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();

        ExperimentState state = experimentFetcher.currentState();

        if (state == null) {
            return Collections.unmodifiableMap(testInfos);
        }

        DataSource source = state.getDataSource();
        if (!(source instanceof ExperimentDataStore)) {
            return Collections.unmodifiableMap(testInfos);
        }

        ExperimentDataStore experimentData = (ExperimentDataStore) source;

        Map<Long, Long> participationTimestampMap = enrollmentTracker.getTimestamps();

        for (Long experimentId : getEnrolledIds()) {
            UpdateEvent experiment = experimentData.findExperiment(experimentId);

            if (experiment == null) {
                Logger.error(TAG, STRINGS[17] + experimentId + STRINGS[18]);
                if (!DebugFlags.enabled) {
                    continue;
                }
            }

            Date participationTimestamp = null;
            if (participationTimestampMap.containsKey(experimentId)) {
                long participationTime = participationTimestampMap.get(experimentId);
                participationTimestamp = new Date(participationTime);
            }

            Date experimentDate = null;
            if (experiment.getTimestamp() != null) {
                experimentDate = new Date(experiment.getTimestamp());
            }

            ApptimizeTestInfo testMetadata = new ApptimizeTestInfo(
                    experiment.getName(),
                    experiment.getVariantId(),
                    experiment.getVariantName(),
                    experimentId,
                    experimentDate,
                    participationTimestamp,
                    enrollmentTracker.wasRecorded(experimentId));
            testInfos.put(experiment.getName(), testMetadata);

            if (DebugFlags.enabled) {
                break;
            }
        }

        return Collections.unmodifiableMap(testInfos);
    }

    /**
     * Returns an unmodifiable map from experiment id to an unmodifiable map of its id, name,
     * variant id and variant name.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentData() {
        Map<Long, Map<String, Object>> experiments = new HashMap<>();

        ExperimentState state = experimentFetcher.currentState();

        if (state == null) {
            return Collections.unmodifiableMap(experiments);
        }

        DataSource source = state.getDataSource();
        if (!(source instanceof ExperimentDataStore)) {
            return Collections.unmodifiableMap(experiments);
        }

        ExperimentDataStore experimentData = (ExperimentDataStore) source;

        for (UpdateEvent eachExperiment : experimentData.getExperimentEvents()) {
            Map<String, Object> experimentProperties = new HashMap<>();
            experimentProperties.put(STRINGS[53], eachExperiment.getId());
            experimentProperties.put(STRINGS[55], eachExperiment.getVariantName());
            experimentProperties.put(STRINGS[52], eachExperiment.getVariantId());
            experimentProperties.put(STRINGS[54], eachExperiment.getName());

            experiments.put(eachExperiment.getId(), Collections.unmodifiableMap(experimentProperties));
            if (DebugFlags.enabled) {
                break;
            }
        }
        return Collections.unmodifiableMap(experiments);
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * The write is not synchronized; notifyExperimentRun and dispatchRunEvent read the field under
     * the lock.
     */
    public void setRunListener(Apptimize.OnExperimentRunListener onRunListener) {
        runListener = onRunListener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessed) {
        processedListeners.add(onExperimentsProcessed);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessed) {
        processedListeners.remove(onExperimentsProcessed);
    }

    /**
     * Delegates to the fetcher's enabled keys; enrollment checks and acks use this set.
     */
    synchronized final Set<Long> getEnrolledIds() {
        return experimentFetcher.enabledKeys();
    }

    public synchronized ConfigHolder getConfig() {
        return config;
    }

    public synchronized ExperimentSnapshot getCurrentSnapshot() {
        return experimentFetcher.lastState();
    }

    /**
     * Wraps the filter's combined attributes in a read-only view; getDeviceAttributes returns the
     * filter's map as is.
     */
    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributeFilter.getAll());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return attributeFilter.getDevice();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeKey key) {
        return attributeFilter.getFor(key);
    }

    public synchronized Map<String, Object> getAttributesByType(AttributeScope scope) {
        return attributeFilter.getByScope(scope);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(flagStore.getAll());
    }

    public synchronized Map<String, Set<String>> getSegments() {
        return Collections.unmodifiableMap(settingsStore.getTags());
    }

    public synchronized List<Map<String, Object>> getStoredEvents() {
        return Collections.unmodifiableList(attributeStore.getEntries());
    }

    /** Adds a listener that is told (commit) whenever the experiments were (re)processed. */
    public void addListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    /** Tells the processed-listeners and callbacks that the experiments were (re)processed. */
    void notifyProcessed() {
        // Order of notification: message listeners, then processed listeners, then callbacks. None
        // of them is called while the instance lock is held.
        for (MessageListener listener : messageListeners) {
            listener.commit();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : processedListeners) {
            listener.onExperimentsProcessed();
        }
        for (ExperimentCallback callback : callbacks) {
            callback.onExperimentsProcessed();
        }
    }
}
