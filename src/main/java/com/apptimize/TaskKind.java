/*
 * Has a single constant, BACKGROUND; no other kind exists.
 */
package com.apptimize;

/** Kind of work handed to {@link Interceptor}. */
enum TaskKind {
    BACKGROUND
}
