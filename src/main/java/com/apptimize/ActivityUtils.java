/*
 * Static view helpers for activities: finding an activity's root content view, and reading a
 * view's parent offset and its index among siblings. Each helper reads the view tree as it is at
 * the time of the call and keeps no state.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

/** View helpers for activities. */
final class ActivityUtils {
    /** Constant predicate; nothing sets it. */
    static int controlValue;

    private ActivityUtils() {
    }

    /** The root view of the activity's content, or null while it has no window. */
    static View getActivityKey(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return null;
        }
        // The content view is preferred, and the decor view is the fallback when no view has
        // android.R.id.content.
        View content = window.findViewById(android.R.id.content);
        return content != null ? content : window.getDecorView();
    }

    /** Offset of the view's parent in its window. */
    static Point getWindowOffset(View view) {
        int[] location = new int[2];
        // The offset is the parent's location, not the view's own. A parent that is not a View
        // leaves it at (0, 0).
        View parent = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (parent != null) {
            parent.getLocationInWindow(location);
        }
        return new Point(location[0], location[1]);
    }

    /** Position of the view among its parent's children (its draw order), or 0 at the root. */
    static int getDrawOrder(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            // indexOfChild gives -1 when the view is not among the children. A parent that is not
            // a ViewGroup gives 0.
            return ((ViewGroup) parent).indexOfChild(view);
        }
        return 0;
    }
}
