/*
 * Runs SDK start-up as a Runnable. Under Apptimize.initLock it settles the server URL, the enabled
 * flag and the client id from configurableProperties with fallbacks, builds the stores, recorder,
 * fetcher and trackers, and wires them into one ExperimentManager. The results are published into
 * static fields of Apptimize (connectivity, stateListener, manager, activityViewManager,
 * thirdPartyBridge), and later steps read some of those statics back, so the order of the
 * assignments matters. A socket-backed MessageHandler exists only in test mode. An
 * ApptimizeInitException stops the remaining steps and is only logged.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

final class ApptimizeInitTask implements Runnable {
    /**
     * Captured at construction and only read by run().
     */
    final String inputAppKey;
    final Context context;
    final Properties configurableProperties;
    final ApptimizeOptions options;
    final AppInfo pairingInfo;
    /**
     * Looked up by index in run() for log texts, the default server URL and an internal attribute
     * name, so each index must stay matched to its array entry.
     */
    private static final String[] STRINGS = decode(new String[] { "", "", "", "", "", "", "", "", "", "", "", "" });

    ApptimizeInitTask(String inputAppKey, Context context, Properties configurableProperties, ApptimizeOptions options, AppInfo pairingInfo) {
        this.inputAppKey = inputAppKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.pairingInfo = pairingInfo;
    }

    // Log and attribute strings are kept XOR-encoded and decoded once when the class loads.
    private static String[] decode(String[] encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so running the
        // function twice restores the input. Interning lets equal results share one instance.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 77;
                        break;
                    case 1:
                        key = 31;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 120;
                        break;
                    default:
                        key = 95;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    public void run() {
        try { // Main exception protection
            // Holding initLock keeps two runs of this task from interleaving their writes to the
            // Apptimize statics.
            synchronized (Apptimize.initLock) {
                Logger.info(Apptimize.logTag, STRINGS[11] + inputAppKey + STRINGS[3]);

                // Created first but executed only near the end, after the manager, the message
                // handler and the view manager are in place.
                Task apptimizeDownloadComplete = TaskFactory.newTask();

                String appVersion = EnvironmentUtils.getVersionName(context);

                // Precedence is the built-in default, then DebugFlags.serverUrl, then the value
                // from configurableProperties. The last non-null one wins.
                String serverUrl = STRINGS[4];
                if (DebugFlags.serverUrl != null) {
                    serverUrl = DebugFlags.serverUrl;
                }
                String serverOverride = ApptimizeInstance.getServerUrl(configurableProperties);
                if (serverOverride != null) {
                    serverUrl = serverOverride;
                }

                Settings settings;

                // A null from the properties means unset and falls back to
                // DebugFlags.enabledByDefault. The if below unboxes the result.
                Boolean enabled = ApptimizeInstance.getEnabled(configurableProperties);
                if (enabled == null) {
                    enabled = DebugFlags.enabledByDefault;
                }

                if (enabled) {
                    // The config is loaded lazily on the first enabled start and then reused. A
                    // disabled start builds default Settings and never touches it.
                    if (DebugFlags.config == null) {
                        DebugFlags.loadConfig();
                    }
                    settings = new Settings(DebugFlags.config);
                } else {
                    settings = new Settings();
                }

                // Without an explicit client id, the app key given to this task becomes the client
                // id for every component below.
                String clientId = ApptimizeInstance.getClientId(configurableProperties);
                if (clientId == null) {
                    clientId = inputAppKey;
                }

                Context2 experimentContext = Context2Factory.create(context, StoreNames.EXPERIMENTS, ThreadPools.DEFAULT);
                Context2 historicContext = Context2Factory.create(context, StoreNames.HISTORIC, ThreadPools.DEFAULT);
                // Stored in the static before it is used, because ConfigFetcher, ImageCache and
                // MessageHandler below all read Apptimize.connectivity.
                Apptimize.connectivity = new Connectivity(context, Apptimize.connectivityObserver, Apptimize.environment);

                DeviceInfo deviceInfo = new DeviceInfo(EnvironmentUtils.getDeviceModelName(), EnvironmentUtils.getSdkVersion());
                ConfigFetcher configFetcher = new ConfigFetcher(settings, new SecureRandom(), deviceInfo, clientId, Apptimize.environment, Apptimize.connectivity);

                // Test mode needs developer mode allowed by both DebugFlags and options. It then
                // needs any one of three things: the properties force it, the app is debuggable,
                // or checkAppKey passes. Short-circuiting means checkAppKey, which receives the
                // fetcher and the pairing info, runs only when the first two are false.
                boolean test = !DebugFlags.developerModeDisabled && !options.isDeveloperModeDisabled() && (ApptimizeInstance.isTestModeForced(configurableProperties) ||
                        EnvironmentUtils.isDebuggable(context, Apptimize.environment) ||
                        EnvironmentUtils.checkAppKey(context, clientId, pairingInfo, configFetcher, Apptimize.environment));

                // Foreign activities with multiprocess mode off produce a warning and a
                // diagnostics event. Multiprocess mode on without foreign activities only logs
                // info. The same condition is checked again in test mode to send a notice over the
                // socket.
                if (EnvironmentUtils.hasForeignActivities(context)) {
                    if (options.isMultiprocessModeEnabled()) {
                        Logger.info(Apptimize.logTag, STRINGS[8]);
                    } else {
                        Logger.warn(Apptimize.logTag, STRINGS[10]);
                        Apptimize.environment.getDiagnostics().logEvent(EventType.MULTIPROCESS_NOT_ENABLED);
                    }
                } else if (options.isMultiprocessModeEnabled()) {
                    Logger.info(Apptimize.logTag, STRINGS[5]);
                }

                MetricStore metricStore = new MetricStore(experimentContext, Apptimize.environment);
                AttributeFilter attributeFilter = new AttributeFilter(experimentContext, Apptimize.environment);
                ExperimentStore experimentStore = new ExperimentStore(experimentContext, Apptimize.environment);

                EventBatch batch = EventBatch.create(experimentContext, Apptimize.environment, ThreadPools.BATCH);
                SerialExecutor eventStoreScheduler = new SerialExecutor(ThreadPools.SERIAL);
                EventRecorder eventRecorder = new EventRecorder(experimentContext, attributeFilter, experimentStore, Apptimize.eventListener, Apptimize.environment, batch, eventStoreScheduler);
                // startSync here is paired with finishSync at the end of run(), so everything
                // wired in between falls inside that span.
                eventRecorder.startSync();

                EnrollmentTracker exposureTracker = new EnrollmentTracker(experimentContext, Apptimize.environment);
                StateStore stateStore = new StateStore(experimentContext, Apptimize.environment, false);
                FlagStore flagStore = new FlagStore(experimentContext, Apptimize.environment);

                UiThreadRunner uiThreadRunner = new UiThreadRunner();
                ImageCache imageCache = new ImageCache(context, uiThreadRunner, ThreadPools.DEFAULT, Apptimize.connectivity, Apptimize.environment);
                TagRegistry tagRegistry = new TagRegistry(experimentContext, Apptimize.environment, configFetcher, uiThreadRunner, ThreadPools.DEFAULT);

                // The image cache serves as the manager's data provider, except in synchronous
                // mode, where a DirectExecutor takes its place.
                DataProvider imageCacheScheduler = imageCache;

                if (Apptimize.isSynchronous()) {
                    imageCacheScheduler = new DirectExecutor();
                }

                StateHolder userState = new StateHolder(Apptimize.environment, ApptimizeInstance.getSimpleValue(configurableProperties));
                SessionTracker sessionTracker = new SessionTracker(clientId, appVersion, configFetcher, userState, configurableProperties, Apptimize.environment);
                ExperimentManager em = new ExperimentManager(
                        stateStore,
                        eventRecorder,
                        experimentStore,
                        metricStore,
                        attributeFilter,
                        flagStore,
                        tagRegistry,
                        exposureTracker,
                        Apptimize.runListener,
                        Apptimize.processedListeners,
                        DeviceProperties.collect(context, Apptimize.environment),
                        appVersion,
                        clientId,
                        Apptimize.pendingAttributes,
                        Apptimize.startupEvents,
                        experimentContext,
                        historicContext,
                        imageCacheScheduler,
                        sessionTracker,
                        context.getApplicationContext(),
                        Apptimize.environment,
                        userState,
                        options.isExplicitEnablingRequired(),
                        options.isThirdPartyEventExportingEnabled()
                );

                // Cleared only after the ExperimentManager constructor has received the value.
                // Moving this line above the constructor would pass null instead.
                Apptimize.pendingAttributes = null;
                if (Apptimize.lifecycleTracker != null) {
                    Apptimize.lifecycleTracker.addListener(new AppLifecycleListener(em));
                }

                // The manager becomes the diagnostics writer before the guard flushes what it
                // buffered into the environment.
                Apptimize.environment.getDiagnostics().setWriter(em);
                if (Apptimize.guard != null) {
                    Apptimize.guard.flushTo(Apptimize.environment);
                }

                // Built before the MessageHandler because the handler constructor takes
                // Apptimize.stateListener. The test flag is passed in as well.
                Apptimize.stateListener = StateListener.create(
                        configFetcher,
                        em,
                        configurableProperties,
                        Apptimize.participationListeners,
                        Apptimize.eventHub,
                        Apptimize.metadataListeners,
                        userState,
                        Apptimize.environment,
                        test);

                // Stays null outside test mode. Later steps either check it for null or pass it
                // along as is.
                MessageHandler messageHandler = null;
                if (test) {
                    String deviceName = EnvironmentUtils.getDeviceName(options, clientId);
                    Logger.info(Apptimize.logTag, String.format(STRINGS[0], deviceName));
                    Logger.debug(Apptimize.logTag, STRINGS[2] + serverUrl);
                    DebugLog.attach(Apptimize.environment, context);
                    // The adapter receives this task itself.
                    WebSocketFactoryAdapter webSocketFactory = new WebSocketFactoryAdapter(this);
                    SocketConnection socket = new SocketConnection(serverUrl, webSocketFactory, Apptimize.environment);
                    messageHandler = new MessageHandler(clientId, appVersion, deviceName, socket, em, Apptimize.stateListener, Apptimize.environment, Apptimize.connectivity.getNetworkState());
                    if (EnvironmentUtils.hasForeignActivities(context) && !options.isMultiprocessModeEnabled()) {
                        messageHandler.sendNotice(STRINGS[1]);
                    }
                } else {
                    Logger.info(Apptimize.logTag, STRINGS[7]);
                }

                // The manager is published before ThirdPartyEventBridge.create, which reads
                // Apptimize.manager.
                Apptimize.manager = new ApptimizeInstance(em, messageHandler, Apptimize.environment, context, clientId, experimentContext, historicContext, options, configurableProperties);

                // A listener registered before start-up is attached to the manager, and also to
                // the message handler when one exists.
                if (Apptimize.listener != null) {
                    if (messageHandler != null) {
                        messageHandler.setListener(Apptimize.listener);
                    }
                    em.addListener(Apptimize.listener);
                }

                Apptimize.activityViewManager = new ActivityViewManager(
                        context.getClassLoader(),
                        Apptimize.activityTracker,
                        messageHandler,
                        Apptimize.environment,
                        em,
                        uiThreadRunner,
                        imageCache,
                        options.isExplicitEnablingRequired());

                if (messageHandler != null) {
                    messageHandler.maybeFlush();
                }

                apptimizeDownloadComplete.execute();

                // Events queued in the hub before the manager existed are flushed once it is
                // published.
                if (Apptimize.eventHub.hasPending()) {
                    Apptimize.flushPendingEvents();
                }

                Apptimize.thirdPartyBridge = ThirdPartyEventBridge.create(context, Apptimize.manager);

                // The bridge is always created, but it registers with the event hub only when
                // importing is enabled.
                if (options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.thirdPartyBridge.register(Apptimize.eventHub);
                }

                // Ends the recorder sync begun right after the recorder was built.
                eventRecorder.finishSync();
                em.setTypedAttribute(AttributeScope.INTERNAL, STRINGS[6], clientId);
            }
        } catch (ApptimizeInitException e) {
            // Only ApptimizeInitException is caught. Statics assigned before the throw stay set,
            // and those after it keep their earlier values. Other exceptions propagate out of
            // run().
            Log.e(Apptimize.logTag, STRINGS[9], e);
        }
    }

}
