/*
 * Starts a ClipboardCheckThread that stores the clip in an AtomicReference, waits at most
 * CLIPBOARD_WAIT_MILLIS for it, and then copies the trimmed text of the clip's first item into the
 * AppInfo. The AppInfo passed in is always returned, changed or not.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Fills an {@link AppInfo} with the pairing code that the editor puts on the clipboard: the
 * code begins with the tail of the app key, which {@link EnvironmentUtils#checkAppKey} checks
 * before the server confirms it. The clipboard is read on a {@link ClipboardCheckThread}, as
 * ClipboardReader prepares a Looper of its own.
 */
final class AppInfoEnricher {
    /** How long setup waits for the clipboard read. */
    static final long CLIPBOARD_WAIT_MILLIS = 2000L;

    private AppInfoEnricher() {
    }

    /** Sets the hash to the text of the clipboard's first item, when there is one. */
    static AppInfo enrich(Context context, AppInfo appInfo) {
        AtomicReference<ClipData> clipRef = new AtomicReference<>();
        ClipboardCheckThread reader = new ClipboardCheckThread(context, clipRef);
        reader.start();
        try {
            // join returns after the wait even when the reader is still running. A clip stored
            // after that point is never read, and the AppInfo stays as it was.
            reader.join(CLIPBOARD_WAIT_MILLIS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the AppInfo comes back unchanged.
            Thread.currentThread().interrupt();
            return appInfo;
        }
        ClipData clip = clipRef.get();
        if (clip == null || clip.getItemCount() == 0) {
            return appInfo;
        }
        CharSequence text = clip.getItemAt(0).getText();
        // An item with no text, such as a URI-only item, leaves the hash as it was.
        if (text != null) {
            appInfo.setAppHash(text.toString().trim());
        }
        return appInfo;
    }
}
