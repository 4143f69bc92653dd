/*
 * Fans Android's Activity lifecycle callbacks out to the ActivityEventListener objects in the
 * outer ActivityLifecycleMonitor's listeners, in iteration order. Each handler passes only the
 * Activity on, so no Bundle argument ever reaches a listener. Every handler returns at once when
 * listeners is empty.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    final ActivityLifecycleMonitor outer;

    LifecycleDispatcher(ActivityLifecycleMonitor outer) {
        this.outer = outer;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The raw iterator's elements are cast, so any other object in listeners throws
        // ClassCastException, and a listener that throws stops delivery to those after it.
        Iterator iterator = this.outer.listeners.iterator();

        // With hasNext checked at the top, the do-while acts as a plain loop; when
        // ComponentLifecycleTracker.skipLoops is true it stops after the first listener, and every
        // handler below follows the same shape.
        do {
            if(!iterator.hasNext()) {
                break;
            }

            ActivityEventListener listener = (ActivityEventListener)iterator.next();
            listener.onActivityCreated(activity);
        } while(!ComponentLifecycleTracker.skipLoops);

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Iterator iterator = this.outer.listeners.iterator();

        do {
            if(!iterator.hasNext()) {
                break;
            }

            ActivityEventListener listener = (ActivityEventListener)iterator.next();
            listener.onActivityStarted(activity);
        } while(!ComponentLifecycleTracker.skipLoops);

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Iterator iterator = this.outer.listeners.iterator();

        do {
            if(!iterator.hasNext()) {
                break;
            }

            ActivityEventListener listener = (ActivityEventListener)iterator.next();
            listener.onActivityResumed(activity);
        } while(!ComponentLifecycleTracker.skipLoops);

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Iterator iterator = this.outer.listeners.iterator();

        do {
            if(!iterator.hasNext()) {
                break;
            }

            ActivityEventListener listener = (ActivityEventListener)iterator.next();
            listener.onActivityPaused(activity);
        } while(!ComponentLifecycleTracker.skipLoops);

    }

    @Override
    public void onActivityStopped(Activity activity) {
        Iterator iterator = this.outer.listeners.iterator();

        do {
            if(!iterator.hasNext()) {
                break;
            }

            ActivityEventListener listener = (ActivityEventListener)iterator.next();
            listener.onActivityStopped(activity);
        } while(!ComponentLifecycleTracker.skipLoops);

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Iterator iterator = this.outer.listeners.iterator();

        do {
            if(!iterator.hasNext()) {
                break;
            }

            ActivityEventListener listener = (ActivityEventListener)iterator.next();
            // outState is not passed on, so listeners cannot add saved state through this path.
            listener.onActivitySaveInstanceState(activity);
        } while(!ComponentLifecycleTracker.skipLoops);

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Iterator iterator = this.outer.listeners.iterator();

        do {
            if(!iterator.hasNext()) {
                break;
            }

            ActivityEventListener listener = (ActivityEventListener)iterator.next();
            listener.onActivityDestroyed(activity);
        } while(!ComponentLifecycleTracker.skipLoops);

    }
}
