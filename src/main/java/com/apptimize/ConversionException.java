/*
 * Checked exception that carries only a message, with no cause.
 */
package com.apptimize;

/** A drawable has no description that can be written out. */
class ConversionException extends Exception {
    ConversionException(String message) {
        super(message);
    }
}
