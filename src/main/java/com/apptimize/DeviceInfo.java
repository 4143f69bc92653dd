package com.apptimize;

/** Device model and OS version sent with server requests. */
class DeviceInfo {
    final String name;
    final String osVersion;

    DeviceInfo(String name, String osVersion) {
        this.name = name;
        this.osVersion = osVersion;
    }
}
