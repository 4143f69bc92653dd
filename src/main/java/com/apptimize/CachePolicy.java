/*
 * Reports whether background data is restricted for the app; allowsStoring simply returns the
 * opposite.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Whether images may be fetched and kept now: restricted while the user has background data
 * restricted for the app (Data Saver).
 */
class CachePolicy {
    private final Context context;

    CachePolicy(Context context) {
        this.context = context;
    }

    boolean isRestricted() {
        // getRestrictBackgroundStatus exists only from API 24, so older devices and a null context
        // always count as unrestricted.
        if (context == null || Build.VERSION.SDK_INT < 24) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the ENABLED status counts as restricted; the whitelisted and disabled statuses, and
        // a missing ConnectivityManager, all allow fetching.
        return manager != null
                && manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    boolean allowsStoring() {
        return !isRestricted();
    }
}
