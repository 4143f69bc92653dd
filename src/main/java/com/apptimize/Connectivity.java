/*
 * Reports whether the device is known to be offline and watches the default network. It runs the
 * observer whenever the default network becomes available or is lost. Any failure to reach the
 * system service makes it report online, so requests are still attempted.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Network state for the request code: whether the device is known to be offline.
 * It follows the default network and runs the observer on every change.
 */
class Connectivity {
    static final String TAG = Connectivity.class.getSimpleName();

    private final ConnectivityManager manager;
    private final Runnable observer;

    Connectivity(Context context, Runnable observer, Environment environment) {
        // Prefers the given context's application context and falls back to the environment's
        // context when none is given. If both are missing, manager stays null and every check
        // reports online.
        Context appContext = context != null ? context.getApplicationContext() : environment.getContext();
        this.manager = appContext == null ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.observer = observer;
        if (manager != null) {
            try {
                // registerDefaultNetworkCallback needs API 24. A missing network-state permission
                // surfaces as a SecurityException, which this RuntimeException catch covers.
                manager.registerDefaultNetworkCallback(new NetworkWatcher(this));
            } catch (RuntimeException e) {
                // Without the network-state permission no changes are reported.
                Logger.warn(TAG, "cannot watch network changes", e);
            }
        }
    }

    /** True only when the device is known to have no connected network. */
    boolean isOffline() {
        if (manager == null) {
            // No manager means the state is unknown, which is treated as online so that requests
            // are still tried.
            return false;
        }
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network and an active network that is not connected both count as offline.
            return info == null || !info.isConnected();
        } catch (RuntimeException e) {
            // Unknown state (e.g. permission missing): let the request try.
            return false;
        }
    }

    /** The state handed to the editor connection: true while offline. */
    boolean getNetworkState() {
        return isOffline();
    }

    void onNetworkChanged() {
        if (observer != null) {
            // The observer is optional. It runs on the thread that delivers the network callback,
            // which is not necessarily the main thread.
            observer.run();
        }
    }

    /** Forwards default-network changes to the owner. */
    static class NetworkWatcher extends ConnectivityManager.NetworkCallback {
        final Connectivity owner;

        NetworkWatcher(Connectivity owner) {
            this.owner = owner;
        }

        @Override
        public void onAvailable(Network network) {
            // Gaining and losing the default network trigger the same observer, so the observer
            // has to call isOffline itself to learn which happened.
            owner.onNetworkChanged();
        }

        @Override
        public void onLost(Network network) {
            owner.onNetworkChanged();
        }
    }
}
