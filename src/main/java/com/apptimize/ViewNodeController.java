/*
 * Mirrors one Android View as a node in a tree of ViewNodes. The node holds the view weakly and
 * derives its IdGenerator state from its parent's state plus an EventRecord built from the view
 * class and index. It pushes each state entry's value through the ValueSetter after refreshing its
 * children. It also keeps a map from call sites to bound values, which applyBindings writes back
 * onto the view when they differ, and it serializes the view, its properties and its children to
 * JSON. initialize must follow construction. The applying flag and the pendingBindings set
 * together keep a binding's own writes from re-entering onBindingInvoked.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNodeController implements ViewNode {
    // Key for the XOR-encoded strings of this class.
    private static final char[] STRING_KEY = {4, 112, 112, 88, 55};

    static final String TAG;
    private static final String[] STRINGS;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
        TAG = ViewNodeController.class.getSimpleName();
    }

    private final Instrumentor nodeFactory;
    final ModuleRegistry propertyReader;
    private final UiThreadRunner dispatcher;
    private final ValueSetter valueRegistry;
    /**
     * Held weakly so the node never keeps a discarded view alive. Each method that dereferences it
     * returns early or yields an empty result once it is collected.
     */
    private final WeakReference<View> viewRef;
    private Experiment stateSource;
    private Integer viewIndex;
    private List<ViewNode> children;
    Map<ExposureCallSite<?, ?, ?>, Object> bindings;
    IdGenerator state;
    /**
     * Once freeze sets this, setParent keeps the current parent and index but still refreshes
     * state. reapply then does nothing unless it is called for a lost node.
     */
    private boolean frozen = false;
    /**
     * Version of the last applied state. It stays unchanged when applyState returns early because
     * both states are empty.
     */
    private Integer stateVersion = null;
    private List<StateInfo> states = new ArrayList<StateInfo>();
    /**
     * True while applyBindings writes values, so the setter calls it triggers are ignored by
     * onBindingInvoked.
     */
    boolean applying = false;
    /**
     * Call sites whose onBindingInvoked handling is in progress, so a nested invocation for the
     * same call site returns at once.
     */
    private Set<ExposureCallSite<?, ?, ?>> pendingBindings = new HashSet<ExposureCallSite<?, ?, ?>>();

    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ STRING_KEY[index % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

    public ViewNodeController(View view, Experiment stateSource, Integer viewIndex, Instrumentor nodeFactory) {
        viewRef = new WeakReference<View>(view);
        this.stateSource = stateSource;
        this.viewIndex = viewIndex;
        this.bindings = new HashMap<ExposureCallSite<?, ?, ?>, Object>();
        this.nodeFactory = nodeFactory;
        propertyReader = nodeFactory.getModuleRegistry();
        dispatcher = nodeFactory.getUiThreadRunner();
        valueRegistry = nodeFactory.getValueSetter();
        children = new ArrayList<ViewNode>();
        state = IdGenerator.empty();
    }

    @Override
    public void initialize() {
        // State is refreshed while children is still the empty list from the constructor, so this
        // first refresh reaches no children.
        refreshState();
        children = collectChildren();
    }

    @Override
    public void setParent(final Experiment stateSource, final Integer viewIndex) {
        if (!frozen) {
            this.stateSource = stateSource;
            this.viewIndex = viewIndex;
        }
        refreshState();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    private IdGenerator createState() {
        final View view = viewRef.get();
        // A missing parent or a collected view yields the empty state, which applyState skips if
        // the current state is also empty.
        if (view == null || stateSource == null) {
            return IdGenerator.empty();

        }

        // The parent's state is extended with this view's EventRecord, and the derivation is given
        // the property reader, the view and the bindings map.
        return stateSource.getState().derive(createViewSpec(view),
                new ViewBindingContext(propertyReader, view, bindings)
        );
    }

    @Override
    public void refreshState() {
        applyState(createState());
    }

    private void applyState(IdGenerator newState) {
        // Skips everything, including the child refresh and the layout listener, when both the old
        // and the new state are empty.
        if(state.isEmpty() && newState.isEmpty())
            return;

        // Logged before the assignment, so the count is that of the previous state.
        DebugLog.traceView(STRINGS[0] + viewIndex + STRINGS[1] + state.getEntries().size(), viewRef.get());

        state = newState;

        // Children refresh after the state is replaced, so a child that derives from this node's
        // getState sees the new state.
        for (ViewNode child : children) {
            child.refreshState();
        }

        for (StateEntry exp : state.getEntries()) {
            DebugLog.trace(STRINGS[2], exp);
            valueRegistry.applyValue(exp.getValue());
        }
        states = state.getStateInfos();
        // A new ViewLayoutCallback is posted to the view on every state change that gets this far.
        attachLayoutListener();
        stateVersion = newState.getVersion();
    }

    @Override
    public JSONObject toJson() {
        try {
            return toJsonNode();
        } catch (JSONException e) {
            Logger.error(TAG, "view description failed", e);
            return new JSONObject();
        }
    }

    protected List<ViewNode> collectChildren() {
        final List<ViewNode> children = new ArrayList<ViewNode>();

        final View view = viewRef.get();
        if (view == null) {
            return children;
        }

        if (view instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) view;
            // i counts all of the ViewGroup's children, untracked ones included, so a child's
            // index matches getChildAt and not its place in the children list.
            for (int i =0, count = parent.getChildCount(); i < count; i++) {
                if(nodeFactory.shouldTrack(parent.getChildAt(i))) {
                    children.add(nodeFactory.track(parent.getChildAt(i), this, i));
                }
            }
        }
        return children;
    }

    @Override
    public void refreshChildren() {
        final List<ViewNode> staleChildren = this.children;

        final List<ViewNode> newChildren = collectChildren();
        this.children = newChildren;

        final Set<Experiment> descendants = new HashSet<Experiment>();
        // Gathers every node reachable from the rebuilt children, recursively.
        collectDescendants(descendants);

        // Old children found in the new tree skip their own bindings in reapply but still walk
        // their subtrees, while ones no longer present reapply all their bindings. For old
        // children [A, B] and new [A, C], A skips and B reapplies.
        for (final ViewNode staleChild : staleChildren) {
            staleChild.reapply(false, descendants);
        }
    }

    @Override
    public void collectDescendants(Set<Experiment> result) {
        // Depth-first: each child is added before its own subtree, and duplicates collapse because
        // the result is a set.
        for (ViewNode child : children) {
            result.add(child);
            child.collectDescendants(result);
        }
    }

    private JSONObject toJsonNode() throws JSONException {
        dispatcher.assertStarted();
        final View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        final JSONObject node = describeView(view);

        final JSONArray symbols = propertyReader.describeProperties(view, STRINGS[23], STRINGS[24]);

        // Each symbol gets its current value before the empty check and before the children are
        // serialized.
        applyProperties(view, symbols);

        if (symbols.length() == 0) {
            Logger.warn(TAG, STRINGS[3] + view.getClass().getName());
        }

        final JSONArray childrenJson = new JSONArray();
        for (final ViewNode child : children) {
            childrenJson.put(child.toJson());
        }

        node.put(STRINGS[4], childrenJson);
        node.put(STRINGS[5], symbols);

        return node;
    }

    private void applyProperties(View view, JSONArray symbols) throws JSONException {
        for (int index = 0; index < symbols.length(); ++index) {
            final JSONObject symbol = symbols.getJSONObject(index);
            final String key = symbol.getString(STRINGS[23]);
            final ExposureCallSite cs = propertyReader.getCallSite(view, key);
            final Object value;
            // A bound call site reports its bound value. Any other call site reports the value
            // describeProperties placed under STRINGS[24].
            if (bindings.containsKey(cs)) {
                value = bindings.get(cs);
            }
            else {
                value = symbol.get(STRINGS[24]);
            }
            symbol.put(STRINGS[25], value);
        }
    }


    @Override
    public IdGenerator getState() {
        return state;
    }

    @Override
    public List<EventRecord> getEventChain() {
        final View view = viewRef.get();
        if (view == null) {
            return new ArrayList<EventRecord>();
        }

        // The parent's chain is copied, never changed, and this view's record is appended. For a
        // node with no parent, the chain is just that record.
        final List<EventRecord> result = stateSource == null ? new ArrayList<EventRecord>() : new ArrayList<EventRecord>(stateSource.getEventChain());
        result.add(createViewSpec(view));
        return result;
    }

    protected EventRecord createViewSpec(View view) {
        return EventRecordFactory.create(view.getClass(), STRINGS[19], viewIndex);
    }

    private JSONObject describeView(final View view) throws JSONException {
        final Point layoutInWindow = ActivityUtils.getWindowOffset(view);
        final JSONObject json = new JSONObject();
        // Left and top are offset by the x and y of ActivityUtils.getWindowOffset, not taken from
        // the view alone.
        json.put(STRINGS[13], view.getLeft() + layoutInWindow.x);
        json.put(STRINGS[14], view.getClass().getName());
        json.put(STRINGS[16], EventRecord.toJson(getEventChain()));
        json.put(STRINGS[12], getViewActions(view));
        json.put(STRINGS[11], createViewJson(view));
        json.put(STRINGS[15], view.getWidth());
        json.put(STRINGS[10], view.getTop() + layoutInWindow.y);
        json.put(STRINGS[9], view.getHeight());
        json.put(STRINGS[8], ActivityUtils.getDrawOrder(view));

        if(!(view instanceof ViewGroup)) {
            return json;
        }

        // ViewGroup details are added only on API 18 (JELLY_BEAN_MR2) and later. Plain views and
        // older platforms return with just the common fields.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return json;
        }

        json.put(STRINGS[17], ViewGroupInspector.describe((ViewGroup) view));

        return json;
    }

    private JSONObject createViewJson(View view) throws JSONException {
        return new ScrollOffsetJson(this, view);
    }

    protected JSONArray getViewActions(View view) {
        final JSONArray actions = new JSONArray();
        // Only clickability is reported, so the array holds one entry or none.
        if (view.isClickable()) {
            actions.put(STRINGS[18]);
        }
        return actions;
    }

    @Override
    public void reapply(boolean isLostNode, Set<Experiment> staleChildren) {
        // A frozen node and its whole subtree are skipped unless this call is for a lost node.
        // Children are always visited with isLostNode false.
        if (frozen && !isLostNode) {
            return;
        }

        // A node listed in staleChildren leaves its bindings untouched but still passes the call
        // on to its children.
        if (!staleChildren.contains(this))
        {
            applyAllBindings();
        }

        // Continue through the tree
        for (ViewNode child : children) {
            child.reapply(false, staleChildren);
        }
    }

    private void applyAllBindings() {
        applyBindings(Collections.<ExposureCallSite>emptySet());
    }

    void applyBindings(Collection<ExposureCallSite> exclude) {
        dispatcher.checkThread();
        final View view = viewRef.get();
        if (view == null) {
            return;
        }
        // The earlier flag is restored in finally rather than cleared, so a nested call leaves an
        // outer applyBindings still marked as applying. The early return on empty bindings also
        // goes through the restore.
        final boolean wasApplying = applying;
        applying = true;
        try {
            if(bindings.isEmpty()) {
                return;
            }
            for (final Map.Entry<ExposureCallSite<?, ?, ?>, Object> binding : bindings.entrySet()) {
                final ExposureCallSite cs = binding.getKey();
                if (exclude.contains(cs)) {
                    continue;
                }
                // A value that cannot be read is written again.
                boolean dirty = true;
                try {
                    // Values that already match are not written, which avoids redundant setter
                    // calls and the callbacks they trigger.
                    dirty = !ValueUtils.valuesEqual(cs.getValue(view), binding.getValue());
                }
                catch (ValueParseException e) {
                    Logger.error(TAG, STRINGS[21] + cs.getName(), e);
                }
                catch (JSONException e) {
                    Logger.error(TAG, STRINGS[20] + cs.getName(), e);
                }
                if(dirty) {
                    cs.setValue(view, binding.getValue());
                }
            }
        }
        finally {
            applying = wasApplying;
        }
    }

    private void runBinding(final ExposureCallSite binding) {
        // Off the main thread, this throws IllegalStateException.
        if (!EnvironmentUtils.isMainThread()) {
            throw new IllegalStateException(STRINGS[7]);
        }

        // Only call sites present in bindings are scheduled, and the work runs in the posted
        // PendingBindingTask.
        if (!bindings.containsKey(binding)) {
            return;
        }

        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        dispatcher.post(new PendingBindingTask(this, binding, view));
    }

    private void attachLayoutListener() {
        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        dispatcher.postTo(view, new ViewLayoutCallback(this, view));
    }

    @Override
    public void onBindingInvoked(ExposureCallSite<?, ?, ?> binding, Method method) {
        // Ignores calls made while this node is writing bindings, and nested calls for a call site
        // that is already being handled.
        if (this.applying || this.pendingBindings.contains(binding)) {
            return;
        }
        try {
            this.pendingBindings.add(binding);
            if (DebugFlags.stackTraceChecksEnabled) {
                StackTraceChecker.checkCall(binding, method);
            }

            runBinding(binding);

            refreshState();
        } finally {
            // Removing the call site in finally keeps a thrown exception from blocking it for
            // later invocations.
            this.pendingBindings.remove(binding);
        }
    }

    protected WeakReference<View> getViewReference() {
        return viewRef;
    }

    @Override
    public void applyPrimaryStateValues() {
        // Uses the infos captured by the last applyState and applies only those of type
        // STRINGS[22]. applySecondaryStateValues does the same for STRINGS[6].
        for (final StateInfo stateInfo : states) {
            if (stateInfo.getType().equals(STRINGS[22])) {
                valueRegistry.applyValue(stateInfo.getValue());
            }
        }
    }

    @Override
    public void applySecondaryStateValues() {
        for (final StateInfo stateInfo : states) {
            if (stateInfo.getType().equals(STRINGS[6])) {
                valueRegistry.applyValue(stateInfo.getValue());
            }
        }
    }
}
