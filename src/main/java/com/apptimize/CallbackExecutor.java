package com.apptimize;

public class CallbackExecutor implements TaskScheduler {
    StateHolder callbackHandler;
    public static boolean tracing = false;

    public CallbackExecutor(StateHolder callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void enqueueAtFront(TaskQueueId queueId, Runnable task) {
        if (queueId instanceof ChangeEvent) {
            ConfigBuilder configBuilder = ConfigBuilder.defaults();
            ((ChangeEvent) queueId).apply(new RequestPipeline(new ConfigCollector(this, configBuilder)));
            this.callbackHandler.setState(configBuilder.build());
        }
        task.run();
    }

    @Override
    public void enqueue(TaskQueueId queueId, Runnable task) {
        task.run();
    }
}
