/*
 * Pairs a monitor with the UiThreadRunner that created it; the owner is fixed at construction and
 * nothing else is stored.
 */
package com.apptimize;

/**
 * Handle on a {@link UiThreadRunner} created by {@link UiThreadRunner#createMonitor()}.
 */
class UiThreadMonitor {
    final UiThreadRunner owner;

    UiThreadMonitor(UiThreadRunner owner) {
        this.owner = owner;
    }
}
