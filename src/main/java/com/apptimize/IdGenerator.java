/*
 * A state changes only through its id counter: derive() builds a new state for a child and leaves
 * this one as it is. Starting from a root that holds every change as pending, each level of the
 * view tree calls derive with the child's selector step. Changes whose next step matches advance;
 * those with no steps left become the child's entries and are bound into the context.
 * getStateInfos then reports that node's typed entries.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The experiment-change state of a view node. A state holds the changes whose selector path still
 * has steps to match below this node, and the changes that matched exactly this node. A child's
 * state is derived from its parent's by matching the child's selector step.
 * The same type also hands out request ids ({@link #create()}, {@link #nextId()}).
 */
class IdGenerator {
    private final List<StateEntry> pending;
    private final List<StateEntry> entries;
    private final Integer version;
    /**
     * A per-instance counter; because nextId is synchronized, concurrent callers get distinct,
     * increasing ids starting at 1.
     */
    private int lastId = 0;

    IdGenerator(List<StateEntry> changes, Integer version) {
        this(changes, Collections.<StateEntry>emptyList(), version);
    }

    private IdGenerator(List<StateEntry> pending, List<StateEntry> entries, Integer version) {
        this.pending = pending;
        this.entries = entries;
        this.version = version;
    }

    static IdGenerator empty() {
        // Has no changes and no version; create() hands out this same kind of empty state when it
        // is used for id generation.
        return new IdGenerator(Collections.<StateEntry>emptyList(), null);
    }

    static IdGenerator create() {
        return empty();
    }

    synchronized Integer nextId() {
        lastId++;
        return lastId;
    }

    boolean isEmpty() {
        return pending.isEmpty() && entries.isEmpty();
    }

    Collection<StateEntry> getEntries() {
        return entries;
    }

    List<StateInfo> getStateInfos() {
        List<StateInfo> infos = new ArrayList<StateInfo>();
        for (StateEntry entry : entries) {
            // Entries without a type are left out of the reported infos.
            if (entry.getType() != null) {
                infos.add(new StateInfo(entry.getType(), entry.getValue()));
            }
        }
        return infos;
    }

    Integer getVersion() {
        return version;
    }

    /**
     * The state of a child whose selector step is {@code step}; the changes that end at the child
     * bind their property values through {@code context}.
     */
    IdGenerator derive(EventRecord step, ViewBindingContext context) {
        List<StateEntry> childPending = new ArrayList<StateEntry>();
        List<StateEntry> matched = new ArrayList<StateEntry>();
        for (StateEntry entry : pending) {
            // A change whose next step does not match this child is dropped for the whole subtree
            // below it.
            if (!entry.matchesNext(step)) {
                continue;
            }
            StateEntry rest = entry.advance();
            // A change with no steps left after advancing ends at this child; the others wait for
            // deeper children. Example: path [a, b] at child a goes to pending as [b], while path
            // [a] at child a is matched.
            if (rest.getPath().isEmpty()) {
                matched.add(rest);
            } else {
                childPending.add(rest);
            }
        }
        // The context is cleared first, so it holds only the bindings of changes matched at this
        // child, bound in pending order.
        context.clear();
        for (StateEntry entry : matched) {
            for (Map.Entry<String, Object> property : entry.getProperties().entrySet()) {
                context.bind(property.getKey(), property.getValue());
            }
        }
        // The version is carried down to the child unchanged.
        return new IdGenerator(childPending, matched, version);
    }
}
