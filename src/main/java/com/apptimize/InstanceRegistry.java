/*
 * Assigns each component object an id on its first lookup, counting from 0 separately for each
 * runtime class, and returns the same id on every later lookup while the object is alive.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Numbers the tracked component objects: the n-th object of a class gets id n, and keeps it
 * while the object lives.
 */
class InstanceRegistry {
    /**
     * Weak keys let a component be garbage-collected, and its id goes with it. Its class count is
     * not lowered, so that id is not handed out again.
     */
    private final Map<Object, Integer> ids = new WeakHashMap<Object, Integer>();
    private final Map<Class<?>, Integer> counts = new HashMap<Class<?>, Integer>();

    synchronized Integer lookup(Object component) {
        if (component == null) {
            // Null gets null and does not change any count.
            return null;
        }
        Integer id = ids.get(component);
        if (id == null) {
            Integer count = counts.get(component.getClass());
            // Example: the first object of a class gets 0 and sets the count to 1; the second gets
            // 1 and sets it to 2.
            id = count == null ? 0 : count;
            counts.put(component.getClass(), id + 1);
            ids.put(component, id);
        }
        return id;
    }
}
