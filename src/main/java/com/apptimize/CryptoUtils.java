/*
 * Text is gzipped as UTF-8 and can be Base64-wrapped for transport, streams are drained into byte
 * arrays, and values are checked for Serializable. Checksums are Adler32 over a canonical text
 * form in which the contents of maps, JSON objects and sets are sorted. As a result, two
 * structures with the same contents give the same number whatever order they iterate in.
 */
package com.apptimize;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Byte helpers: gzip of request/socket payloads, stream reading, and
 * order-independent Adler32 checksums of stored state.
 */
final class CryptoUtils {
    static final String TAG = CryptoUtils.class.getSimpleName();
    /**
     * An explicit charset, so that compress and decompress agree whatever the platform default is.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CryptoUtils() {
    }

    /** Gzips the UTF-8 bytes of the text; an empty or null text gives no bytes. */
    static byte[] compress(String text) throws IOException {
        // decompress maps no bytes back to an empty string, so a null text round-trips as an empty
        // text.
        if (text == null || text.length() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(text.getBytes(UTF8));
        } finally {
            // Closing the gzip stream writes its trailer, so the bytes are read out only after
            // close.
            gzip.close();
        }
        return out.toByteArray();
    }

    /** Reverses {@link #compress(String)}. */
    static String decompress(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return "";
        }
        // Bytes without a gzip header make this constructor throw an IOException, which reaches
        // the caller.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return new String(readBytes(gzip), UTF8);
        } finally {
            gzip.close();
        }
    }

    /** Reads the stream to its end. */
    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks and copies only the count each read returns, so a short final
        // read adds no stale bytes.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Encodes a log payload for an event parameter: gzip then Base64. The tree
     * holds no key, so this only keeps the text out of plain sight.
     */
    static String encrypt(String contents) {
        try {
            // NO_WRAP keeps the Base64 output on one line, with no inserted newlines.
            return Base64.encodeToString(compress(contents), Base64.NO_WRAP);
        } catch (IOException e) {
            Logger.error(TAG, "encode failed", e);
            // On failure the caller gets an empty string instead of an exception.
            return "";
        }
    }

    /**
     * Tells whether the value (or every element of an array / collection) can
     * cross a process boundary; logs the first offending element.
     */
    static boolean checkSerializable(Object value) {
        // null counts as transferable. Arrays and collections are checked element by element,
        // recursively, and the check stops at the first failing element.
        if (value == null) {
            return true;
        }
        if (value instanceof Object[]) {
            for (Object element : (Object[]) value) {
                if (!checkSerializable(element)) {
                    return false;
                }
            }
            return true;
        }
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (!checkSerializable(element)) {
                    return false;
                }
            }
            return true;
        }
        // Checked after the container cases, so an ArrayList with a failing element is rejected
        // even though ArrayList itself is Serializable.
        if (value instanceof Serializable) {
            return true;
        }
        Logger.warn(TAG, "not serializable: " + value.getClass().getName());
        return false;
    }

    /** Feeds the eight bytes of a long into the running checksum. */
    static void updateChecksum(Adler32 checksum, long value) {
        // Big-endian order, with shift 56 feeding the highest byte first. For example, 0x0102
        // feeds six zero bytes, then 0x01, then 0x02.
        for (int shift = 56; shift >= 0; shift -= 8) {
            checksum.update((int) (value >>> shift) & 0xff);
        }
    }

    /** Checksum of a map that does not depend on its iteration order. */
    static long mapChecksum(Map<?, ?> map) {
        return checksum(map);
    }

    /** Checksum of any value built from maps, collections, JSON and scalars. */
    static long checksum(Object value) {
        Adler32 checksum = new Adler32();
        // The checksum covers the canonical text and not the objects, so values with the same text
        // give the same checksum. For example, the number 1 and the string "1" both render as 1.
        checksum.update(canonical(value).getBytes(UTF8));
        return checksum.getValue();
    }

    // Text form in which maps and sets are sorted, so equal contents give equal text.
    private static String canonical(Object value) {
        // JSONObject.NULL and Java null both become the text null, so they cannot be told apart.
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof Map) {
            List<String> entries = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                entries.add(canonical(entry.getKey()) + "=" + canonical(entry.getValue()));
            }
            // Sorting the rendered key=value strings is what makes the result order-independent.
            // {b=2,a=1} and {a=1,b=2} both render as {a=1,b=2}.
            Collections.sort(entries);
            return "{" + join(entries) + "}";
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            List<String> entries = new ArrayList<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                entries.add(canonical(key) + "=" + canonical(json.opt(key)));
            }
            Collections.sort(entries);
            return "{" + join(entries) + "}";
        }
        // Sets are sorted and written in angle brackets, so a set and a list with the same
        // elements render differently.
        if (value instanceof Set) {
            List<String> elements = new ArrayList<>();
            for (Object element : (Set<?>) value) {
                elements.add(canonical(element));
            }
            Collections.sort(elements);
            return "<" + join(elements) + ">";
        }
        // Other collections keep their iteration order, so [1,2] and [2,1] give different
        // checksums.
        if (value instanceof Collection) {
            List<String> elements = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                elements.add(canonical(element));
            }
            return "[" + join(elements) + "]";
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<String> elements = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                elements.add(canonical(array.opt(i)));
            }
            return "[" + join(elements) + "]";
        }
        if (value instanceof Object[]) {
            List<String> elements = new ArrayList<>();
            for (Object element : (Object[]) value) {
                elements.add(canonical(element));
            }
            return "[" + join(elements) + "]";
        }
        return value.toString();
    }

    /**
     * Joins with commas and no spaces. An empty list gives an empty string, so an empty map
     * renders as {}.
     */
    private static String join(List<String> parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(parts.get(i));
        }
        return builder.toString();
    }
}
