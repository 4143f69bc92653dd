/*
 * Forwards named events to the manager's trackEvent. On register, the bridge is installed on the
 * hub before the hub's queue is drained, and every drained name is then tracked in order.
 */
package com.apptimize;

import android.content.Context;

/** Imports events from other analytics into the SDK as tracked events. */
class ThirdPartyEventBridge {
    static final String TAG = ThirdPartyEventBridge.class.getSimpleName();

    final ApptimizeInstance manager;

    private ThirdPartyEventBridge(ApptimizeInstance manager) {
        this.manager = manager;
    }

    static ThirdPartyEventBridge create(Context context, ApptimizeInstance manager) {
        return new ThirdPartyEventBridge(manager);
    }

    /** From now on the hub's events go to the manager. */
    void register(Apptimize.EventHub hub) {
        hub.setBridge(this);
        // Installing the bridge first sends events raised from now on straight here, while drain
        // hands over those queued earlier.
        for (String name : hub.drain()) {
            track(name);
        }
    }

    void track(String name) {
        // With no manager, each event is logged and dropped.
        if (manager == null) {
            Logger.warn(TAG, "no manager for event");
            return;
        }
        manager.trackEvent(name);
    }
}
