package com.apptimize;

import android.app.Activity;

/**
 * Callback set with one method per activity lifecycle stage. ActivityLifecycleMonitor keeps such
 * listeners in its list, and TrackerForwarder is one of them.
 */
interface ActivityEventListener {

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
