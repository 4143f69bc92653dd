/*
 * Has one constant, DEFAULT, so every scope compares equal.
 */
package com.apptimize;

/** Which scope a tracked value applies to. */
enum EventScope {
    DEFAULT
}
