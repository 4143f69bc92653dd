/*
 * Three constants whose declaration order fixes the ordinals that switches use.
 */
package com.apptimize;

/** Item kinds switched over through {@link EnumSwitchMap#typeOrdinals}. */
enum ItemType {
    FIRST,
    SECOND,
    THIRD
}
