package com.apptimize;

import android.app.Activity;

/** Work that needs the current activity; run by {@link UiThreadRunner} once there is one. */
interface ActivityCallback {
    void onActivity(Activity activity);
}
