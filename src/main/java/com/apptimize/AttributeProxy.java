/*
 * Wraps the SDK manager in a Recorder that turns each recorded value into a typed attribute in the
 * scope that its ConfigScope maps to.
 */
package com.apptimize;

/**
 * Records the values that hooked setters receive as attributes of the SDK manager
 * ({@link AttributeInvoker} calls {@code recorder}).
 */
class AttributeProxy {
    final Recorder recorder;

    AttributeProxy(ApptimizeInstance manager) {
        this.recorder = new Recorder(manager);
    }

    /** Sets one recorded value as an attribute of its scope. */
    static final class Recorder {
        final ApptimizeInstance manager;

        Recorder(ApptimizeInstance manager) {
            this.manager = manager;
        }

        /**
         * Passes the value unchanged to setTypedAttribute; the ConfigScope only decides which
         * attribute scope receives it.
         */
        void record(ConfigScope scope, String attribute, Object value) {
            manager.setTypedAttribute(scope.getScope(), attribute, value);
        }
    }
}
