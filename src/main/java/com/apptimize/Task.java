/*
 * Unit of work with no arguments and no result, run through execute.
 */
package com.apptimize;

public interface Task {
    void execute();
}
