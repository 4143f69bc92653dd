/*
 * Immutable holder of the DataSource a loaded config was read from, returned by getConfig().
 */
package com.apptimize;

/** Describes a loaded config: the config it was read from. */
class MetaMetaData {
    private final DataSource config;

    MetaMetaData(DataSource config) {
        this.config = config;
    }

    DataSource getConfig() {
        return config;
    }
}
