/*
 * Enum with one constant, used to tag where a set of ApptimizeOptions came from.
 */
package com.apptimize;

/**
 * Which public call supplied a set of {@link ApptimizeOptions}.
 */
enum OptionsOrigin {
    RUN_TEST
}
