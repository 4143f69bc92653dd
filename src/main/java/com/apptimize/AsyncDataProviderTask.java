/*
 * Fixes two constructor arguments of DataProviderTask, true and 0, and passes the rest straight
 * through; all behaviour lives in the superclass.
 */
package com.apptimize;

/**
 * Like {@link DataProviderTask}, but each provider gets the config first in line
 * ({@link DataProvider#enqueueAtFront}) and may finish its work (e.g. loading assets)
 * before it hands on.
 */
class AsyncDataProviderTask extends DataProviderTask {
    AsyncDataProviderTask(ListSnapshot<DataProvider> providers, Runnable task, DataSource dataSource) {
        super(providers, task, dataSource, true, 0);
    }
}
