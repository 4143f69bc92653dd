/*
 * Fluent builder that collects a maximum size and a set of long ids for IdSetQuery. Each setter
 * returns self(), so chained calls keep the subclass type.
 */
package com.apptimize;

import java.util.Set;

public abstract class IdSetBuilderBase<T extends IdSetBuilderBase<T>> extends QueryBuilderBase<T, IdSetQuery> {
    /**
     * Stays 0 if setMaxSize is never called.
     */
    int maxSize;
    Set<Long> ids;

    public IdSetBuilderBase() {
    }

    public T setMaxSize(int maxSize) {
        this.maxSize = maxSize;

        return this.self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;

        return this.self();
    }

    @Override
    public IdSetQuery build() {
        return new IdSetQuery(this);
    }
}
