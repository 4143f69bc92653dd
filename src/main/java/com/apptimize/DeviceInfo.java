/*
 * Holds a device name passed to the constructor.
 */
package com.apptimize;

/** Device model and OS version sent with server requests. */
class DeviceInfo {
    final String name;

    DeviceInfo(String name, String osVersion) {
        this.name = name;
    }
}
