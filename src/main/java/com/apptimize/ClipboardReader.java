/*
 * Reads the current primary clip into the outer ClipboardCheckThread's clipRef, using that
 * thread's context to look up the clipboard service. If the lookup returns null or throws
 * SecurityException, a warning is logged and clipRef keeps its earlier value.
 */
package com.apptimize;

import android.content.ClipboardManager;
import android.os.Looper;

class ClipboardReader implements Runnable {
    final ClipboardCheckThread outer;
    ClipboardReader(ClipboardCheckThread outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Looper.prepare throws if the running thread already has a Looper, so this must run once
        // on a thread that has none.
        Looper.prepare();

        try {
            ClipboardManager clipboard = (ClipboardManager)this.outer.context.getSystemService(ClipboardReader.strings[1]);
            if(clipboard == null) {
                Logger.warn(EnvironmentUtils.logTag, ClipboardReader.strings[0]);
                return;
            }

            // getPrimaryClip returns null when the clipboard holds nothing, and that null is
            // stored as is.
            this.outer.clipRef.set(clipboard.getPrimaryClip());
        } catch (SecurityException e) {
            Logger.warn(EnvironmentUtils.logTag, ClipboardReader.strings[2]);
        }

    }

    private static final String[] strings;

    // String constants are stored XOR-encoded and decoded once at class load
    static {
        String[] encoded = {
            "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, so the same call
     * reverses itself; interning makes equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 118;
                break;
            case 1:
                key = 110;
                break;
            case 2:
                key = 114;
                break;
            case 3:
                key = 7;
                break;
            default:
                key = 118;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
