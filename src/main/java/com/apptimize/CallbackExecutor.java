/*
 * Runs every task at once on the calling thread. enqueueAtFront first checks for a ChangeEvent
 * source; for one, it builds a configuration from defaults, applies the event to it and passes the
 * result to the held StateHolder, then runs the task.
 */
package com.apptimize;

public class CallbackExecutor implements DataProvider {
    StateHolder callbackHandler;
    public static boolean tracing = false;

    public CallbackExecutor(StateHolder callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void enqueueAtFront(DataSource dataSource, Runnable task) {
        if (dataSource instanceof ChangeEvent) {
            ConfigBuilder configBuilder = ConfigBuilder.defaults();
            ((ChangeEvent) dataSource).apply(new RequestPipeline(new GatedEventListener(configBuilder)));
            this.callbackHandler.update(configBuilder.build());
        }
        task.run();
    }

    @Override
    public void enqueue(DataSource dataSource, Runnable task) {
        task.run();
    }
}
