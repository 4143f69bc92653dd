/*
 * Lists the child views of a wrapped ViewGroup that the instrumentor chooses to track, turning
 * each chosen child into a ViewNode through the instrumentor. The constructor rejects roots that
 * ViewUtils does not support and holds the group only through a weak reference, so collection
 * returns an empty list once the group is gone. For each tracked child, a one-argument method
 * taking a View is looked up reflectively on the group's class, and it supplies the integer index
 * passed to track. The Method is cached after the first successful lookup.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewChildCollector extends ViewNodeController {
    public ViewChildCollector(ViewGroup root, Experiment parent, Integer index, Instrumentor instrumentor) {
        // The super constructor runs before the support check, so it executes even for a root that
        // is then rejected.
        super(root, parent, index, instrumentor);
        if (!ViewUtils.isSupported(root)) {
            throw new IllegalArgumentException(messages[5]);
        }
        else {
            this.viewGroupRef = new WeakReference<>((ViewGroup) root);
            this.viewTracker = instrumentor;
        }
    }

    @Override
    protected List<ViewNode> collectChildren() {
        boolean trackAll = Instrumentor.enabled;
        List<ViewNode> collectChildren = new ArrayList();
        // The referent may already be cleared, and the null check covers that case.
        ViewGroup viewGroupRef = (ViewGroup) this.viewGroupRef.get();
        if (viewGroupRef == null) {
            return collectChildren;
        }
        int childCount = viewGroupRef.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroupRef.getChildAt(i);
            if (this.viewTracker.shouldTrack(child) || trackAll) {
                try {
                    // The method is resolved against the runtime class of the group and reused for
                    // later children and calls. A second name is tried if the first is absent. If
                    // both lookups fail, the cache stays null and the next child retries the
                    // lookup.
                    if (this.cachedMethod == null) {
                        try {
                            this.cachedMethod = viewGroupRef.getClass().getMethod(
                                    messages[3],
                                    View.class);
                        } catch (NoSuchMethodException e) {
                            this.cachedMethod = viewGroupRef.getClass().getMethod(
                                    messages[0], View.class);
                        }
                    }
                    // The invoked method must return an Integer, and its value becomes the index
                    // passed to track for this child.
                    int index = ((Integer) this.cachedMethod.invoke(viewGroupRef, new Object[]{child})).intValue();
                    collectChildren.add(this.viewTracker.track(child, this, Integer.valueOf(index)));
                } catch (NoSuchMethodException ex) {
                    // Each reflection failure is logged and skips only the current child, so
                    // collection continues with the next one.
                    Logger.info(TAG2, messages[4]);
                } catch (IllegalAccessException ex) {
                    Logger.error(TAG2, messages[2], ex);
                } catch (InvocationTargetException ex) {
                    Logger.error(TAG2, messages[1], ex);
                }

            }
            if (trackAll) {
                break;
            }
        }
        return collectChildren;
    }

    /**
     * Kept per instance and never cleared.
     */
    private Method cachedMethod = null;


    private final Instrumentor viewTracker;
    /**
     * A weak reference, so this collector does not keep the view hierarchy alive.
     */
    private final WeakReference<ViewGroup> viewGroupRef;

    private static final String TAG2 = ViewChildCollector.class.getSimpleName();

    private static final String[] messages = { (new String("")).intern(),
                                               (new String("")).intern(),
                                               (new String("")).intern(),
                                               (new String("")).intern(),
                                               (new String("")).intern(),
                                               (new String("")).intern() };

    static {
        // Each entry is XOR-decoded in place with a repeating five-value key
        for (int n = 0; n < messages.length; n++) {
            char[] chars = messages[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                // The key cycles by position, so index 5 wraps back to 97.
                int key = index % 5 == 0 ? 97 : index % 5 == 1 ? 84 : index % 5 == 2 ? 124 : index % 5 == 3 ? 112 : 57;
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            messages[n] = new String(chars).intern();
        }
    }
}
