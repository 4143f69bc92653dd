/*
 * Decides whether an event passes, with one accepts overload for each of eight event classes.
 */
package com.apptimize;

public interface EventFilter {
    boolean accepts(ChangeEvent event);
    boolean accepts(SessionEvent event);
    boolean accepts(ErrorEvent event);
    boolean accepts(ConfigEvent event);
    boolean accepts(UpdateEvent event);
    boolean accepts(TrackEvent event);
    boolean accepts(ViewEvent event);
    boolean accepts(StartEvent event);
}
