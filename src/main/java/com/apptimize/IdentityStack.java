package com.apptimize;

/**
 * Subclass of StateStack which keeps track of UpdateEvents as they arrive and are processed.
 */
class IdentityStack extends StateStack<UpdateEvent, UpdateEvent> {

    public IdentityStack() {
        super(UpdateEvent.class, null);
    }

    @Override
    protected UpdateEvent convert(final UpdateEvent event) {
        return event;
    }

}
