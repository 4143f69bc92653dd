package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the central supervisor that handles component instrumentation.
 *
 */
public class ActivityViewManager {

    final UiThreadRunner dispatcher;
    final ExperimentManager experimentManager;

    private final ResultCache<Activity> activityViews;
    final ResultCache<Object> objectViews;
    ResultCache<PageHolder> pageViews;
    final Instrumentor instrumentor;
    final ViewHierarchyReporter reporter;
    final Map<Object, Boolean> activityVisibility;
    ImageCache imageCache;
    IdGenerator idGenerator = IdGenerator.create();
    final boolean filterEnabled;
    private final ValueSetter valueSetter;
    private ListenerRegistry eventHub;
    private ModuleRegistry componentRegistry;

    public ActivityViewManager(ClassLoader classLoader, ActivityLifecycleObserver observer, MessageHandler messageHandler, Environment env, ExperimentManager manager, UiThreadRunner dispatcher, ImageCache imageCache, boolean filterEnabled) {
        int g = UiThreadRunner.depth;
        activityViews = new ResultCache<>(true);
        objectViews = new ResultCache<>(true);
        pageViews = new ResultCache<>(false);
        activityVisibility = new WeakHashMap<>();

        this.dispatcher = dispatcher;
        this.imageCache = imageCache;
        this.experimentManager = manager;

        eventHub = new ListenerRegistry(dispatcher, env);
        eventHub.addListener(new RegistryListener(this));

        componentRegistry = new ModuleRegistry();
        valueSetter = new ValueSetter(this);

        instrumentor = new Instrumentor(classLoader, componentRegistry, dispatcher, valueSetter, env);
        this.filterEnabled = filterEnabled;
        componentRegistry.setInstrumentor(instrumentor);

        initModules(componentRegistry, imageCache);

        reporter = new ViewHierarchyReporter(this, messageHandler, env.getConfig(), dispatcher);
        if (observer != null)
            observer.addActivityListener(new LifecycleListener(this));
        if (messageHandler != null)
            messageHandler.addListener(new ViewManagerMessageListener(this));
        imageCache.setListener(reporter);
        if (manager.getCurrentSnapshot() != null) {
            scheduleRefresh(false);
        }
        manager.addListener(new ExperimentListener(this));
        if (HookRegistry.isSessionActive()) {
            if (observer != null)
                observer.addFragmentListener(new ComponentObserver(this));
            instrumentor.getEvents().addListener(new HookListener(this));
        }
        if ( g != 0 ) {
            Logger.debugEnabled = !Logger.debugEnabled;
        }
    }

    private void scheduleRefresh(boolean all) {
        dispatcher.runOnLogThread(new ViewRefreshTask(this, all));
    }

    public JSONArray getActivityJson(Activity activity) {
        int g = UiThreadRunner.depth;
        dispatcher.assertActivity(activity);
        dispatcher.assertStarted();
        JSONArray json = new JSONArray();
        if (isActivityEnabled(activity)) {
            json.put(getActivityState(activity).toJson());
            for (ViewState p : pageViews.states()) {
                json.put(p.toJson());
                if ( g != 0 ) break;
            }
        }
        return json;
    }

    final ViewState getActivityState(Activity activity) {
        dispatcher.assertActivity(activity);
        dispatcher.assertStarted();
        ViewState s = activityViews.getState(activity);
        if (s != null)
            return s;
        s = ViewState.create(activity, idGenerator, instrumentor);
        activityViews.putState(activity, s);
        return s;
    }

    ViewState getPageState(Activity activity, PageHolder page, View content) {
        dispatcher.assertStarted();
        ViewState s = pageViews.getState(page);
        if (s != null)
            return s;
        s = ViewState.create(page, activity, content, idGenerator, instrumentor);
        pageViews.putState(page, s);
        return s;
    }

