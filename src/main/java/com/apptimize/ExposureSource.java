/*
 * Declares one query for the ids of the experiments the user is currently in.
 */
package com.apptimize;

import java.util.Set;

/** Something that knows which experiments the user currently takes part in. */
interface ExposureSource {
    Set<Long> getIds();
}
