/*
 * Seven shapes a condition's value can take, with INVALID as a constant of its own.
 */
package com.apptimize;

/**
 * Shape of the value a targeting condition compares against; each
 * {@link ConditionOperator} expects exactly one shape.
 */
enum ValueType {
    SCALAR,
    LIST,
    SET,
    OBJECT,
    COMPOUND,
    LOOKUP,
    INVALID
}
