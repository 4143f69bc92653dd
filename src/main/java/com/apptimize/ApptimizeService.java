/*
 * Hands out the binder through which the app's other processes reach the sync channel, building
 * that channel on the first bind from the environment that setup created.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The bound service that relays store calls between the app's processes. */
public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    private SyncChannel channel;

    @Override
    public synchronized IBinder onBind(Intent intent) {
        if (channel == null) {
            Environment environment = Apptimize.environment;
            if (environment == null) {
                Logger.warn(TAG, "Bound before setup");
                // Returning null gives the client no binder, and because channel stays null, a
                // bind after setup builds the channel then.
                return null;
            }
            channel = new ProcessSyncHandler(environment.getServiceProvider(), this, environment.getDiagnostics());
        }
        return channel.getMessenger().getBinder();
    }
}
