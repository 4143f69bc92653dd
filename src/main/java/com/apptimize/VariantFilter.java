/*
 * Maps each UpdateEvent the walk enters to the experiment id from getId, passing UpdateEvent.class
 * and null to StateStack.
 */
package com.apptimize;

/** Id of the experiment node the walk is in (null outside any). */
class VariantFilter extends StateStack<UpdateEvent, Long> {
    VariantFilter() {
        super(UpdateEvent.class, null);
    }

    @Override
    protected Long convert(UpdateEvent node) {
        return node.getId();
    }
}
