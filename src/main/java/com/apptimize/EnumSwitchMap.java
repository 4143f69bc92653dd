/*
 * Maps the ordinals of ModeType and ItemType to fixed case numbers starting at 1, so switches can
 * branch on stable values. Both arrays are filled once in the static initializer. Each assignment
 * has its own try block, so a constant missing at run time (NoSuchFieldError) only leaves its slot
 * at 0 and does not stop the class from initializing.
 */
package com.apptimize;

/**
 * Ordinal lookup tables used by switches over {@link ModeType} and {@link ItemType}.
 */
class EnumSwitchMap {

    static final int[] modeOrdinals = new int[ModeType.values().length];
    static final int[] typeOrdinals;

    static {
        try {
            modeOrdinals[ModeType.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeOrdinals[ModeType.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeOrdinals[ModeType.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeOrdinals[ModeType.FOURTH.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        // Sized by the enum's current value count, so any ordinal not listed below stays 0.
        typeOrdinals = new int[ItemType.values().length];
        try {
            typeOrdinals[ItemType.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeOrdinals[ItemType.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            typeOrdinals[ItemType.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
