/*
 * Supplies JSON update and removal arrays for request parameters, plus a timestamp.
 */
package com.apptimize;

import org.json.JSONArray;

public interface ArrayDataSource extends Versioned {
    JSONArray getUpdatesFor(RequestParams params);
    JSONArray getRemovalsFor(RequestParams params);
    Long getTimestamp();
}
