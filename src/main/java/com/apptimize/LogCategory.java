/*
 * A single category, FILTER; logForCategory uses its name as the log tag.
 */
package com.apptimize;

/** Areas of the SDK whose log lines can be told apart. */
enum LogCategory {
    FILTER
}
