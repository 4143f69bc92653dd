/*
 * Installs method hooks on activity and fragment lifecycle methods and fans each hooked call out
 * to registered listeners. The constructor hooks Activity-wide methods and whichever fragment base
 * classes the given class loader can load. hookActivity and hookFragmentCreateView add further
 * hooks later for concrete classes. The hook listener objects receive this tracker and call its
 * dispatch methods, which walk copy-on-write listener lists, so listeners can be added from any
 * thread while events are being delivered. Class, method and log strings come from a table that is
 * unmasked when the class loads.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentLifecycleTracker implements ActivityLifecycleObserver {

    /**
     * Read once at the start of each dispatch loop. While it is true, each event reaches only the
     * first listener in the list.
     */
    public static boolean skipLoops;

    private List<ActivityEventListener> activityListeners;
    private List<ApptimizeListener> fragmentListeners;
    /**
     * Masked string table, unmasked by decode during class initialisation, before any constructor
     * runs. Entries are used by fixed index, so reordering them changes which class or method each
     * hook targets.
     */
    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    });
    static final String TAG = ComponentLifecycleTracker.class.getSimpleName();
    /**
     * Per instance, so each tracker logs the missing-hooks notice at most once.
     */
    private boolean reflectionFailureLogged;

    public ComponentLifecycleTracker(ClassLoader classLoader) {
        boolean SKIP = skipLoops;
        // Copy-on-write lists let dispatch iterate over a snapshot while other threads add
        // listeners, with no locking.
        activityListeners = new CopyOnWriteArrayList();
        fragmentListeners = new CopyOnWriteArrayList();
        reflectionFailureLogged = false;
        // Activity hooks are installed before any fragment class is tried, so a missing fragment
        // library cannot stop activity events.
        hookActivityLifecycle();
        String[] fragmentClassNames = {
                STRINGS[0],
                STRINGS[3]
        };
        // Becomes true once any fragment class has loaded, and after that later missing classes
        // are not reported. For example: first class found and second missing gives no log. First
        // class missing (and not the exempt name at index 1) gives one log, whatever happens to
        // the second.
        boolean hookedSupport = false;
        for (String className : fragmentClassNames) {
            try {
                // This flag is set even when hookFragmentClass could not find a method, because
                // that failure is caught inside it and does not reach this loop.
                hookFragmentClass(classLoader.loadClass(className));
                hookedSupport = true;
            } catch (ClassNotFoundException e) {
                if (!hookedSupport && !className.equals(STRINGS[1])) {
                    reportMissingHooks();
                    Logger.warn(TAG, STRINGS[2] + className, e);
                }
            }
            if (SKIP) {
                break;
            }
        }
        if (Logger.enabled) {
            skipLoops = !SKIP;
        }
    }

    /**
     * Setup the activity state listener
     */
    private void hookActivityLifecycle() {
        try {
            // All four lookups share one try block, so if one method is missing, none of the hooks
            // after it are installed.
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(Activity.class, STRINGS[17]),
                    new ActivityCreatedHook(this));
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(Activity.class, STRINGS[18]),
                    new ActivityMethodHandler(this));
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(Activity.class, STRINGS[19]),
                    new ActivityPausedHook(this));
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(Activity.class, STRINGS[16]),
                    new ActivityDestroyedHook(this));
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[15], e);
        }
    }

    /**
     * Installs hooks on the given activity's class.
     *
     * @param activity the activity to hook
     */
    @Override
    public void hookActivity(Activity activity) {
        try {
            // This lookup starts from the activity's runtime class, not from Activity. The second
            // hook instead targets Activity itself, using the overload that takes a Bundle.
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(activity.getClass(), STRINGS[6]),
                    new ActivityStoppedHook(this));

            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(Activity.class, STRINGS[4], Bundle.class),
                    new ActivityBundleHook(this));
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[5], e);
        }
    }

    private void hookFragmentClass(Class<?> cls) {
        try {
            // Unlike the other three, this hooked method takes an Activity argument, and it is
            // registered through addListenerIfAbsent rather than the NoArgs variant.
            HookRegistry.addListenerIfAbsent(MethodFinder.findMethod(cls, STRINGS[10], Activity.class),
                    new FragmentAttachHook(this));
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(cls, STRINGS[9]),
                    new FragmentStartedHook(this));
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(cls, STRINGS[7]),
                    new FragmentCreatedHook(this));
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(cls, STRINGS[8]),
                    new FragmentDestroyedHook(this));
        } catch (NoSuchMethodException e) {
            // A missing method in a loaded fragment class both triggers the one-time notice and
            // logs an error.
            reportMissingHooks();
            Logger.error(TAG, STRINGS[11], e);
        }
    }

    void hookFragmentCreateView(Object fragment) {
        try {
            // Looked up from the fragment's runtime class with (LayoutInflater, ViewGroup, Bundle)
            // parameters, so the hook is installed per concrete fragment class. The fragment must
            // be non-null.
            HookRegistry.addListenerIfAbsentNoArgs(MethodFinder.findMethod(fragment.getClass(), STRINGS[13],
                            LayoutInflater.class, ViewGroup.class, Bundle.class),
                    new FragmentViewCreatedHook(this));
        } catch (NoSuchMethodException e) {
            reportMissingHooks();
            Logger.error(TAG, STRINGS[14], e);
        }
    }

    @Override
    public void addActivityListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    @Override
    public void addFragmentListener(ApptimizeListener listener) {
        fragmentListeners.add(listener);
    }

    final void dispatchCreated(Activity activity) {
        boolean SKIP = skipLoops;
        // skipLoops is copied before the loop, so a change made during delivery does not affect
        // this event. Every dispatch method below follows the same pattern.
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityCreated(activity);
            if (SKIP) {
                break;
            }
        }
    }

    void dispatchStarted(Activity activity) {
        boolean SKIP = skipLoops;
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityStarted(activity);
            if (SKIP) {
                break;
            }
        }
    }

    final void dispatchResumed(Activity activity) {
        boolean SKIP = skipLoops;
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityResumed(activity);
            if (SKIP) {
                break;
            }
        }
    }

    void dispatchPaused(Activity activity) {
        boolean SKIP = skipLoops;
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityPaused(activity);
            if (SKIP) {
                break;
            }
        }
    }

    void dispatchStopped(Activity activity) {
        boolean SKIP = skipLoops;
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityStopped(activity);
            if (SKIP) {
                break;
            }
        }
    }

    final void dispatchDestroyed(Activity activity) {
        boolean SKIP = skipLoops;
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityDestroyed(activity);
            if (SKIP) {
                break;
            }
        }
    }

    /**
     * Fragment events use their own listener list. Fragments are passed as plain Objects because
     * the hooked fragment classes are only known through the class loader.
     */
    void dispatchFragmentActivityAttached(Object fragment, Activity activity) {
        boolean SKIP = skipLoops;
        for (ApptimizeListener listener : fragmentListeners) {
            listener.onActivity(fragment, activity);
            if (SKIP) {
                break;
            }
        }
    }

    void dispatchFragmentCreated(Object fragment) {
        boolean SKIP = skipLoops;
        for (ApptimizeListener listener : fragmentListeners) {
            listener.onChange(fragment);
            if (SKIP) {
                break;
            }
        }
    }

    void dispatchFragmentStarted(Object fragment) {
        boolean SKIP = skipLoops;
        for (ApptimizeListener listener : fragmentListeners) {
            listener.onStart(fragment);
            if (SKIP) {
                break;
            }
        }
    }

    void dispatchFragmentDestroyed(Object fragment) {
        boolean SKIP = skipLoops;
        for (ApptimizeListener listener : fragmentListeners) {
            listener.onEnd(fragment);
            if (SKIP) {
                break;
            }
        }
    }

    void dispatchFragmentViewCreated(Object fragment, View view) {
        boolean SKIP = skipLoops;
        for (ApptimizeListener listener : fragmentListeners) {
            listener.onView(fragment, view);
            if (SKIP) {
                break;
            }
        }
    }

    private void reportMissingHooks() {
        if (!reflectionFailureLogged) {
            Logger.info(TAG, STRINGS[12]);
            reflectionFailureLogged = true;
        }
    }

    // Strings are stored XOR-masked and unmasked once when the class loads.
    private static String[] decode(String[] encoded) {
        // Works in place: each entry is replaced by its unmasked, interned form, and the same
        // array is returned.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Each character is XORed with a mask chosen by its position in the string.
                // Applying XOR twice restores a value, so the same routine both masks and unmasks.
                chars[j] = (char) (chars[j] ^ mask(j));
            }
            // intern() returns the canonical instance, so these strings are shared with equal
            // string constants.
            encoded[i] = new String(chars).intern();
        }
        return encoded;
    }

    private static int mask(int position) {
        // Five masks repeat by position. For example, position 7 gives 7 % 5 = 2 and mask 17, the
        // same mask as position 2.
        switch (position % 5) {
            case 0:
                return 63;
            case 1:
                return 123;
            case 2:
                return 17;
            case 3:
                return 109;
            default:
                return 83;
        }
    }
}
