package com.apptimize;

/** A value could not be parsed into the type a converter expects. */
class ParseException2 extends Exception {

    ParseException2(String message) {
        super(message);
    }

    ParseException2(String message, Throwable cause) {
        super(message, cause);
    }
}
