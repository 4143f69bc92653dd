/*
 * Fluent builder that stores an int flags value, 0 until setFlags is called, and builds
 * QueryOptions from itself; flagsOf gives package code the stored value.
 */
package com.apptimize;

public abstract class OptionsBuilder<T extends OptionsBuilder<T>> extends QueryBuilderBase<T, QueryOptions> {
    private int flags;

    public T setFlags(int flags) {
        this.flags = flags;
        return self();
    }

    @Override
    public QueryOptions build() {
        return new QueryOptions(this);
    }

    static int flagsOf(OptionsBuilder builder) {
        return builder.flags;
    }
}
