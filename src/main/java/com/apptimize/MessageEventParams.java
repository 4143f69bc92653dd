/*
 * Parameter map holding a message and its contents under the keys "message" and "contents", along
 * with the EventLog it belongs to.
 */
package com.apptimize;

import java.util.HashMap;

/** Parameters of a message entry of the {@link EventLog}: the message and its encrypted contents. */
class MessageEventParams extends HashMap<String, Object> {
    final EventLog log;

    MessageEventParams(EventLog log, String message, String contents) {
        this.log = log;
        put("message", message);
        put("contents", contents);
    }
}
