package com.apptimize;

public class CallbackExecutor implements DataProvider {
    StateHolder callbackHandler;
    public static boolean tracing = false;

    public CallbackExecutor(StateHolder callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void enqueueAtFront(DataSource queueId, Runnable task) {
        if (queueId instanceof ChangeEvent) {
            ConfigBuilder configBuilder = ConfigBuilder.defaults();
            ((ChangeEvent) queueId).apply(new RequestPipeline(new GatedEventListener(configBuilder)));
            this.callbackHandler.setState(configBuilder.build());
        }
        task.run();
    }

    @Override
    public void enqueue(DataSource queueId, Runnable task) {
        task.run();
    }
}
