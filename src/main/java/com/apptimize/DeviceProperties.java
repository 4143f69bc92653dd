/*
 * Builds a ConfigHolder from a fresh map of the device model, manufacturer, OS release, SDK level,
 * default locale and package name, plus the app version when it is available.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Collects the device and app properties that targeting conditions can test. */
final class DeviceProperties {
    private DeviceProperties() {
    }

    static ConfigHolder collect(Context context, Environment environment) {
        Map<String, Object> values = new HashMap<>();
        values.put("deviceModel", EnvironmentUtils.getDeviceModelName());
        values.put("deviceManufacturer", Build.MANUFACTURER);
        values.put("osVersion", Build.VERSION.RELEASE);
        values.put("sdkInt", Build.VERSION.SDK_INT);
        values.put("locale", Locale.getDefault().toString());
        values.put("packageName", context.getPackageName());
        String appVersion = EnvironmentUtils.getVersionName(context);
        // When getVersionName returns null, appVersion is left out rather than stored as null, so
        // conditions see the key as absent.
        if (appVersion != null) {
            values.put("appVersion", appVersion);
        }
        return new ConfigHolder(values);
    }
}
