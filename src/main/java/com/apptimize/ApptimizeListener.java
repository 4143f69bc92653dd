/*
 * Callbacks that receive an opaque target object for start, change and end notices, plus the
 * activity or view involved.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ApptimizeListener {
    void onActivity(Object target, Activity activity);

    void onEnd(Object target);

    void onStart(Object target);

    void onView(Object target, View view);

    void onChange(Object target);
}
