/*
 * A tree of view filters, each of which tests an EventFilter and exposes its child filters.
 */
package com.apptimize;

import java.util.List;

public interface ViewFilter
{
    boolean matches(EventFilter eventFilter);

    List<ViewFilter> getChildren();
}
