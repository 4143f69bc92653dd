/*
 * Holds the minimum and maximum milliseconds for an IntervalQuery. The setters return self() for
 * chaining, and both values are 0 until set.
 */
package com.apptimize;

/**
 * Extensible builder for IntervalQuery objects.
 *
 * @see IntervalQuery
 */
public abstract class IntervalBuilder<T extends IntervalBuilder<T>>
  extends QueryBuilderBase<T, IntervalQuery> {
  private long minMillis;
  private long maxMillis;

  public T setMinMillis(long minMillis) {
    this.minMillis = minMillis;
    return self();
  }

  public T setMaxMillis(long maxMillis) {
    this.maxMillis = maxMillis;
    return self();
  }

  @Override
  public IntervalQuery build() {
    return new IntervalQuery(this);
  }

  /**
   * Static accessors expose the private bounds to code in this package.
   */
  static long minMillisOf(IntervalBuilder<?> builder) {
    return builder.minMillis;
  }

  static long maxMillisOf(IntervalBuilder<?> builder) {
    return builder.maxMillis;
  }
}
