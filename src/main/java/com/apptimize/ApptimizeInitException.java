package com.apptimize;

/** Thrown when SDK setup cannot go on. */
class ApptimizeInitException extends RuntimeException {
    ApptimizeInitException(String message) {
        super(message);
    }

    ApptimizeInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
