/*
 * When run, gets the ViewState for an object's content view, hands that object's elements to the
 * experiment manager as records, and then attaches listeners to the content using that state.
 */
package com.apptimize;

import android.view.View;

/** An object (e.g. a fragment) showed its view: instrument it and send its elements. */
class ObjectShownTask implements Runnable {
    final ActivityViewManager owner;
    final Object object;
    final View content;
    final Integer instanceId;

    ObjectShownTask(ActivityViewManager owner, Object object, View content, Integer instanceId) {
        this.owner = owner;
        this.object = object;
        this.content = content;
        this.instanceId = instanceId;
    }

    @Override
    public void run() {
        // instanceId may be null; it is passed as given to both the state and the element lookups.
        ViewState state = owner.getObjectState(object, content, instanceId);
        owner.experimentManager.addRecords(owner.getObjectElements(object, instanceId));
        owner.attachListeners(state, content);
    }
}
