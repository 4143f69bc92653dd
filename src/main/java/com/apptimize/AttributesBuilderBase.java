package com.apptimize;

import java.util.Map;

public abstract class AttributesBuilderBase<T extends AttributesBuilderBase<T>> extends QueryBuilderBase<T, AttributesQuery> {

    private String name;
    private Map<String, Object> attributes;

    public AttributesBuilderBase() {
    }

    public T setName(String name) {
        this.name = name;

        return (T) this.self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;

        return (T) this.self();
    }

    @Override
    public AttributesQuery build() {
        return new AttributesQuery(this);
    }



    static String _access$1100(AttributesBuilderBase x0) {
        return x0.name;
    }

    static Map _access$1200(AttributesBuilderBase x0) {
        return x0.attributes;
    }




}
