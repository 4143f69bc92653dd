/*
 * Checked exception that keeps the underlying cause of a failed JSON read.
 */
package com.apptimize;

/** The settings reader could not read a JSON document from its input. */
class JsonReadException extends Exception {
    JsonReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
