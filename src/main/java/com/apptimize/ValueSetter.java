package com.apptimize;

/**
 * Methods for applying values to the callbacks of an {@code ActivityViewManager}.
 */
public class ValueSetter {

    final ActivityViewManager manager;

    public ValueSetter(ActivityViewManager manager) {
        this.manager = manager;
    }

    /**
     * Sets a Long value; a null value is ignored.
     *
     * @param value Long value to be set.
     */
    public void setLongValue(Long value) {
        if (value != null) {
            this.manager.experimentManager.enrollById(value);
        }
    }

    /**
     * Sets a String value.
     *
     * @param value String value to be set.
     */
    public void setStringValue(String value) {
        this.manager.experimentManager.enrollByName(value);
    }

    /**
     * Sets a Long or String value; other values are ignored.
     *
     * @param value value to be set.
     */
    public void applyValue(Object value) {
        if (value instanceof Long) {
            setLongValue((Long) value);
        } else if (value instanceof String) {
            setStringValue((String) value);
        }
    }

}
