package com.apptimize;

/**
 * Like {@link DataProviderTask}, but each provider gets the config first in line
 * ({@link DataProvider#enqueueAtFront}) and may finish its work (e.g. loading assets)
 * before it hands on.
 */
class AsyncDataProviderTask implements Runnable {
    final ListSnapshot<DataProvider> providers;
    final Runnable task;
    final DataSource dataSource;
    final int index;

    AsyncDataProviderTask(ListSnapshot<DataProvider> providers, Runnable task, DataSource dataSource) {
        this(providers, task, dataSource, 0);
    }

    private AsyncDataProviderTask(ListSnapshot<DataProvider> providers, Runnable task, DataSource dataSource, int index) {
        this.providers = providers;
        this.task = task;
        this.dataSource = dataSource;
        this.index = index;
    }

    @Override
    public void run() {
        if (index >= providers.size()) {
            task.run();
            return;
        }
        providers.get(index).enqueueAtFront(dataSource, new AsyncDataProviderTask(providers, task, dataSource, index + 1));
    }
}
