package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The instrumented view tree of one activity, page or object: its root view, the node
 * tree the {@link Instrumentor} built over it and the id it is reported under.
 */
class ViewState implements Experiment {
    static final String TAG = ViewState.class.getSimpleName();

    private final Object owner;
    private final View root;
    private final Integer instanceId;
    private final Instrumentor instrumentor;
    private Integer id;
    private ViewNode rootNode;

    private ViewState(Object owner, View root, Integer instanceId, Instrumentor instrumentor, Integer id) {
        this.owner = owner;
        this.root = root;
        this.instanceId = instanceId;
        this.instrumentor = instrumentor;
        this.id = id;
    }

    static ViewState create(Activity activity, IdGenerator ids, Instrumentor instrumentor) {
        Window window = activity.getWindow();
        View root = window == null ? null : window.getDecorView();
        return new ViewState(activity, root, null, instrumentor, ids.nextId());
    }

    static ViewState create(PageHolder page, Activity activity, View content, IdGenerator ids, Instrumentor instrumentor) {
        return new ViewState(page.getPage(), content, null, instrumentor, ids.nextId());
    }

    static ViewState create(Object object, View content, Integer instanceId, IdGenerator ids, Instrumentor instrumentor) {
        return new ViewState(object, content, instanceId, instrumentor, ids.nextId());
    }

    /** Builds the node tree on first use, else refreshes it. */
    private synchronized ViewNode getRootNode() {
        if (rootNode == null) {
            if (root != null && instrumentor.shouldTrack(root)) {
                rootNode = instrumentor.track(root, this, instanceId);
            }
        } else {
            rootNode.refreshChildren();
        }
        return rootNode;
    }

    /** The selector records of the tree's root. */
    List<EventRecord> getElements() {
        ViewNode node = getRootNode();
        return node == null ? new ArrayList<EventRecord>() : node.getEventChain();
    }

    /** Gives the state a fresh id and brings its node tree up to date. */
    synchronized void assignIds(IdGenerator ids) {
        id = ids.nextId();
        getRootNode();
    }

    /** Re-applies the current experiment state to the node tree. */
    void refresh() {
        ViewNode node;
        synchronized (this) {
            node = rootNode == null ? getRootNode() : rootNode;
        }
        if (node != null) {
            node.refreshState();
            node.refreshChildren(); // the children rebuilt under the new state apply its values
        }
    }

    /** The root of the tree: its state is the visual changes of the running experiments. */
    @Override
    public IdGenerator getState() {
        return instrumentor.getRootState();
    }

    /** Nothing is above the root view: paths of changes start at it. */
    @Override
    public List<EventRecord> getEventChain() {
        return new ArrayList<EventRecord>();
    }

    @Override
    public void reapply(boolean isOverride, Set<Experiment> inactiveExperiments) {
        ViewNode node = rootNode;
        if (node != null) {
            node.reapply(isOverride, inactiveExperiments);
        }
    }

    @Override
    public void collectDescendants(Set<Experiment> result) {
        ViewNode node = rootNode;
        if (node != null) {
            result.add(node);
            node.collectDescendants(result);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("class", owner.getClass().getName());
            if (instanceId != null) {
                json.put("instanceId", instanceId);
            }
            ViewNode node = getRootNode();
            if (node != null) {
                json.put("root", node.toJson());
            }
        } catch (JSONException e) {
            Logger.error(TAG, "state json failed", e);
        }
        return json;
    }
}
