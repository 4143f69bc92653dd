/*
 * An immutable pair of a date and a message read from a marker file; the class only holds them and
 * returns them.
 */
package com.apptimize;

import java.util.Date;

/** A marker file read from the cache directory: when it was written and what it holds. */
class FileFlagInfo {
    private final Date date;
    private final String message;

    FileFlagInfo(Date date, String message) {
        this.date = date;
        this.message = message;
    }

    Date getDate() {
        return date;
    }

    String getMessage() {
        return message;
    }
}
