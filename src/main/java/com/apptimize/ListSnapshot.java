/*
 * Wraps a copy of a list so that size and get keep answering as of the moment the copy was taken;
 * a null list gives an empty snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable copy of a list taken at one moment (the list itself may change later). */
final class ListSnapshot<T> {
    private final List<T> items;

    private ListSnapshot(List<T> items) {
        // Copying into a new ArrayList detaches the snapshot from the source list, and the
        // unmodifiable wrapper rejects writes.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    static <T> ListSnapshot<T> of(List<T> list) {
        return new ListSnapshot<>(list == null ? Collections.<T>emptyList() : list);
    }

    int size() {
        return items.size();
    }

    T get(int index) {
        // Throws IndexOutOfBoundsException for any index outside 0 to size minus 1.
        return items.get(index);
    }
}
