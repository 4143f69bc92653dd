/*
 * Adapts the experiment manager to the tag registry's listener interface: current() returns this
 * same object, and every lookup asks the manager to create fresh request params.
 */
package com.apptimize;

/** Gives the tag registry the experiment manager's current targeting context. */
class FetchListener implements TagsListener, TagsListener.Lookup {
    final ExperimentManager owner;

    FetchListener(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public TagsListener.Lookup current() {
        return this;
    }

    @Override
    public RequestParams lookup(String configName) {
        return owner.createRequestParams();
    }
}
