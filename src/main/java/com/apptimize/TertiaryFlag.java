/*
 * Two constants: ON has ordinal 0 and DEFAULT has ordinal 1.
 */
package com.apptimize;

/** Whether a node is matched by its targeting: ON when it is, DEFAULT otherwise. */
enum TertiaryFlag {
    ON,
    DEFAULT
}
