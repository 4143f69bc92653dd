/*
 * Self-typed fluent builder: setters return self() so chained calls keep the subclass type, and
 * build() passes the whole builder, filterIds included, to the QueryRequest constructor.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public abstract class QueryBuilder<T extends QueryBuilder<T>> extends QueryBuilderBase<T, QueryRequest> {

    Set<Long> filterIds;

    public T withIds(Set<Long> filterIds) {
        this.filterIds = filterIds;
        return self();
    }

    @SuppressWarnings("unused")
    public T withParams(Map<String, Object> filterParams) {
        return self();
    }

    @Override
    public QueryRequest build() {
        return new QueryRequest(this);
    }
}
