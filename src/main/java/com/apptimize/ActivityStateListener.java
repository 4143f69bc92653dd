/*
 * Receives callbacks when an activity changes or resumes and when the app comes to the foreground.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityStateListener {

    void onActivityChanged(Activity activity);

    void onForeground();

    void onActivityResumed(Activity activity);
}
