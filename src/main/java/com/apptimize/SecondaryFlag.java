/*
 * A plain two-constant enum with no fields or behaviour of its own.
 */
package com.apptimize;

/** Whether a node is excluded by its targeting: ON when it is, DEFAULT otherwise. */
enum SecondaryFlag {
    ON,
    DEFAULT
}
