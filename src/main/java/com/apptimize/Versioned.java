/*
 * The targeting conditions of a node, split into exclusions and inclusions.
 */
package com.apptimize;

import java.util.List;

/**
 * A node of the experiment data that can be targeted: its exclusion and inclusion conditions.
 */
interface Versioned {
    List<Condition> getExclusions();

    List<Condition> getInclusions();
}
