/*
 * Consumes a flag file that CacheStore.getFile resolves from the context and name. When the file
 * exists, its whole text and its modification time are published into the shared AtomicReference
 * as a FileFlagInfo, and then the file is deleted. When reset is set, an empty file is created
 * afterwards, whether or not one was there before. If no file exists, the reference is not
 * touched, so callers can tell a missing flag from an empty one.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

/**
 * File flag reader.
 */

final class FileFlagReader implements Runnable
{
    // Key for the XOR-encoded strings of this class.
    private static final char[] STRING_KEY = {121, 127, 125, 35, 15};

    private static final String[] STRINGS;

    static {
        final String[] encoded = {"", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    final Context ctx;
    final String filename;
    final AtomicReference fileFlagInfo;
    final boolean reset;

    /**
     * XORs each char with the key char at its index modulo the key length, so the five-char key
     * repeats, and interns the result.
     */
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ STRING_KEY[index % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

    FileFlagReader(Context context, String path, AtomicReference atomicCacheEntryReference, boolean reset) {
        this.ctx = context;
        this.filename = path;
        this.fileFlagInfo = atomicCacheEntryReference;
        this.reset = reset;
    }

    @Override
    public void run()
    {
        final File f = CacheStore.getFile(ctx, filename);
        if (f.exists()) {
            Scanner s = null;
            String contents = null;
            try {
                s = new Scanner(f, STRINGS[3]);
                // With this delimiter, next() returns the text as a single token. An empty file
                // makes next() throw, which lands in the catch and leaves contents null, and that
                // null is still published below.
                contents = s.useDelimiter(STRINGS[0]).next();
            } catch (Exception e) {
                Logger.verbose(CacheStore.TAG, STRINGS[4] + e);
            }
            finally {
                if (s != null)
                    s.close();
            }
            // The Date is read before the delete because lastModified returns 0 for a file that no
            // longer exists.
            fileFlagInfo.set(new FileFlagInfo(new Date(f.lastModified()), contents));
            f.delete();
            Logger.verbose(CacheStore.TAG, STRINGS[1] + f.getAbsolutePath());
        }

        if (reset) {
            try {
                // This runs after the delete, so a fresh empty file takes the old one's place.
                // Exceptions are caught and ignored, and the reference keeps whatever was set
                // above.
                f.createNewFile();
                Logger.verbose(CacheStore.TAG, STRINGS[2] + f.getAbsolutePath());
            }
            catch (Exception e) {}
        }
    }
}
