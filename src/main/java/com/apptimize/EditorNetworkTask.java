/*
 * Reads the SDK's static manager and connectivity on each run and does nothing while either is
 * null. When a message handler exists, its muted state is set from the current network state.
 */
package com.apptimize;

/**
 * Runs on every change of the default network: the editor connection is muted while the
 * device is offline (as the MessageHandler was created) and reconnects when it is back.
 */
class EditorNetworkTask implements Runnable {
    @Override
    public void run() {
        ApptimizeInstance manager = Apptimize.manager;
        Connectivity connectivity = Apptimize.connectivity;
        if (manager == null || connectivity == null) {
            return;
        }
        MessageHandler messageHandler = manager.getMessageHandler();
        if (messageHandler != null) {
            messageHandler.setMuted(connectivity.getNetworkState());
        }
    }
}
