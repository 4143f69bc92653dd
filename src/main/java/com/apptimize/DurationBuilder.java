/*
 * Holds a duration for a DurationQuery; the setter returns self() so call chains keep the concrete
 * builder type.
 */
package com.apptimize;

/**
 * Extensible builder for DurationQuery objects.
 *
 * @see DurationQuery
 */
public abstract class DurationBuilder<T extends DurationBuilder<T>> extends QueryBuilderBase<T, DurationQuery> {
  private long duration;

  public T setDuration(long duration) {
    this.duration = duration;
    return self();
  }

  @Override
  public DurationQuery build() {
    return new DurationQuery(this);
  }

  /**
   * Reads the private field, which stays 0 if setDuration was never called.
   */
  static long durationOf(DurationBuilder<?> builder) {
    return builder.duration;
  }
}
