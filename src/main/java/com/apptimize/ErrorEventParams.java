/*
 * A map filled at construction with the exception's class name and message under "exception" and
 * "message"; a null exception stores null under both keys.
 */
package com.apptimize;

import java.util.HashMap;

/** Parameters of an error entry of the {@link EventLog}: the exception's class and message. */
class ErrorEventParams extends HashMap<String, Object> {
    final EventLog log;

    ErrorEventParams(EventLog log, Exception e) {
        this.log = log;
        put("exception", e == null ? null : e.getClass().getName());
        put("message", e == null ? null : e.getMessage());
    }
}
