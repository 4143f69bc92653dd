/*
 * Holds only a log tag, the class's simple name; it cannot be instantiated.
 */
package com.apptimize;

/** Log tag of the JSON payload helpers. */
final class JsonSupport {
    static final String logTag = JsonSupport.class.getSimpleName();

    private JsonSupport() {
    }
}
