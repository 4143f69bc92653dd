/*
 * Represents a dynamic variable whose current value comes from the running manager; value() asks
 * the manager for the variant's value and falls back to the default when there is no manager. The
 * public constructor leaves choiceId null, and only the package-private one sets it.
 */
package com.apptimize;

/**
 * A dynamic variable: a named, typed value whose default an experiment variant can replace.
 *
 * @param <T> the value's type.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String choiceId;

    public ApptimizeVar(String name, String type, T defaultValue) {
        this(name, type, defaultValue, null);
    }

    ApptimizeVar(String name, String type, T defaultValue, String choiceId) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.choiceId = choiceId;
    }

    public String getName() {
        return name;
    }

    /** The value the current variant gives this variable, or its default. */
    public T value() {
        // Read into a local once so the null check and the call use the same instance even if the
        // static field changes in between.
        ApptimizeInstance manager = Apptimize.manager;
        return manager != null ? manager.getValue(this) : defaultValue;
    }

    /** The key under which the editor lists this variable. */
    String getKey() {
        // Same as getName(): the editor key is the bare name with nothing added.
        return name;
    }
}
