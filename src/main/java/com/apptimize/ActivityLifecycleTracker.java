/*
 * Tracks whether the app has any started activity and moves a LifecycleState between ACTIVE,
 * PENDING_INACTIVE and INACTIVE. Activity start and stop calls fill a set of visible activities;
 * when an observer is given, they arrive through a LifecycleBinding. The first start into an empty
 * set runs notifyStarted, and the stop that empties it runs startBackgroundTimer, which arms a
 * debounced task. State changes happen under the object's monitor, while listener callbacks run
 * afterwards outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements LifecycleObserver {
    private static final String tag = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * Copy-on-write, so the unlocked notification loops iterate a snapshot and do not fail if
     * addListener runs at the same time.
     */
    private List<GuardedLifecycleCallbacks> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weak keys let an activity that is garbage-collected drop out without a stop call; duplicates
     * collapse, so starting the same activity twice counts once.
     */
    private Set<Activity> visibleActivities = Collections.newSetFromMap(new WeakHashMap<>());
    private DebouncedTask backgroundTimer;
    private LifecycleState state;
    private final SessionCache dispatcher;

    public ActivityLifecycleTracker(ActivityLifecycleObserver observer, Environment environment, SessionCache dispatcher) {
        this.backgroundTimer = environment.getTimerFactory().createTask(new LifecycleTimeoutTask(this));
        this.state = LifecycleState.INACTIVE;
        this.dispatcher = dispatcher;
        // With a null observer no LifecycleBinding is registered for this tracker.
        if (observer != null) {
            observer.addActivityListener(new LifecycleBinding(this));
        }
    }

    @Override
    public void addListener(ActivityStateListener listener) {
        this.listeners.add(new GuardedLifecycleCallbacks(this.dispatcher, listener));
    }

    @Override
    public synchronized boolean isInactive() {
        return this.state == LifecycleState.INACTIVE;
    }

    final void notifyForeground() {
        boolean run = ComponentLifecycleTracker.skipLoops;
        boolean shouldNotify = false;
        synchronized (this) {
            // Only a pending-inactive tracker reacts: it drops to INACTIVE and notifies
            // onForeground, and in any other state this call does nothing. When skipLoops is set
            // the state still changes but no listener is called.
            if (this.state == LifecycleState.PENDING_INACTIVE) {
                this.state = LifecycleState.INACTIVE;
                shouldNotify = true;
                if (run) {
                    shouldNotify = false;
                }
            }
        }
        if (shouldNotify) {
            for (ActivityStateListener listener : this.listeners) {
                listener.onForeground();
                if (run) {
                    return;
                }
            }
        }
    }

    private synchronized void startBackgroundTimer() {
        // Already pending or inactive means repeated calls neither change state nor re-arm the
        // timer.
        if (this.state == LifecycleState.PENDING_INACTIVE || this.state == LifecycleState.INACTIVE) {
            Logger.verbose(tag, strings[0]);
            return;
        }
        this.state = LifecycleState.PENDING_INACTIVE;
        // becomes inactive once the 600 ms timer fires without a new activity start
        this.backgroundTimer.rescheduleDelayed(600L);

    }

    private void notifyStarted(Activity activity) {
        boolean run = ComponentLifecycleTracker.skipLoops;
        boolean shouldNotify = false;
        synchronized (this) {
            // Case numbers come from the StateMapping table, not from the enum ordinals directly.
            // Case 1 only logs, case 2 sets ACTIVE without notifying, and case 3 sets ACTIVE and
            // notifies onActivityChanged. When skipLoops is set each case falls into the next, so
            // case 1 ends in case 3.
            switch (StateMapping.ordinals[this.state.ordinal()]) {
                case 1:
                    Logger.verbose(tag, strings[1]);
                    if (!run) {
                        break;
                    }
                case 2:
                    this.state = LifecycleState.ACTIVE;
                    if (!run) {
                        break;
                    }
                case 3:
                    this.state = LifecycleState.ACTIVE;
                    shouldNotify = true;
                    break;
                default:
                    break;
            }
        }

        if (shouldNotify) {
            for (ActivityStateListener listener : this.listeners) {
                listener.onActivityChanged(activity);
                if (run) {
                    return;
                }
            }
        }
    }

    final void onActivityStarted(Activity activity) {
        boolean isEmpty;
        synchronized (this) {
            // Emptiness is read before adding and under the same lock, so only the start that
            // turns an empty set non-empty notifies.
            isEmpty = this.visibleActivities.isEmpty();
            this.visibleActivities.add(activity);
        }
        if (isEmpty) {
            this.notifyStarted(activity);
        }
    }

    void onActivityStopped(Activity activity) {
        boolean lastStopped = false;
        synchronized (this) {
            // A stop for an activity that was never added, or has already been collected, is
            // ignored.
            if (!this.visibleActivities.contains(activity)) {
                return;
            }
            this.visibleActivities.remove(activity);
            // Only the stop that leaves the set empty arms the timer; stopping one of two visible
            // activities does nothing further.
            lastStopped = this.visibleActivities.isEmpty();
        }
        if (lastStopped) {
            this.startBackgroundTimer();
        }
    }

    private static final String[] strings;
    // decodes the obfuscated string table
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five masks picked by its index modulo 5, and every
        // result is interned.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

}
