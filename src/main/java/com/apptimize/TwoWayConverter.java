package com.apptimize;

/**
 * <p>Defines methods for converting back and forth between two types.
 *
 * @param <S> Source type.
 * @param <T> Target type.
 */
public interface TwoWayConverter<S, T> {

  T convertForward(S source);

  S convertBack(T target);

  Class<S> getSourceType();

  Class<? extends T> getTargetType();

}
