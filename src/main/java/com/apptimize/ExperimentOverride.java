/*
 * Specializes ExperimentValue with a fixed type, so that code-block choices travel as ordinary
 * values.
 */
package com.apptimize;

/**
 * The value of a code-block test (or a forced variant): the test's name and the name of the
 * variant, which is also the name of the test method to run.
 */
class ExperimentOverride extends ExperimentValue {
    static final String TYPE = "codeBlock";

    ExperimentOverride(String testName, String variantName, boolean useDefault, EventSource source, EventScope scope) {
        // The variant name is stored as the value, which is why methodName reads value().
        super(testName, TYPE, variantName, useDefault, source, scope);
    }

    /** The name of the variant's method in the test. */
    String methodName() {
        Object variant = value();
        // A null value yields a null method name, which callers must handle.
        return variant == null ? null : variant.toString();
    }
}
