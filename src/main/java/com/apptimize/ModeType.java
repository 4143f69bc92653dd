/*
 * Four modes in a fixed order; reordering them changes their ordinal values.
 */
package com.apptimize;

/** Modes switched over through {@link EnumSwitchMap#modeOrdinals}. */
enum ModeType {
    FIRST,
    SECOND,
    THIRD,
    FOURTH
}
