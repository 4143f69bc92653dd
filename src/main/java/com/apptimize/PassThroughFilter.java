package com.apptimize;

//Accepts error and view events without handing them on.
final class PassThroughFilter extends RequestPipeline {
  PassThroughFilter(final EventFilter filter) {
    super(filter);
  }

  @Override
  public boolean accepts(ErrorEvent event) {
    return true;
  }

  @Override
  public boolean accepts(ViewEvent event) {
    return true;
  }

}
