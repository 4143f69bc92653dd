/*
 * current yields a Lookup that maps each config name to its request parameters.
 */
package com.apptimize;

/** Gives the tag registry the targeting context that configs are evaluated in. */
interface TagsListener {
    Lookup current();

    /** The current targeting context, per config. */
    interface Lookup {
        RequestParams lookup(String configName);
    }
}
