/*
 * Holds the app hash under a lock. A null value is stored as an empty string, so getAppHash never
 * returns null.
 */
package com.apptimize;

/** The app's pairing record: the hash of its signing certificate, checked against the app key. */
class AppInfo {
    private String appHash = "";

    AppInfo() {
    }

    synchronized void setAppHash(String appHash) {
        this.appHash = appHash == null ? "" : appHash;
    }

    synchronized String getAppHash() {
        return appHash;
    }
}
