/*
 * Locates and reads small marker files kept directly in the app's cache directory. Both public
 * reads delegate to one private read, which runs a FileFlagReader on the caller's thread and takes
 * its result back through a reference holder.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Small marker files in the SDK's cache directory (crash and start records). */
final class CacheStore {
    static final String TAG = CacheStore.class.getSimpleName();

    private CacheStore() {
    }

    /** The SDK's own file of that name in the app's cache directory (never the directory itself). */
    static File getFile(Context context, String name) {
        // The class-name prefix keeps these files apart from other files in the shared cache
        // directory. For example, name "start" gives the file "CacheStore-start".
        return new File(context.getCacheDir(), TAG + "-" + name);
    }

    /** Reads the marker file and deletes it; null when there was none. */
    static FileFlagInfo consumeEntry(Context context, Environment environment, String name) {
        return read(context, name, false);
    }

    /** Reads the marker file and writes a fresh one in its place; null when there was none. */
    static FileFlagInfo readEntry(Context context, Environment environment, String name) {
        return read(context, name, true);
    }

    private static FileFlagInfo read(Context context, String name, boolean reset) {
        AtomicReference<FileFlagInfo> result = new AtomicReference<FileFlagInfo>();
        // The reader is run directly, not posted to another thread, so the holder is already
        // filled when get() is called below. It stays null when the reader sets nothing.
        new FileFlagReader(context, name, result, reset).run();
        return result.get();
    }
}
