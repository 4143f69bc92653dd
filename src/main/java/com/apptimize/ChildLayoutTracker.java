/*
 * Builds the tracked child nodes of a ViewGroup for a view node controller. Before walking the
 * children, it uses reflection on the first child's layout params to check for two declared
 * fields. The results go into static flags that every instance shares, and the walk is skipped
 * unless the first field was found. Each child the Instrumentor accepts, or every child in debug
 * mode, is passed to Instrumentor.track with an index. That index is the child's position, or an
 * int read reflectively from a named field of its layout params when the second probed field
 * exists.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ChildLayoutTracker extends ViewNodeController
{
    private static final String[] strings = { decode(""), // 0
            decode(""), // 1
            decode(""), // 2
            decode(""), // 3
            decode(""), // 4
            decode(""), // 5
            decode(""), // 6
    };

    private static final String className = ChildLayoutTracker.class.getSimpleName();

    /**
     * Static, so the latest probe result is shared by all trackers. It stays null until a group
     * with children has been probed, and collectChildren returns nothing in that state.
     */
    private static Boolean primaryFieldMissing = null; // Unknown until the layout params have been probed
    /**
     * Starts true and is overwritten by each probe of a non-empty group. While it is true, child
     * indexes come from the layout params instead of the child's position.
     */
    private static Boolean altFieldFound = true;

    /**
     * Decides which children are tracked and builds their ViewNode. The same object is also passed
     * to the superclass.
     */
    private Instrumentor filter;

    public ChildLayoutTracker(View view, Experiment experiment, Integer index, Instrumentor filter) {
        super(view, experiment, index, filter);
        this.filter = filter;
    }

    @Override
    protected List<ViewNode> collectChildren() {
        boolean debug = Instrumentor.debug;

        List<ViewNode> result = new ArrayList<>();
        View child = null;

        // The view is held through a reference that may have been cleared. A cleared view, or one
        // that is not a ViewGroup, yields an empty list.
        View realView = getViewReference().get();
        if (realView == null || !(realView instanceof ViewGroup)) {
            return result;
        }
        ViewGroup group = (ViewGroup) realView;

        // Probing refreshes the shared flags from this group's first child. An empty group leaves
        // them as they were.
        probeLayoutParams(group);

        if (!hasProbeResult()) {
            return result;
        }

        // Declared outside the loop so the error log can name the layout params class. It stays
        // null until a layout params object has been read, and the message then uses a fixed text
        // instead.
        ViewGroup.LayoutParams lp = null;
        for (int i = 0, n = group.getChildCount(); i < n ; i++) {
            try {
                child = group.getChildAt(i);
                // Only track children accepted by the filter
                if (filter.shouldTrack(child) || debug) {
                    // Defaults to the child's position, so the third child gets 2, unless its
                    // layout params supply a value.
                    int yIndex = i;
                    if (altFieldFound) {
                        lp = child.getLayoutParams();
                        // getDeclaredField only sees fields declared on the params' own class, not
                        // inherited ones. A params class without the field throws, and that child
                        // is logged and left out of the result.
                        Field field = lp.getClass().getDeclaredField(strings[3]);
                        field.setAccessible(true);
                        yIndex = field.getInt(lp);
                    }
                    result.add(filter.track(child, this, yIndex));
                }
            }
            catch (Exception e) {
                // A failure for one child is logged with its position and the child count, and the
                // loop continues with the next child.
                Logger.error(ChildLayoutTracker.className, strings[1]
                        + i
                        + strings[0]
                        + n
                        + " "
                        + (lp == null
                        ? strings[2]
                        : lp.getClass().getName()),
                        e);
            }

            // In debug mode only the first child is visited.
            if (debug) {
                break;
            }
        }
        return result;
    }

    /**
     * Attempts to probe basic properties of layout.
     * This info is used to decide which features we should track.
     */
    private void probeLayoutParams(ViewGroup group) {
        // With no children there is nothing to inspect, so both flags keep their earlier values.
        if (group.getChildCount() > 0) {
            try {
                View childView = group.getChildAt(0);
                ViewGroup.LayoutParams lp = childView.getLayoutParams();
                // Only whether the lookup succeeds matters; the returned Field is discarded.
                lp.getClass().getDeclaredField(strings[4]);
                primaryFieldMissing = false;
            }
            catch (Exception e) {
                primaryFieldMissing = true;
                Logger.info(className, strings[5]);
            }

            try {
                View childView = group.getChildAt(0);
                ViewGroup.LayoutParams lp = childView.getLayoutParams();
                lp.getClass().getDeclaredField(strings[6]);
                altFieldFound = true;
            }
            catch (Exception e) {
                altFieldFound = false;
            }
        }
    }

    /**
     * True only after a probe found the first field. Both null (never probed) and true (field
     * missing) make it false.
     */
    private boolean hasProbeResult() {
        return primaryFieldMissing != null
                && primaryFieldMissing == false;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // XORs each character with a key chosen by its position modulo 5, so the same call both
        // encodes and decodes. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
