package com.apptimize;

/**
 * Runs the task once every data provider has handled the config in turn
 * ({@link DataProvider#enqueue}): provider i gets a callback that hands on to provider i + 1.
 */
class DataProviderTask implements Runnable {
    final ListSnapshot<DataProvider> providers;
    final Runnable task;
    final DataSource dataSource;
    final int index;

    DataProviderTask(ListSnapshot<DataProvider> providers, Runnable task, DataSource dataSource) {
        this(providers, task, dataSource, 0);
    }

    private DataProviderTask(ListSnapshot<DataProvider> providers, Runnable task, DataSource dataSource, int index) {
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
        providers.get(index).enqueue(dataSource, new DataProviderTask(providers, task, dataSource, index + 1));
    }
}
