/*
 * Enumerates exactly two store identities, compared by constant rather than by string.
 */
package com.apptimize;

/** The persistent stores the SDK opens. */
enum StoreNames {
    EXPERIMENTS,
    HISTORIC
}
