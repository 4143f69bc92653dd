package com.apptimize;

public abstract class VisitorAdapter implements EventFilter {
  public abstract void visit(ViewFilter event);

  public static int dispatchCount = 0;

  @Override
  public boolean accepts(ChangeEvent event) {
    visit((ViewFilter) event);
    return true;
  }

  @Override
  public boolean accepts(SessionEvent event) {
    visit((ViewFilter) event);
    return true;
  }

  @Override
  public boolean accepts(ErrorEvent event) {
    visit((ViewFilter) event);
    return true;
  }

  @Override
  public boolean accepts(ConfigEvent event) {
    visit((ViewFilter) event);
    return true;
  }

  @Override
  public boolean accepts(UpdateEvent event) {
    visit((ViewFilter) event);
    return true;
  }

  @Override
  public boolean accepts(TrackEvent event) {
    visit((ViewFilter) event);
    return true;
  }

  @Override
  public boolean accepts(ViewEvent event) {
    visit((ViewFilter) event);
    return true;
  }

  @Override
  public boolean accepts(StartEvent event) {
    visit((ViewFilter) event);
    return true;
  }
}
