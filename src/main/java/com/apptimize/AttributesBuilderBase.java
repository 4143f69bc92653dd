/*
 * Fluent builder that collects a name and an attribute map, then passes itself to AttributesQuery.
 * Each setter returns self(), so chained calls keep the subclass type.
 */
package com.apptimize;

import java.util.Map;

public abstract class AttributesBuilderBase<T extends AttributesBuilderBase<T>> extends QueryBuilderBase<T, AttributesQuery> {

    String name;
    Map<String, Object> attributes;

    public AttributesBuilderBase() {
    }

    public T setName(String name) {
        this.name = name;

        return this.self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        // The caller's map is stored by reference, not copied.
        this.attributes = attributes;

        return this.self();
    }

    @Override
    public AttributesQuery build() {
        return new AttributesQuery(this);
    }
}
