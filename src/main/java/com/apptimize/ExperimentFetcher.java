/*
 * Keeps experiment configuration state: it decides when fetched experiment data is evaluated,
 * turns it into an ExperimentSnapshot of values, enabled experiments and variation keys, and
 * mirrors that snapshot through a reflective bridge. Two StateStore caches exist: the live one
 * handed to the constructor and a base one the constructor builds itself. currentCache points at
 * one of them, and pointing at the base one means a remotely supplied configuration is in effect.
 * Server data enters through applyServerConfig, applyOrQueue and loadConfig, which either save it
 * or hand it to task objects, while applyIfNewer and processUpdate do the evaluation.
 * onRemoteConfig and onConfigReceived switch to the base cache, and rollback or the second pending
 * flush switch back to the live one.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ExperimentFetcher implements Lifecycle {
    /**
     * Simple class name, set in the static block and used as the tag for every log call here.
     */
    static final String TAG;
    /**
     * Texts built once in the static block and read by index, both as log messages and as the
     * names under which bridge methods are registered and invoked, so each index must keep its
     * meaning.
     */
    private static final String[] strings;

    /**
     * Last evaluated snapshot; null until loadConfig, restoreState or storeState sets it, and read
     * by checksum, enabledKeys and lastState.
     */
    private ExperimentSnapshot state;

    /**
     * Data providers handed, as a fresh ListSnapshot on each call, to the wrapper around every
     * task run by runAsyncTask and runSyncTask.
     */
    private final List<DataProvider> listeners;

    /**
     * Receives each data store that becomes active through onConfigReceived or rollback.
     */
    private final ExperimentManager uploader;

    private final StateHolder store;

    /**
     * Updated with the data store's flag data in processUpdate before the targeting parameters are
     * built.
     */
    private final FlagStore flagStore;

    private final String appKey;

    private final String appVersion;

    /**
     * Supplies the options, the scheduler with its timestamp, and the error reporter used for
     * persistence failures.
     */
    private final Environment sdk;

    /**
     * Cache built by the constructor; it is active while a remote config is in effect, and it is
     * chosen at start-up when it already holds a state.
     */
    private final StateStore baseCache;

    /**
     * Cache passed in by the caller; while the base cache is active, applyServerConfig writes
     * incoming server state here, and rollback makes it active again.
     */
    private final StateStore liveCache;

    private TagSession settings;

    /**
     * Reflective bridge built in the constructor; it stays null if one of the method lookups
     * fails.
     */
    private StoreEventSender bridge;

    /**
     * Holds the constructor's fetcher argument and is read only in loadConfig, for the stored data
     * handed to SnapshotLoader.
     */
    private Context2 clock;
    /**
     * Active cache, only ever liveCache or baseCache; the identity check in hasPendingChanges
     * relies on that.
     */
    StateStore currentCache;

    /**
     * Counts flushPending calls made while the base cache is active; onConfigReceived resets it to
     * zero each time it switches to the base cache.
     */
    private int pendingCount = 0;

    /**
     * Copy-on-write list, so addObserver does not disturb a reader already iterating over it.
     */
    List<ConfigObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * Both liveCache and currentCache start as the given cache; the clock parameter goes into
     * baseCache, while the fetcher parameter is stored in the clock field.
     */
    public ExperimentFetcher(StateStore cache, Context2 fetcher, Context2 clock, List<DataProvider> listeners, ExperimentManager uploader, StateHolder store, FlagStore flagStore, String appKey, String appVersion, Environment sdk, TagSession settings) {
        liveCache = cache;
        currentCache = cache;
        this.clock = fetcher;
        this.listeners = listeners;
        this.uploader = uploader;
        this.store = store;
        this.flagStore = flagStore;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.sdk = sdk;
        this.settings = settings;
        Logger.debug(TAG, strings[15]);
        baseCache = new StateStore(clock, sdk, true);
        // A state already held by the base cache makes it the active cache from the start, and it
        // is refreshed at once.
        if (baseCache.load() != null) {
            currentCache = baseCache;
            baseCache.refresh();
        }
        try {
            // Registers restoreState, scheduleFlush and onRemoteConfig under names from strings,
            // so the bridge can call these private methods by reflection; renaming any of them or
            // changing a parameter list makes getDeclaredMethod throw and leaves bridge unset.
            bridge = new InvocationHandlerImpl(this).withMethod(strings[14], ExperimentFetcher.class.getDeclaredMethod("restoreState", new Class[]{Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class})).withMethod(strings[13], ExperimentFetcher.class.getDeclaredMethod("scheduleFlush", new Class[0])).withMethod(strings[17], ExperimentFetcher.class.getDeclaredMethod("onRemoteConfig", new Class[]{Map.class})).build(sdk.getOptions());
        } catch (NoSuchMethodException e) {
            // The failure is only logged; construction continues without a bridge.
            Logger.info(TAG, strings[16], e);
        }
    }

    @Override
    public synchronized long checksum() {
        Adler32 checksum;
        checksum = new Adler32();
        Set experimentIds = new HashSet();
        Set variationKeys = new HashSet();
        if (state != null) {
            experimentIds = state.getEnabledExperiments();
            variationKeys = state.getEnabledVariations();
        }
        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(experimentIds));
        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(variationKeys));
        return checksum.getValue();
    }

    @Override
    public void report() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onStop() {
    }

    /**
     * With the live cache active, the data goes through applyOrQueue as non-urgent; while the base
     * cache is active, it is not evaluated and is only saved into liveCache with the scheduler's
     * timestamp, so a later rollback finds the newest server state there.
     */
    public synchronized void applyServerConfig(ExperimentDataStore dataSource, String sessionTimeId, String audienceChecksum, StateSnapshot fetchResult, Set<Long> observedExperiments, RequestParams requestParams) {
        if (!hasPendingChanges()) {
            applyOrQueue(dataSource, sessionTimeId, audienceChecksum, false, fetchResult, observedExperiments, requestParams);
            if (!DebugFlags.enabled) {
                return;
            }
        }
        ExperimentState experimentState = new ExperimentState(appVersion, sessionTimeId, audienceChecksum, sdk.getScheduler().getTimestamp(), dataSource, observedExperiments);
        liveCache.save(experimentState);
    }

    /**
     * Restores from whichever cache is active. A cached ExperimentDataStore is re-applied through
     * a CachedApplyTask; any other cached data source instead rebuilds the snapshot from the
     * stored data and runs the callback through CallbackRunner.
     */
    public synchronized void loadConfig(StateSnapshot fetchResult, Set<Long> observedExperiments, RequestParams requestParams, Runnable runnable) {
        boolean debugEnabled = DebugFlags.enabled;
        ExperimentState experimentState = currentCache.load();
        if (experimentState != null) {
            DataSource dataSource = experimentState.getDataSource();
            if (dataSource instanceof ExperimentDataStore) {
                runSyncTask(dataSource, new CachedApplyTask(this, dataSource, fetchResult, experimentState, observedExperiments, requestParams, runnable));
                if (!debugEnabled) {
                    return;
                }
            }
            state = SnapshotLoader.load(clock.getStoredData(), sdk);
            runSyncTask(dataSource, new CallbackRunner(this, runnable));
            if (!debugEnabled) {
                return;
            }
        }
        // Nothing cached: log and run the callback directly on the calling thread.
        Logger.verbose(TAG, strings[1]);
        runnable.run();
    }

    /**
     * Evaluates only when nothing is cached or the cached version is not above the incoming one,
     * so equal versions pass: cached 5 with incoming 5 runs processUpdate, while cached 5 with
     * incoming 4 is dropped. The data source is cast to ExperimentDataStore without a check, so
     * callers must pass one.
     */
    synchronized void applyIfNewer(DataSource dataSource, StateSnapshot fetchResult, ExperimentState experimentState, Set<Long> observedExperiments, RequestParams requestParams) {
        ExperimentState currentState = currentState();
        if (currentState == null || currentState.getDataSource().getVersion() <= dataSource.getVersion()) {
            processUpdate((ExperimentDataStore) dataSource, fetchResult, experimentState, observedExperiments, requestParams);
        }
    }

    /**
     * Wraps a task in a DataProviderTask with the listener snapshot; runAsyncTask uses this
     * wrapper.
     */
    static Runnable wrapTask(DataSource dataSource, ListSnapshot<DataProvider> listeners, Runnable task) {
        return new DataProviderTask(listeners, task, dataSource);
    }

    /**
     * Wraps a task in an AsyncDataProviderTask; runSyncTask uses this wrapper.
     */
    private static Runnable wrapTaskAsync(DataSource dataSource, ListSnapshot<DataProvider> listeners, Runnable task) {
        return new AsyncDataProviderTask(listeners, task, dataSource);
    }

    /**
     * Builds the wrapper and calls its run on the current thread.
     */
    private void runAsyncTask(DataSource dataSource, Runnable task) {
        wrapTask(dataSource, ListSnapshot.of(listeners), task).run();
    }

    private void runSyncTask(DataSource dataSource, Runnable task) {
        wrapTaskAsync(dataSource, ListSnapshot.of(listeners), task).run();
    }

    /**
     * Acts only when the options are enabled and the base cache is active. With the counter at 0,
     * the call raises it to 1 and refreshes the active cache; at 1, it raises it to 2 and rolls
     * back to the live cache, after which hasPendingChanges is false until onConfigReceived
     * switches again and resets the counter.
     */
    void flushPending() {
        if (sdk.getOptions().isEnabled()) {
            if (hasPendingChanges()) {
                int i = pendingCount + 1;
                pendingCount = i;
                if (i == 2) {
                    rollback();
                    if (!DebugFlags.enabled) {
                        return;
                    }
                }
                if (pendingCount == 1) {
                    currentCache.refresh();
                }
            }
        }
    }

    /**
     * Under the lock, it resets the flush counter, makes the base cache active, then refreshes and
     * persists it; outside the lock, it hands the data to the uploader with a blank session id, a
     * null audience checksum and urgent set.
     */
    public void onConfigReceived(ExperimentDataStore newExperimentData) {
        synchronized (this) {
            pendingCount = 0;
            Logger.debug(TAG, strings[6]);
            currentCache = baseCache;
            currentCache.refresh();
            currentCache.persist();
        }
        uploader.updateExperiment(newExperimentData, "", null, true);
        try {
            // Announces the new configuration through the bridge in plain map form; a JSON
            // conversion failure is logged and reported, but the cache switch above stays in
            // place.
            bridge.invoke(strings[5], checksum(), new Object[]{JsonListConverter.fromJson(newExperimentData.toJson())});
        } catch (JSONException e) {
            Logger.error(TAG, strings[4], e);
            sdk.getErrorReporter().logError(EventType.PERSISTENCE, e);
        }
    }

    /**
     * Refreshes the cache being left, makes the live cache active and reads its state while
     * holding the lock; the uploader and bridge calls then run after the lock is released.
     */
    public void rollback() {
        DataSource dataSource = null;
        ExperimentState current;
        synchronized (this) {
            currentCache.refresh();
            currentCache = liveCache;
            current = currentCache.load();
            if (current != null) {
                dataSource = current.getDataSource();
            }
        }
        // Only a cached ExperimentDataStore goes to the uploader, with its own session id and
        // audience checksum; the bridge call below is made even when the live cache holds nothing.
        if (dataSource instanceof ExperimentDataStore) {
            uploader.updateExperiment((ExperimentDataStore) dataSource, current.getSessionTimeId(), current.getAudienceChecksum(), true);
        }
        bridge.invoke(strings[2], checksum(), new Object[]{null});
    }

    /**
     * Reached through the bridge. A null map rolls back to the live cache; otherwise the map is
     * parsed into an ExperimentDataStore and made active through onConfigReceived only if parsing
     * succeeds, so a parse failure leaves the current cache unchanged.
     */
    public void onRemoteConfig(Map<Object, Object> jsonConfig) {
        if (jsonConfig == null) {
            rollback();
            if (!DebugFlags.enabled) {
                return;
            }
        }
        ExperimentDataStore dataStore = null;
        try {
            dataStore = ExperimentDataStore.fromJson(JsonListConverter.toJson(jsonConfig), sdk);
        } catch (JSONException e) {
            Logger.error(TAG, strings[3], e);
            sdk.getErrorReporter().logError(EventType.PERSISTENCE, e);
        }
        if (dataStore != null) {
            onConfigReceived(dataStore);
        }
    }

    /**
     * Stamps the incoming data with the app version, session id, audience checksum and current
     * time. When urgent is set or isNewer reports a change, a SequencedUpdateTask carrying the
     * data's version runs; otherwise the new state just replaces the cached one without
     * re-evaluation, e.g. same version, session id and app version with urgent false.
     */
    synchronized void applyOrQueue(ExperimentDataStore newExperimentData, String sessionTimeId, String audienceChecksum, boolean urgent, StateSnapshot fetchResult, Set<Long> observedExperiments, RequestParams requestParams) {
        ExperimentState current = currentCache.load();
        ExperimentState experimentState = new ExperimentState(appVersion, sessionTimeId, audienceChecksum, sdk.getScheduler().getTimestamp(), newExperimentData, observedExperiments);
        if (urgent || isNewer(current, experimentState)) {
            runAsyncTask(newExperimentData, new SequencedUpdateTask(this, newExperimentData.getVersion(), experimentState, newExperimentData, fetchResult, observedExperiments, requestParams));
            return;
        }
        currentCache.save(experimentState);
    }

    /**
     * Turns each ExperimentValue into a plain map through its JSON form and keeps the keys, so the
     * bridge carries only maps; deserializeCache reverses this.
     */
    private static Map<String, Map<Object, Object>> serializeCache(Map<String, ExperimentValue> cache) throws JSONException {
        boolean debugEnabled = DebugFlags.enabled;
        HashMap result = new HashMap();
        Iterator iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            result.put(entry.getKey(), JsonListConverter.fromJson(((ExperimentValue) entry.getValue()).toJson()));
            if (debugEnabled) {
                return result;
            }
        }
        return result;
    }

    /**
     * Rebuilds ExperimentValue objects from plain maps through Sanitizer.parse.
     */
    private Map<String, ExperimentValue> deserializeCache(Map<String, Map<Object, Object>> cache) throws JSONException {
        boolean debugEnabled = DebugFlags.enabled;
        HashMap result = new HashMap();
        Iterator iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            try {
                result.put(entry.getKey(), Sanitizer.parse(JsonListConverter.toJson((Map) entry.getValue()), sdk));
            } catch (ClassCastException e) {
                // Rethrown as JSONException, so the single JSON handler in restoreState also
                // covers a malformed entry.
                throw new JSONException(e.getMessage());
            }
            if (debugEnabled) {
                return result;
            }
        }
        return result;
    }

    /**
     * Reached through the bridge, it rebuilds the snapshot from the plain forms that storeState
     * sends, in the same argument order. If either caught exception occurs, it is logged and
     * reported and the previous snapshot is kept, because state is assigned only after every part
     * parses.
     */
    private synchronized void restoreState(Map<Object, Object> experimentState, Map<String, Map<Object, Object>> cachedExperimentValues, Map<String, Map<Object, Object>> cachedSimpleValues, Map<String, Long> cachedPendingIntervals, Set<Long> cachedEnabledExperiments, Set<String> cachedEnabledVariations, List<Object> cachedQueuedExperiments) {
        try {
            this.state = new ExperimentSnapshot(ExperimentState.fromJson(JsonListConverter.toJson(experimentState), sdk), deserializeCache(cachedExperimentValues), deserializeCache(cachedSimpleValues), cachedPendingIntervals, cachedEnabledExperiments, cachedEnabledVariations, ExperimentInfo.fromJsonArray(JsonListConverter.toJson(cachedQueuedExperiments)));
        } catch (JSONException e) {
            Logger.error(TAG, strings[8], e);
            sdk.getErrorReporter().logError(EventType.PERSISTENCE, e);
        } catch (ApptimizeException e) {
            Logger.error(TAG, strings[7], e);
            sdk.getErrorReporter().logError(EventType.PERSISTENCE, e);
        }
    }

    /**
     * Sets the snapshot first, so the checksum taken while building the bridge call already
     * reflects the new enabled sets. The bridge arguments mirror restoreState's parameters in
     * order, so the two methods must change together.
     */
    private synchronized void storeState(ExperimentState experimentState, Map<String, ExperimentValue> experimentValues, Map<String, ExperimentValue> simpleValues, Map<String, Long> pendingIntervals, Set<Long> enabledExperiments, Set<String> enabledVariations, List<ExperimentInfo> queuedExperiments) {
        this.state = new ExperimentSnapshot(experimentState, experimentValues, simpleValues, pendingIntervals, enabledExperiments, enabledVariations, queuedExperiments);
        try {
            this.bridge.invoke(strings[12], checksum(), new Object[]{JsonListConverter.fromJson(experimentState.toJson()), serializeCache(experimentValues), serializeCache(simpleValues), pendingIntervals, enabledExperiments, enabledVariations, JsonListConverter.fromJson(ExperimentInfo.toJsonArray(queuedExperiments))});
        } catch (JSONException e) {
            // The in-memory snapshot has already been replaced when this failure is logged and
            // reported.
            Logger.error(TAG, strings[11], e);
            sdk.getErrorReporter().logError(EventType.PERSISTENCE, e);
        }
    }

    /**
     * Evaluates a data store into a new snapshot. The simple pipeline runs only when no experiment
     * ids are enabled, while key collection and the full pipeline always run. Afterwards the
     * defaults go to the StateHolder, the snapshot is stored and published, and observers receive
     * a delta of processed and leftover events.
     */
    synchronized void processUpdate(ExperimentDataStore experimentDataStore, StateSnapshot fetchResult, ExperimentState experimentState, Set<Long> enabledIds, RequestParams requestParams) {
        boolean debugEnabled = DebugFlags.enabled;
        // Starts from the fetch result's entries; fetched events the pipeline does not process are
        // appended further down.
        List<TrackedEvent> remaining = new ArrayList<>(fetchResult.getEntries());
        Map<Long, TrackedEvent> fetched = fetchResult.getById();
        // The flag store must be updated before params is built, since withFlags reads its flags
        // from there.
        this.flagStore.update(experimentDataStore.getFlagData(), requestParams);
        RequestParams params = requestParams.withFlags(this.flagStore.getFlags()).withSettings(this.settings.getSettings()).withVersion(experimentDataStore.getVersion());
        HashMap<String, ExperimentValue> experimentValues = new HashMap<>();
        HashMap<String, ExperimentValue> simpleValues = new HashMap<>();
        HashMap<String, Long> pendingIntervals = new HashMap<>();
        Map<Long, TrackedEvent> results = new HashMap<>();
        HashSet<Long> enabledExperiments = new HashSet<>();
        List<ExperimentInfo> experimentInfos = new ArrayList<>();
        ConfigBuilder defaults = ConfigBuilder.defaults();
        // True when the data store's top-level conditions do not all hold; a null condition list
        // counts as holding.
        boolean conditionsFailed = !allMatch(experimentDataStore.getConditions(), params);
        if (enabledIds.isEmpty()) {
            buildSimplePipeline(experimentDataStore, simpleValues, pendingIntervals, experimentInfos, params, this.sdk);
        }
        Set<String> collectKeys = collectKeys(experimentDataStore, enabledIds, params);
        // Fills results, passed in as the deleted map, along with the value, enabled-id, interval,
        // info and default collections.
        buildPipeline(experimentDataStore, fetched, results, experimentValues, enabledExperiments, pendingIntervals, experimentInfos, defaults, enabledIds, params, this.appKey, this.sdk);
        for (ViewEvent viewEvent : experimentDataStore.getViewEvents()) {
            // A view event is kept if any of its any-conditions hold, or if all of its
            // all-conditions hold and the top-level conditions held too. With both lists null,
            // anyMatch gives false and allMatch gives true, so the event is kept unless
            // conditionsFailed is set.
            if (anyMatch(viewEvent.getAnyConditions(), params) || (allMatch(viewEvent.getAllConditions(), params) && !conditionsFailed)) {
                experimentInfos.add(viewEvent.getExperimentInfo());
            }
            if (debugEnabled) {
                break;
            }
        }
        // Fetched events missing from results become leftovers: fetched ids 1, 2 and 3 with only 1
        // in results appends events 2 and 3 after the original entries.
        Iterator iterator = fetched.entrySet().iterator();
        while (iterator.hasNext()) {
            Long key = (Long) ((Entry) iterator.next()).getKey();
            if (!results.containsKey(key)) {
                remaining.add(fetched.get(key));
            }
            if (debugEnabled) {
                break;
            }
        }
        // The StateHolder gets the new defaults before storeState and notifyObservers run.
        this.store.update(defaults.build());
        // The collected keys are stored as the enabled variations, which checksum then includes.
        storeState(experimentState, experimentValues, simpleValues, pendingIntervals, enabledExperiments, collectKeys, experimentInfos);
        notifyObservers(new StateSnapshot(results, remaining, -1));
        Logger.info(TAG, strings[10] + collectKeys);
        Logger.verbose(TAG, strings[9]);
    }

    /**
     * True as soon as one condition evaluates to TRUE; a null list, an empty list or only null
     * results give false.
     */
    private static boolean anyMatch(List<Condition> conditions, RequestParams requestParams) {
        boolean debugEnabled = DebugFlags.enabled;
        if (conditions == null) {
            return false;
        }
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(requestParams);
            if (result != null && result) {
                return true;
            }
            if (debugEnabled) {
                break;
            }
        }
        return false;
    }

    /**
     * False as soon as one condition evaluates to FALSE or null; a null or empty list gives true.
     */
    private static boolean allMatch(List<Condition> conditions, RequestParams requestParams) {
        boolean debugEnabled = DebugFlags.enabled;
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(requestParams);
            if (result == null || !result) {
                return false;
            }
            if (debugEnabled) {
                break;
            }
        }
        return true;
    }

    /**
     * Walks the data store with the enabled-id filter and the targeting filter attached and
     * returns the keys the collector gathered.
     */
    private static Set<String> collectKeys(ExperimentDataStore dataSource, Set<Long> enabledIds, RequestParams requestParams) {
        KeyCollector keyCollector = new KeyCollector();
        IdStateStack idSetFilter = new IdStateStack(enabledIds);
        keyCollector.idSetFilter = idSetFilter;
        TargetingStack conditionFilter = new TargetingStack(requestParams);
        keyCollector.conditionFilter = conditionFilter;
        KeyCollectingVisitor visitor = new KeyCollectingVisitor(keyCollector);
        visitor.addFilter(idSetFilter);
        visitor.addFilter(conditionFilter);
        dataSource.accept(visitor);
        return keyCollector.keys;
    }

    /**
     * Builds one traversal: a filtering visitor with five filters attached, forwarding to a chain
     * that pairs the exclusion collector with the result and config collectors. Filters and
     * collectors hold references to one another, and pipelineFilter points back at the visitor
     * itself; every such link is set before dataSource.accept starts the walk.
     */
    private static void buildPipeline(ExperimentDataStore dataSource, Map<Long, TrackedEvent> fetched, Map<Long, TrackedEvent> deleted, Map<String, ExperimentValue> experimentValues, Set<Long> enabledExperiments, Map<String, Long> pendingIntervals, List<ExperimentInfo> experimentInfos, ConfigBuilder configBuilder, Set<Long> enabledIds, RequestParams requestParams, String appKey, Environment sdk) {
        ExperimentResultCollector resultCollector = new ExperimentResultCollector(fetched, deleted, enabledExperiments, experimentValues, pendingIntervals, experimentInfos, sdk);
        ExclusionCollector exclusionCollector = new ExclusionCollector(null);
        GatedEventListener configCollector = new GatedEventListener(configBuilder);
        PairVisitor chain = new PairVisitor(exclusionCollector, new PairVisitor(resultCollector, configCollector));
        TargetingStack conditionFilter = new TargetingStack(requestParams);
        PipelineFilter pipelineFilter = new PipelineFilter();
        CombinedFilter combinedFilter = new CombinedFilter();
        IdStateStack idSetFilter = new IdStateStack(enabledIds);
        VariantFilter variantFilter = new VariantFilter();
        FilteringVisitor visitor = new FilteringVisitor(appKey, chain);
        visitor.addFilter(conditionFilter);
        visitor.addFilter(idSetFilter);
        visitor.addFilter(pipelineFilter);
        visitor.addFilter(combinedFilter);
        visitor.addFilter(variantFilter);
        combinedFilter.pipelineFilter = pipelineFilter;
        combinedFilter.conditionFilter = conditionFilter;
        combinedFilter.idSetFilter = idSetFilter;
        pipelineFilter.pipeline = visitor;
        exclusionCollector.conditionFilter = conditionFilter;
        exclusionCollector.idSetFilter = idSetFilter;
        exclusionCollector.combinedFilter = combinedFilter;
        configCollector.enabled = combinedFilter;
        resultCollector.variantFilter = variantFilter;
        resultCollector.combinedFilter = combinedFilter;
        dataSource.accept(visitor);
    }

    /**
     * Lighter walk used by processUpdate only when no experiment ids are enabled: a targeting
     * filter and a value filter feed a collector that fills the values, pending intervals and
     * infos.
     */
    private static void buildSimplePipeline(ExperimentDataStore dataSource, Map<String, ExperimentValue> experimentValues, Map<String, Long> pendingIntervals, List<ExperimentInfo> experimentInfos, RequestParams requestParams, Environment sdk) {
        SimpleValueCollector collector = new SimpleValueCollector(experimentValues, pendingIntervals, experimentInfos, sdk);
        ValueFilter valueFilter = new ValueFilter();
        collector.valueFilter = valueFilter;
        TargetingStack conditionFilter = new TargetingStack(requestParams);
        collector.conditionFilter = conditionFilter;
        dataSource.accept(new SimpleFilteringVisitor(collector).addFilter(conditionFilter).addFilter(valueFilter));
    }

    /**
     * Decides whether incoming state needs evaluation rather than just saving. Nothing cached, a
     * higher version, a cached source that is not an ExperimentDataStore, a different session id
     * or a different app version each make it true. Cached version 7 with session A, against
     * incoming version 7 with session A and the same app version, gives false; incoming version 6
     * with session B gives true.
     */
    private static boolean isNewer(ExperimentState currentState, ExperimentState newState) {
        if (currentState == null) {
            return true;
        }
        if (newState.getDataSource().getVersion() > currentState.getDataSource().getVersion()) {
            return true;
        }
        if (!(currentState.getDataSource() instanceof ExperimentDataStore)) {
            return true;
        }
        if (!newState.getSessionTimeId().equals(currentState.getSessionTimeId())) {
            return true;
        }
        if (!newState.getAppVersion().equals(currentState.getAppVersion())) {
            return true;
        }
        return false;
    }

    public synchronized void addObserver(ConfigObserver observer) {
        observers.add(observer);
    }

    /**
     * Queues the observer task on the default pool instead of calling observers here, then signals
     * the bridge with the current checksum.
     */
    private synchronized void notifyObservers(StateSnapshot delta) {
        sdk.getScheduler().execute(ThreadPools.DEFAULT, new ObserverNotifyTask(this, delta));
        this.bridge.invoke(strings[0], checksum(), new Object[0]);
    }

    /**
     * Reached through the bridge; queues a FlushPendingTask on the default pool instead of
     * flushing inline.
     */
    private synchronized void scheduleFlush() {
        sdk.getScheduler().execute(ThreadPools.DEFAULT, new FlushPendingTask(this));
    }

    /**
     * True exactly when the base cache is active.
     */
    final synchronized boolean hasPendingChanges() {
        return currentCache != liveCache;
    }

    /**
     * State of whichever cache is active, so it follows the switches made by onConfigReceived and
     * rollback.
     */
    public synchronized ExperimentState currentState() {
        return currentCache.load();
    }

    /**
     * Empty set before any snapshot exists.
     */
    public synchronized Set<Long> enabledKeys() {
        if (state != null) {
            return state.getEnabledExperiments();
        }
        return Collections.emptySet();
    }

    /**
     * May be null before the first snapshot is built or restored.
     */
    public synchronized ExperimentSnapshot lastState() {
        return state;
    }

    static {
        // Builds the strings table once at class load; the array position is the index every
        // strings lookup relies on.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[18];
        for (int index = 0; index < encoded.length; index++) {
            // Each character is XOR-ed with a repeating five-value key.
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 21;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 75;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interned, so equal texts share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        TAG = ExperimentFetcher.class.getSimpleName();
    }
}
