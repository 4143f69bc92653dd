/*
 * Static front of the SDK. Each public call becomes a small Runnable that runs inline when
 * synchronous is set, or one at a time in call order on a SerialExecutor. Tasks act on the
 * ApptimizeInstance in manager once setup has produced one. setup creates the shared Environment,
 * SessionCache and lifecycle trackers under lock, then posts the init task after releasing it.
 * shutdown clears that state under the lock before stopping the old manager's parts.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Public entry point of the SDK: holds the SDK-wide state that the setup task fills in
 * and posts the small tasks behind each public call.
 */
public class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();

    /** Called when a code-block test or a variable runs a variant. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    /** Called when a new set of experiments has been processed. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** Events posted before setup is done; drained into the manager once it exists. */
    static final class EventHub {
        private final List<String> pending = new ArrayList<>();
        private ThirdPartyEventBridge bridge;

        synchronized boolean hasPending() {
            return !pending.isEmpty();
        }

        /**
         * The bridge is read under the hub's lock but called after the lock is released, so a slow
         * track() does not block other posts. With no bridge set, the event waits in pending until
         * drain() takes it. setBridge itself does not send the queued events.
         */
        void post(String name) {
            ThirdPartyEventBridge target;
            synchronized (this) {
                target = bridge;
                if (target == null) {
                    pending.add(name);
                    return;
                }
            }
            target.track(name);
        }

        synchronized void setBridge(ThirdPartyEventBridge bridge) {
            this.bridge = bridge;
        }

        synchronized List<String> drain() {
            // Copying and clearing happen in one locked step, so each queued event is handed out
            // once even when two threads drain at the same time.
            List<String> events = new ArrayList<>(pending);
            pending.clear();
            return events;
        }
    }

    /**
     * Guards manager, options, the shared setup objects, and the forced-variant and cache maps in
     * the methods of this class.
     */
    static final Object lock = new Object();
    static final Object initLock = new Object();
    static String logTag = TAG;
    static int flag;

    static Environment environment;
    static SessionCache guard;
    static ApptimizeOptions options;

    static ApptimizeInstance manager;
    static Connectivity connectivity;
    static Runnable connectivityObserver = new EditorNetworkTask();
    static MessageListener listener;
    static final RecorderRegistry eventListener = new RecorderRegistry();
    static final EventHub eventHub = new EventHub();
    static StateListener stateListener;
    static ActivityLifecycleObserver activityTracker;
    static ActivityLifecycleTracker lifecycleTracker;
    static ActivityViewManager activityViewManager;
    static ThirdPartyEventBridge thirdPartyBridge;

    static Map<String, Object> pendingAttributes = new HashMap<>();
    static Map<String, Object> startupEvents = new HashMap<>();
    static OnExperimentRunListener runListener;
    /**
     * Copy-on-write lists, so listeners may be added or removed while another thread iterates over
     * them.
     */
    static final List<OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    static final List<Object> participationListeners = new CopyOnWriteArrayList<>();
    static final List<Object> metadataListeners = new CopyOnWriteArrayList<>();

    static boolean forceVariants;
    static Map<String, Object> forcedVariants = new HashMap<>();
    /**
     * shutdown replaces these maps with new empty ones rather than clearing them, so any holder of
     * an old map keeps its entries.
     */
    static Map<String, Object> primaryCache = new HashMap<>();
    static Map<String, Object> secondaryCache = new HashMap<>();
    static boolean modeEnabled = true;
    static boolean synchronous;
    /** Runs the calls posted by the public methods one after the other, in the order they were made. */
    static final SerialExecutor calls = new SerialExecutor(ThreadPools.DEFAULT);

    private Apptimize() {
    }

    /** Sets the SDK up for the given app key, using default properties. */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, new Properties());
    }

    /** Sets the SDK up for the given app key with options and configuration properties. */
    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        synchronized (lock) {
            // Once manager is set, later setup calls only log a warning, and the options and
            // properties passed to them are ignored.
            if (manager != null) {
                Logger.warn(logTag, "already set up");
                return;
            }
            // Falls back to the given context when there is no application context, and the
            // Application check below then applies to that context.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (options == null) {
                options = new ApptimizeOptions();
            }
            if (properties == null) {
                properties = new Properties();
            }
            // Options are replaced on every call made before manager exists. The environment,
            // guard and trackers are created only on the first such call and reused after it.
            Apptimize.options = options;
            if (environment == null) {
                environment = new Environment(appContext);
            }
            if (guard == null) {
                guard = new SessionCache(appContext, environment, true, false);
            }
            if (activityTracker == null) {
                ComponentLifecycleTracker hooks = new ComponentLifecycleTracker(appContext.getClassLoader());
                // Lifecycle callbacks are registered only when no hook session is active and the
                // context is an Application. The ComponentLifecycleTracker is stored as
                // activityTracker in either case.
                if (!HookRegistry.isSessionActive() && appContext instanceof Application) {
                    new ActivityLifecycleMonitor((Application) appContext).addActivityListener(new TrackerForwarder(hooks));
                }
                activityTracker = hooks;
                lifecycleTracker = new ActivityLifecycleTracker(activityTracker, environment, guard);
            }
        }
        // The init task is posted through run() after the lock is released, so it keeps its place
        // among other calls. The device record and the task get the caller's context, not
        // appContext.
        run(new ApptimizeInitTask(appKey, context, properties, options, EnvironmentUtils.createDeviceRecord(context)));
    }

    /** Tracks a goal reached by the user. */
    public static void track(String goalName) {
        run(new GoalTrackingTask(goalName));
    }

    /** Tracks a value reached by the user, such as a purchase's price. */
    public static void trackEventValue(String eventName, double value) {
        run(new ValueTrackingTask(eventName, value, false));
    }

    /** Adds a value to a running total of the user. */
    public static void trackMetricValue(String metricName, double value) {
        run(new ValueTrackingTask(metricName, value, true));
    }

    /** Sets a user attribute; one set before setup is kept until setup hands it on. */
    public static void setAttribute(String name, Object value) {
        run(new AttributeTask(name, value, false));
    }

    /** Clears the user attributes. */
    public static void clearAttributes() {
        run(new AttributeTask(null, null, true));
    }

    /** The user attributes; empty before setup. */
    public static Map<String, Object> getAttributes() {
        synchronized (lock) {
            // An empty immutable map is returned when ManagerTask.target gives no manager.
            ApptimizeInstance target = ManagerTask.target("getAttributes");
            return target == null ? Collections.<String, Object>emptyMap() : target.getAttributes(AttributeScope.USER);
        }
    }

    /** The tests the user takes part in, by test name; empty before setup. */
    public static Map<String, ApptimizeTestInfo> getTestInfoMap() {
        synchronized (lock) {
            ApptimizeInstance target = ManagerTask.target("getTestInfoMap");
            return target == null ? Collections.<String, ApptimizeTestInfo>emptyMap() : target.getTestInfoMap();
        }
    }

    /** Sets the listener told when a test runs a variant. */
    public static void setRunListener(OnExperimentRunListener listener) {
        run(new RunListenerTask(listener));
    }

    /** Adds a listener told when a new set of experiments has been processed. */
    public static void addProcessedListener(OnExperimentsProcessedListener listener) {
        run(new ProcessedListenerTask(listener, true));
    }

    /** Removes a listener added by {@link #addProcessedListener}. */
    public static void removeProcessedListener(OnExperimentsProcessedListener listener) {
        run(new ProcessedListenerTask(listener, false));
    }

    /** Makes runTest run the named variant of the test; while any is forced, the tests not forced run their baseline. */
    public static void forceVariant(String testName, String variantName) {
        synchronized (lock) {
            // The variant is recorded only when ManagerTask.isSuppressed allows it. Forcing the
            // same test twice keeps the later variant.
            if (!ManagerTask.isSuppressed("forceVariant")) {
                forcedVariants.put(testName, variantName);
                forceVariants = true;
            }
        }
    }

    /** Drops the forced variants. */
    public static void clearForcedVariants() {
        synchronized (lock) {
            // There is no suppression check here, so forced variants can always be dropped.
            forcedVariants.clear();
            forceVariants = false;
        }
    }

    /** Turns the SDK's mode on or off; turning it off drops the cached values. */
    public static void setModeEnabled(boolean enabled) {
        run(new ModeSwitchRunnable(enabled));
    }

    /** Runs a code-block test and returns what the chosen block threw, if anything. */
    public static RuntimeException runTest(String testName, ApptimizeTest test, ApptimizeOptions options) {
        // Runs on the caller's thread rather than through run(), so the chosen block has finished
        // before this returns. getVariable works the same way.
        return new TestFallbackSupplier(test, testName, options).invoke();
    }

    /** Returns the variable with the value the current variant gives it. */
    public static ApptimizeVar getVariable(ApptimizeVar variable) {
        return new VerboseVarGetter(variable).invoke();
    }

    static boolean isSynchronous() {
        return synchronous;
    }

    static void flushPendingEvents() {
        ApptimizeInstance target;
        synchronized (lock) {
            // manager is read under lock, but events are sent after the lock is released. With no
            // manager, the queue is left untouched for a later flush.
            target = manager;
        }
        if (target == null) {
            return;
        }
        for (String name : eventHub.drain()) {
            target.trackEvent(name);
        }
    }

    /** Called when the server flags this SDK version as disabled. */
    static void onDisabled() {
        Logger.warn(logTag, "disabled by server");
        shutdown();
    }

    /** Shuts the running SDK down once its session is suppressed. */
    static void shutdown() {
        ApptimizeInstance stopped;
        synchronized (lock) {
            // References are cleared under lock first, so any call that reads manager afterwards
            // finds none. A second shutdown finds null and stops nothing.
            stopped = manager;
            manager = null;
            activityViewManager = null;
            stateListener = null;
            primaryCache = new HashMap<>();
            secondaryCache = new HashMap<>();
        }
        if (stopped != null) {
            // The old manager's ExperimentManager and MessageHandler are stopped outside the lock.
            // The handler is stopped only when there is one.
            stopped.getExperimentManager().shutdown();
            MessageHandler messageHandler = stopped.getMessageHandler();
            if (messageHandler != null) {
                messageHandler.stop();
            }
        }
    }

    private static void run(Runnable task) {
        // Synchronous mode runs the task on the caller's thread. Otherwise the task is queued
        // behind the earlier calls.
        if (isSynchronous()) {
            task.run();
        } else {
            calls.execute(task);
        }
    }

    static void applyOptions(ApptimizeOptions runOptions, OptionsOrigin origin) {
        // A null argument keeps the current options. Any other value replaces them outright, and
        // the origin is logged.
        if (runOptions == null) {
            return;
        }
        options = runOptions;
        Logger.verbose(logTag, "options set by " + origin);
    }

}
