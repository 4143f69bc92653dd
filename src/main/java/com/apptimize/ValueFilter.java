/*
 * Maps each UpdateEvent the walk enters to true when it has no variant id and to false otherwise,
 * passing UpdateEvent.class and false to StateStack.
 */
package com.apptimize;

/** Whether the walk is in an experiment node that sets plain values (a node without a variant). */
class ValueFilter extends StateStack<UpdateEvent, Boolean> {
    ValueFilter() {
        super(UpdateEvent.class, false);
    }

    @Override
    protected Boolean convert(UpdateEvent node) {
        return node.getVariantId() == null;
    }
}
