/*
 * Keeps only the newest items up to a fixed capacity; all access goes through synchronized
 * methods, so threads can share one queue.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** A FIFO that keeps at most {@code capacity} items, dropping the oldest when full. */
class BoundedQueue<E> {
    private final int capacity;
    private final ArrayDeque<E> items;

    BoundedQueue(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayDeque<>(capacity);
    }

    synchronized void add(E item) {
        if (items.size() >= capacity) {
            // Drops one oldest item before adding, so with capacity 3, adding a, b, c, d leaves b,
            // c, d; with capacity 0 the queue still holds the single newest item.
            items.pollFirst();
        }
        items.addLast(item);
    }

    /** Removes and returns every item, oldest first. */
    synchronized List<E> getAll() {
        List<E> all = new ArrayList<>(items);
        // Clearing under the same lock as the copy ensures each item is handed out once.
        items.clear();
        return all;
    }
}
