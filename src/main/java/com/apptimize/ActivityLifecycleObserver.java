/*
 * Contract for hooking an activity and registering activity and fragment listeners.
 * ComponentLifecycleTracker is the implementation that setup installs.
 */
package com.apptimize;

import android.app.Activity;

/** Tracker of activity and fragment lifecycles (through method hooks). */
interface ActivityLifecycleObserver {
    void hookActivity(Activity activity);

    void addActivityListener(ActivityEventListener listener);

    void addFragmentListener(ApptimizeListener listener);
}
