/*
 * Checked exception for values that cannot be parsed; the second constructor keeps the underlying
 * failure as the cause.
 */
package com.apptimize;

/** A value could not be parsed into the type a converter expects. */
class ValueParseException extends Exception {

    ValueParseException(String message) {
        super(message);
    }

    ValueParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
