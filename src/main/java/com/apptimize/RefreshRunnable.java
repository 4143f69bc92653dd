/*
 * Adapts Dispatcher.refresh() to a Runnable so a refresh can be scheduled or posted.
 */
package com.apptimize;

class RefreshRunnable implements Runnable
{
    final Dispatcher dispatcher;

    RefreshRunnable(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.refresh();
    }
}
