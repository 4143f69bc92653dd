/*
 * Android binding callback for a ServiceBridge. A delivered binder becomes the bridge's Messenger,
 * and a missing binder or a lost connection both go to the bridge's onUnbind.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/** Connects the bridge to the sync service and says hello once bound. */
class ServiceConnectionImpl implements ServiceConnection {
    final ServiceBridge owner;

    ServiceConnectionImpl(ServiceBridge owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) {
            // the service gave no binder (bound before setup): bind again on the next send
            owner.onUnbind();
            return;
        }
        // Set before sendHello, so the bridge already holds the Messenger when it greets.
        owner.remote = new Messenger(service);
        owner.sendHello();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.onUnbind();
    }
}