    ViewState getObjectState(Object object, View content, Integer instanceId) {
        dispatcher.assertStarted();
        ViewState s = objectViews.getState(object);
        if (s != null)
            return s;
        s = ViewState.create(object, content, instanceId, idGenerator, instrumentor);
        objectViews.putState(object, s);
        return s;
    }

    final List<EventRecord> getActivityElements(Activity activity) {
        dispatcher.assertActivity(activity);
        dispatcher.assertStarted();
        List<EventRecord> elements = activityViews.getElements(activity);
        if (elements != null)
            return elements;
        EventRecord record = EventRecordFactory.create(strings[4], activity.getClass(), null);
        ComponentList es = new ComponentList(this, record);
        activityViews.putElements(activity, es);
        return es;
    }

    List<EventRecord> getPageElements(Activity activity, PageHolder page) {
        dispatcher.assertStarted();
        List<EventRecord> elements = pageViews.getElements(page);
        if (elements != null)
            return elements;
        EventRecord record = EventRecordFactory.create(strings[0], page.getPage().getClass(), activity.getClass());
        ComponentList es = new ComponentList(this, record);
        pageViews.putElements(page, es);
        return es;
    }

    List<EventRecord> getObjectElements(Object object, Integer instanceId) {
        dispatcher.assertStarted();
        List<EventRecord> elements = objectViews.getElements(object);
        if (elements != null)
            return elements;
        EventRecord record = EventRecordFactory.create(strings[5], object.getClass(), null, instanceId);
        ComponentList es = new ComponentList(this, record);
        objectViews.putElements(object, es);
        return es;
    }

    public List<Object> getPageObjects() {
        int g = UiThreadRunner.depth;
        ArrayList<Object> result = new ArrayList<>();
        for (PageHolder p : pageViews.keys()) {
            result.add(p.getPage());
            if ( g != 0 ) break;
        }

        return result;
    }

    final List<ViewState> getAllStates() {
        ArrayList<ViewState> result = new ArrayList<>();
        result.addAll(activityViews.states());
        result.addAll(pageViews.states());
        result.addAll(objectViews.states());

        return result;
    }

    final void refreshAll() {
        dispatcher.reset();
        scheduleRefresh(true);
    }

    final void scheduleSync() {
        dispatcher.post(new ReleaseRunnable(this));
    }

    private void applyConfig(Activity activity, JSONObject config) {
        dispatcher.assertActivity(activity);
        dispatcher.assertStarted();
        String serverUrl = config.optString(strings[2]);
        reporter.setServerUrl( serverUrl );
        try {
            List<ExperimentInfo> info = ExperimentInfo.fromJsonArray(config.getJSONArray(strings[3]));
            Integer tag = idGenerator.nextId();
            imageCache.load(info, new ConfigLoadCallback(this, tag, info));
        } catch (JSONException e1) {
            Logger.error(TAG, strings[1], e1);
        }
        reporter.report();
    }

    void applyJson(JSONObject data) {
        reporter.update(data);
    }

