/*
 * Routes the eight EventFilter accepts overloads to one visit method. Each overload passes its
 * event to visit and returns true, so a subclass handles every event type in one place and never
 * rejects an event.
 */
package com.apptimize;

public abstract class VisitorAdapter implements EventFilter {
  /**
   * Every event type accepted below must be assignable to ViewFilter.
   */
  public abstract void visit(ViewFilter event);

  public static int dispatchCount = 0;

  @Override
  public boolean accepts(ChangeEvent event) {
    visit(event);
    return true;
  }

  @Override
  public boolean accepts(SessionEvent event) {
    visit(event);
    return true;
  }

  @Override
  public boolean accepts(ErrorEvent event) {
    visit(event);
    return true;
  }

  @Override
  public boolean accepts(ConfigEvent event) {
    visit(event);
    return true;
  }

  @Override
  public boolean accepts(UpdateEvent event) {
    visit(event);
    return true;
  }

  @Override
  public boolean accepts(TrackEvent event) {
    visit(event);
    return true;
  }

  @Override
  public boolean accepts(ViewEvent event) {
    visit(event);
    return true;
  }

  @Override
  public boolean accepts(StartEvent event) {
    visit(event);
    return true;
  }
}
