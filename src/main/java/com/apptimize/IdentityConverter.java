/*
 * Converter whose source and target types are the same class and whose conversions in both
 * directions return the argument unchanged. The constructor is private, so instances come from
 * forType.
 */
package com.apptimize;

public class IdentityConverter<T> implements TwoWayConverter<T, T> {
    public static boolean verbose;
    private Class<T> type;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    public static <T> IdentityConverter<T> forType(Class<T> type) {
        return new IdentityConverter<>(type);
    }

    @Override 
    public Class<T> getSourceType() {
        return this.type;
    }

    @Override
    public Class<T> getTargetType() {
        return this.type;
    }

    @Override
    public T convertForward(T value) {
        return value;
    }

    @Override
    public T convertBack(T value) {
        return value;
    }
}
