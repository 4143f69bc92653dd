/*
 * Each Environment is built for one Context and creates every service in its constructor except
 * the bridge. Many getters are aliases returning the same SdkWorker or EventLog instance, so
 * anything set through one name is seen through all of them. The bridge is created lazily on the
 * first getBridge or getPoller call and then kept, and its kind is fixed by the options present at
 * that moment.
 */
package com.apptimize;

import android.content.Context;

/**
 * SDK-wide services handed to the stores and managers: the SDK worker thread, the diagnostics
 * log, the timer factory, the multiprocess bridge and its store registry, and the user identity.
 */
class Environment {
    static boolean flag;

    private final Context context;
    private final SdkWorker worker;
    private final EventLog diagnostics;
    private final TimerFactory timerFactory;
    private final ServiceProvider serviceProvider;
    private BridgeBase bridge;
    private final UserIdentity identity;
    private final CachePolicy policy;

    Environment(Context context) {
        this.context = context;
        this.worker = new SdkWorker();
        this.diagnostics = new EventLog();
        // The timer factory schedules on the shared ThreadPools.scheduler, not on the SDK worker.
        this.timerFactory = new TimerFactory(ThreadPools.scheduler);
        this.serviceProvider = new ServiceProvider();
        this.identity = new UserIdentity(context);
        this.policy = new CachePolicy(context);
    }

    Context getContext() {
        return context;
    }

    // The SDK worker thread; callers know it under several names.

    SdkWorker getThreadGuard() {
        return worker;
    }

    SdkWorker getExecutor() {
        return worker;
    }

    SdkWorker getWorker() {
        return worker;
    }

    SdkWorker getWorkerHandler() {
        return worker;
    }

    SdkWorker getBackgroundThread() {
        return worker;
    }

    SdkWorker getStorage() {
        return worker;
    }

    SdkWorker getOptions() {
        return worker;
    }

    SdkWorker getSession() {
        return worker;
    }

    SdkWorker getScheduler() {
        return worker;
    }

    SdkWorker getConfig() {
        return worker;
    }

    SdkWorker getState() {
        return worker;
    }

    CachePolicy getPolicy() {
        return policy;
    }

    // Diagnostics: one event log, reached under the callers' names.

    EventLog getDiagnostics() {
        return diagnostics;
    }

    EventLog getEventReporter() {
        return diagnostics;
    }

    EventLog getErrorReporter() {
        return diagnostics;
    }

    EventLog getReporter() {
        return diagnostics;
    }

    EventLog getTracker() {
        return diagnostics;
    }

    EventLog getEventTracker() {
        return diagnostics;
    }

    // Debounced tasks and timers.

    TimerFactory getTimerFactory() {
        return timerFactory;
    }

    // Multiprocess sync: the registry of synced stores and the bridge to the sync service,
    // whose leader lock also decides which process holds the pairing socket.

    ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    /**
     * Returns the same bridge as getBridge, including its lazy creation.
     */
    BridgeBase getPoller() {
        return getBridge();
    }

    /** The sync service's bridge in multiprocess mode, else the single-process one. */
    synchronized BridgeBase getBridge() {
        // The method is synchronized so that concurrent first calls create only one bridge. If
        // Apptimize.options is still null on that first call, the LocalBridge is chosen and kept
        // even if multiprocess mode is enabled later.
        if (bridge == null) {
            ApptimizeOptions options = Apptimize.options;
            if (options != null && options.isMultiprocessModeEnabled()) {
                // The ServiceBridge is given this environment's own service registry and
                // diagnostics log instances.
                bridge = new ServiceBridge(serviceProvider, context, diagnostics);
            } else {
                bridge = new LocalBridge();
            }
        }
        return bridge;
    }

    UserIdentity getIdentity() {
        return identity;
    }
}
