/*
 * Has one constant, DEFAULT, so every source compares equal.
 */
package com.apptimize;

/** Where a tracked value came from. */
enum EventSource {
    DEFAULT
}
