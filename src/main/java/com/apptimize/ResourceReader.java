/*
 * Decodes base64 data-URI payloads with Android's Base64, using the default flags.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

/** Reads the payload of a data URI. */
final class ResourceReader {

    private ResourceReader() {
    }

    /** Decodes base64 text into bytes. */
    static byte[] decode(String base64) throws IOException {
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Base64 signals bad input with IllegalArgumentException; turning it into IOException
            // gives callers a single checked failure for unreadable data.
            throw new IOException("Malformed base64 data", e);
        }
    }
}
