/*
 * A variable exposes only its name through this interface.
 */
package com.apptimize;

/** A variable that an experiment's info carries. */
interface Variable {

    String getName();
}
