package com.apptimize;

/** Synthetic access marker: only ever passed as null. */
final class ConfigLoaderAccess {
    private ConfigLoaderAccess() {
    }
}
