/*
 * Fluent builder that holds a list of event records for EntriesQuery. setEntries stores the
 * caller's list by reference and returns self() for typed chaining.
 */
package com.apptimize;

import java.util.List;

public abstract class ListBuilderBase<T extends ListBuilderBase<T>> extends QueryBuilderBase<T, EntriesQuery> {
    List<EventRecord> entries;

    public ListBuilderBase() {
    }

    public T setEntries(List<EventRecord> entries) {
        this.entries = entries;

        return this.self();
    }

    @Override
    public EntriesQuery build() {
        return new EntriesQuery(this);
    }
}
