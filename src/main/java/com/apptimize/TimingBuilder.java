/*
 * Holds the start time, end time and interval for a TimingQuery. The setters return self() for
 * chaining, and the package-private getters read the values back.
 */
package com.apptimize;

/**
 * Extensible builder for TimingQuery objects.
 *
 * @see TimingQuery
 */
public abstract class TimingBuilder<T extends TimingBuilder<T>>
  extends QueryBuilderBase<T, TimingQuery> {
  private long startTime;
  private long endTime;
  private long interval;

  public T setStartTime(long startTime) {
    this.startTime = startTime;
    return self();
  }

  public T setEndTime(long endTime) {
    this.endTime = endTime;
    return self();
  }

  public T setInterval(long interval) {
    this.interval = interval;
    return self();
  }

  /**
   * Each value stays 0 until its setter is called.
   */
  long getStartTime() {
    return startTime;
  }

  long getEndTime() {
    return endTime;
  }

  long getInterval() {
    return interval;
  }

  @Override
  public TimingQuery build() {
    return new TimingQuery(this);
  }
}
