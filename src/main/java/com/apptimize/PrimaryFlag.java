/*
 * Two-valued inclusion flag; DEFAULT covers every case that is not ON.
 */
package com.apptimize;

/** Whether a node is included by its targeting: ON when it is, DEFAULT otherwise. */
enum PrimaryFlag {
    ON,
    DEFAULT
}