    void attachListeners(ViewState state, View content) {
        dispatcher.assertStarted();
        ViewTreeObserver eye = content.getViewTreeObserver();
        if (eye != null) {
            eye.addOnGlobalLayoutListener(new LayoutListener(this));
            eye.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (state != null)
            state.assignIds(idGenerator);
        reporter.report();
    }

    final void onActivityVisible(Activity activity) {
        dispatcher.pause(activity);

        dispatcher.addCallback(new ActivityEntryListener(this));
    }

    void detachActivity(Activity activity) {
        List<EventRecord> elements = activityViews.getElements(activity);
        if (elements != null)
            experimentManager.addRecords(elements);
    }

    final void dispatchActivity(Activity activity) {
        dispatcher.resume(activity);
    }

    void rememberActivity(Object component, Activity activity) {
        activityVisibility.put(component, isActivityEnabled(activity));
    }

    void detachObject(Object object) {
        List<EventRecord> elements = objectViews.getElements(object);
        if (elements != null)
            experimentManager.removeRecords(elements);
    }

    final void onObjectShown(Object object, View content, Integer instanceId) {
        dispatcher.post(new ObjectShownTask(this, object, content, instanceId));
    }

    void attachObject(Object object) {
        List<EventRecord> elements = objectViews.getElements(object);
        if (elements != null)
            experimentManager.addRecords(elements);
    }

    private void onPageShown(PageHolder page, View content) {
        dispatcher.addCallback(new PageShownTask(this, page, content));
    }

    private void detachPage(PageHolder page) {
        List<EventRecord> elements = pageViews.getElements(page);
        if (elements != null)
            experimentManager.addRecords(elements);

        dispatcher.addCallback(new PageReleaseTask(this, page));
    }

    boolean isActivityEnabled(Activity activity) {
        return !filterEnabled || EnvironmentUtils.isExplicitlyEnabled(activity);
    }

    /** Re-applies the experiment state to every cached view tree; with all, reports too. */
    final void refresh(boolean all) {
        for (ViewState s : getAllStates()) {
            s.refresh();
        }
        if (all) {
            reporter.report();
        }
    }

    /**
     * The visual changes of the running experiments, the updates of the data's visual-change
     * records that target this user, as the root state of a view tree.
     */
    final IdGenerator getVisualState() {
        ExperimentSnapshot snapshot = experimentManager.getCurrentSnapshot();
        if (snapshot == null || snapshot.getState() == null
                || !(snapshot.getState().getDataSource() instanceof ExperimentDataStore)) {
            return IdGenerator.empty();
        }
        ExperimentDataStore data = (ExperimentDataStore) snapshot.getState().getDataSource();
        RequestParams params = experimentManager.createRequestParams();
        List<StateEntry> changes = new ArrayList<StateEntry>();
        for (ArrayDataSource records : data.getRecords()) {
            JSONArray updates = records.getUpdatesFor(params);
            for (int i = 0; i < updates.length(); i++) {
                try {
                    changes.add(StateEntry.fromJson(updates.getJSONObject(i)));
                } catch (JSONException e) {
                    Logger.error(TAG, "bad visual change", e);
                }
            }
        }
        return new IdGenerator(changes, data.getRevision());
    }

    /** Drops the cached view trees of pages and objects; they are rebuilt when next shown. */
    final void release() {
        for (PageHolder p : new ArrayList<>(pageViews.keys())) {
            pageViews.remove(p);
        }
        for (Object o : new ArrayList<>(objectViews.keys())) {
            objectViews.remove(o);
        }
        reporter.report();
    }

    private static void initModules(ModuleRegistry builder, ImageCache environment) {
        Resources resources = environment.getResources();

        ResourceModule.register(builder, resources);
        DrawableModule.register(builder, resources, environment);
        TextModule.register(builder);
        ButtonModule.register(builder);
        ImageViewModule.register(builder);
        ListModule.register(builder);
        LayoutModule.register(builder);
        FragmentModule.register(builder);
        WebViewModule.register(builder);
        DialogModule.register(builder);
        MenuModule.register(builder);
        ImageCacheModule.register(builder, environment);
    }

    static final String TAG = ActivityViewManager.class.getSimpleName();

    private static final String[] strings = new String[] {
            "\bF[M\u001b?&Q\u001a\u000e:Xv\u0019~E\u000e\u000323\u0001i\t\u001ew\u0019#\u0011X",
            "\u001b\nJ\u001c`y8f\u0007\u0002,\u0000Y1$o\u0019 R",
            "\f#O6\u0019)\u0001\u001c\u001d3\u001a\t2\u0003J6?\u0003^(\u0010\b\u007fxk\u001f,\b",
            "|\u0010Y<\u0018q\u0011\u000b\u0004`.\u0012*\u001a=\u000b0",
            "m \u000bj\u0011b<=\u001e\u0016yL\u0004\u001d\u007f\u0017g<8o\u001d\u0019%\u0010",
            "#\u0019.\u007f\f'\u0000$\u0001\u0003\u000b>,\u001c\u0012;\u0016n" };

}
