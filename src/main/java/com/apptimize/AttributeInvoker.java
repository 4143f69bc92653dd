/*
 * A listener that, when invoked for a method call, passes the call's first argument to the owner's
 * recorder along with the stored scope and attribute name.
 */
package com.apptimize;

import java.lang.reflect.Method;

class AttributeInvoker extends Listener {
    final ConfigScope namespace;
    final String attribute;
    final AttributeProxy owner;

    AttributeInvoker(AttributeProxy owner, ConfigScope namespace, String attribute) {
        this.owner = owner;
        this.namespace = namespace;
        this.attribute = attribute;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        // Calls with an empty args array throw ArrayIndexOutOfBoundsException here.
        this.owner.recorder.record(this.namespace, this.attribute, args[0]);
    }
}
