/*
 * Holds the module registry, UI-thread runner, value setter, a listener registry and an instance
 * registry, and exposes them to the view nodes it creates. track() picks the node type for a view,
 * initializes the node and returns it. getRootState reads the manager's current visual changes as
 * the state at the top of a view tree.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds the nodes that follow an activity's views and hands them the SDK services they use.
 */
class Instrumentor {
    // Constant predicates: nothing sets them.
    static boolean debug;
    static boolean enabled;

    private final ModuleRegistry moduleRegistry;
    private final UiThreadRunner uiThreadRunner;
    private final ValueSetter valueSetter;
    private final ListenerRegistry events;
    /**
     * One registry per instrumentor, so component ids are counted separately for each
     * instrumentor.
     */
    private final InstanceRegistry registry = new InstanceRegistry();

    Instrumentor(ClassLoader classLoader, ModuleRegistry moduleRegistry, UiThreadRunner uiThreadRunner,
                 ValueSetter valueSetter, Environment environment) {
        this.moduleRegistry = moduleRegistry;
        this.uiThreadRunner = uiThreadRunner;
        this.valueSetter = valueSetter;
        // Built here from the runner and environment rather than passed in, so each instrumentor
        // has its own listener registry.
        this.events = new ListenerRegistry(uiThreadRunner, environment);
    }

    ModuleRegistry getModuleRegistry() {
        return moduleRegistry;
    }

    UiThreadRunner getUiThreadRunner() {
        return uiThreadRunner;
    }

    ValueSetter getValueSetter() {
        return valueSetter;
    }

    /** The listeners told about hooked calls on tracked views. */
    ListenerRegistry getEvents() {
        return events;
    }

    /** The ids of the tracked component objects. */
    InstanceRegistry getRegistry() {
        return registry;
    }

    /** The state at the root of a view tree: the visual changes of the running experiments. */
    IdGenerator getRootState() {
        // Read on every call, so a tree built later starts from the manager's changes at that
        // time.
        return valueSetter.manager.getVisualState();
    }

    /** True for the views that get a node. */
    boolean shouldTrack(View view) {
        return view != null;
    }

    /**
     * Creates and initializes the node of {@code view} below {@code parent}: adapter-backed groups
     * get a node that indexes children by adapter position.
     */
    ViewNode track(View view, Experiment parent, Integer index) {
        ViewNode node;
        // Only view groups accepted by ViewUtils.isSupported get a ViewChildCollector; other
        // groups and plain views get a ViewNodeController.
        if (view instanceof ViewGroup && ViewUtils.isSupported((ViewGroup) view)) {
            node = new ViewChildCollector((ViewGroup) view, parent, index, this);
        } else {
            node = new ViewNodeController(view, parent, index, this);
        }
        // Initialization runs before the node is returned, so callers always receive an
        // initialized node.
        node.initialize();
        return node;
    }
}
