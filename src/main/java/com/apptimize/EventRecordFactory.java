/*
 * Static helpers that turn classes into EventRecords by their fully qualified names; the
 * three-argument form leaves the index null, and a null parent class gives a null parentClass.
 */
package com.apptimize;

/** Builds the {@link EventRecord} selector steps for activities, pages, objects and views. */
final class EventRecordFactory {
    private EventRecordFactory() {
    }

    static EventRecord create(String type, Class<?> cls, Class<?> parentCls) {
        return create(type, cls, parentCls, null);
    }

    static EventRecord create(String type, Class<?> cls, Class<?> parentCls, Integer index) {
        return new EventRecord(type, cls.getName(), parentCls == null ? null : parentCls.getName(), index);
    }

    /** The step of a view inside its parent, named by its lookup key. */
    static EventRecord create(Class<?> viewClass, String key, Integer index) {
        // Here the lookup key is stored in the record's type field, and no parent class is
        // recorded.
        return new EventRecord(key, viewClass.getName(), null, index);
    }
}
