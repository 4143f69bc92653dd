/*
 * Declares one no-argument refresh method for implementers.
 */
package com.apptimize;

public interface Refreshable {
    void refresh();
}
