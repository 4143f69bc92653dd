/*
 * Bundles the app hash, the fetcher and a shared AtomicBoolean for one signature check, and on run
 * hands itself to a new CheckRunner. Whoever supplied checkPassed reads the outcome from it.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Verifies the app's signing hash with the server; the response handler sets
 * {@link #checkPassed} when the server confirms it.
 */
class SignatureCheckTask implements Runnable {
    final String appHash;
    final ConfigFetcher configFetcher;
    final AtomicBoolean checkPassed;

    SignatureCheckTask(String appHash, ConfigFetcher configFetcher, Context context, Environment environment,
                       AtomicBoolean checkPassed) {
        this.appHash = appHash;
        this.configFetcher = configFetcher;
        this.checkPassed = checkPassed;
    }

    @Override
    public void run() {
        new CheckRunner(this).run();
    }
}
