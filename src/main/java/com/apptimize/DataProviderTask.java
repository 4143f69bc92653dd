/*
 * Chains the providers of a snapshot so that each one handles the config before the next, and runs
 * the task only after the last provider calls back. Each step is a new instance one index further
 * on. The steps share only the snapshot, the task and the config.
 */
package com.apptimize;

/**
 * Runs the task once every data provider has handled the config in turn
 * ({@link DataProvider#enqueue}): provider i gets a callback that hands on to provider i + 1.
 */
class DataProviderTask implements Runnable {
    final ListSnapshot<DataProvider> providers;
    final Runnable task;
    final DataSource dataSource;
    final boolean atFront;
    final int index;

    DataProviderTask(ListSnapshot<DataProvider> providers, Runnable task, DataSource dataSource) {
        this(providers, task, dataSource, false, 0);
    }

    /** With atFront, each provider gets the config through {@link DataProvider#enqueueAtFront}. */
    DataProviderTask(ListSnapshot<DataProvider> providers, Runnable task, DataSource dataSource, boolean atFront,
                     int index) {
        this.providers = providers;
        this.task = task;
        this.dataSource = dataSource;
        this.atFront = atFront;
        this.index = index;
    }

    @Override
    public void run() {
        // This is also the case for an empty snapshot, where the task runs at once. With two
        // providers, step 0 hands step 1 to provider 0, step 1 hands step 2 to provider 1, and
        // step 2 runs the task.
        if (index >= providers.size()) {
            task.run();
            return;
        }
        DataProviderTask next = new DataProviderTask(providers, task, dataSource, atFront, index + 1);
        if (atFront) {
            providers.get(index).enqueueAtFront(dataSource, next);
        } else {
            providers.get(index).enqueue(dataSource, next);
        }
    }
}
