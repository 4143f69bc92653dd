package com.apptimize;

import java.util.Map;
import java.util.Set;

public abstract class QueryBuilder<T extends QueryBuilder<T>> extends QueryBuilderBase<T, QueryRequest> {

    private Set<Long> filterIds;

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

    static Set<Long> _access$000(QueryBuilder<?> x0) {
        return x0.filterIds;
    }

}
