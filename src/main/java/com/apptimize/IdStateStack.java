package com.apptimize;

import java.util.Set;

/**
 * Extension of {@code StateStack} for keeping track of whether a request id is currently included in the list of ids.
 */
public class IdStateStack extends StateStack<UpdateEvent, Boolean> {

    private final Set<Long> ids;

    /**
     * Construct a stack for keeping track of whether a request id is currently included in the list of ids.
     * @param ids Set of requested ids
     */
    public IdStateStack(Set<Long> ids) {
        super(UpdateEvent.class, false);
        this.ids = ids;
    }

    /**
     * The current state of whether the id should be included or not.
     * @return true if the id should currently be included, otherwise false.
     */
    public boolean getValue() {
        return current();
    }

    /**
     * Request include any ids?
     * @return True if at least one id was included in the request, otherwise false.
     */
    public boolean hasIds() {
        return !this.ids.isEmpty();
    }

    @Override
    protected Boolean convert(UpdateEvent event) {
        return this.ids.contains(event.getId());
    }
}
