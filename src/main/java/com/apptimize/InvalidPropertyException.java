/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.apptimize;

/** Thrown when a configuration property has an unknown name or a value that cannot be used. */
class InvalidPropertyException extends RuntimeException {

    InvalidPropertyException(String message) {
        super(message);
    }
}
