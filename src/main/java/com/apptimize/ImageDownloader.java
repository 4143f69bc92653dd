/*
 * Runs image fetches on the given pool. download() queues a task that calls fetch(), which tries
 * the disk cache first. On a miss, if loading is allowed and the device is online, fetch() reads
 * the URL, hands the bytes to the tracker, decodes them and reports success or failure to the
 * listener. Cached files are named by the SHA-1 hex of the URI string, and each write goes through
 * a temporary file that is then renamed into place. The index set is read once by the constructor
 * and rewritten in full by writeAll; both hold the instance lock, as isTracked does.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Fetches images over HTTP(S) on a pool and keeps them in a disk cache under the app's cache
 * directory. The cache index (the URIs whose bytes the cache holds for good) is kept in a file
 * beside the images. While loading is restricted (see {@link UriFetchTracker}) only cached
 * images are delivered.
 */
class ImageDownloader {
    static final String TAG = ImageDownloader.class.getSimpleName();
    private static final String CACHE_DIR = "image_cache";
    private static final String INDEX_FILE = "index";
    /**
     * Used as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 30000;

    private final DownloadListener listener;
    private final ExecutorService pool;
    private final Connectivity connectivity;
    private final UriFetchTracker tracker;
    private final File directory;
    /**
     * Guarded by this object's lock; holds the URIs read from the index file plus those added
     * through writeAll.
     */
    private final Set<URI> tracked = new HashSet<>();

    ImageDownloader(DownloadListener listener, Context context, ExecutorService pool, Connectivity connectivity, UriFetchTracker tracker) {
        this.listener = listener;
        this.pool = pool;
        this.connectivity = connectivity;
        this.tracker = tracker;
        // Placed under the app's cache directory, where the system may remove files; lookups then
        // miss, and images are fetched again.
        this.directory = new File(context.getCacheDir(), CACHE_DIR);
        // The index is loaded before the object is used; a missing or unreadable file leaves the
        // set empty.
        readIndex();
    }

    /** Fetches uri on the pool and hands the image to the listener for request requestId. */
    void download(final URI uri, final int requestId) {
        // Returns at once; the result arrives later through the listener, on a pool thread.
        pool.execute(new DownloadTask(this, uri, requestId));
    }

    final void fetch(URI uri, int requestId) {
        try {
            // A cached image is delivered even while loading is restricted or the device is
            // offline.
            Bitmap bitmap = loadCachedBitmap(uri);
            if (bitmap == null) {
                // Restriction and connectivity are checked only on a cache miss, and both reach
                // onFailed through the catch below.
                if (!tracker.isLoadAllowed(uri)) {
                    throw new IOException("loading is restricted now");
                }
                // A null connectivity means no offline check is made.
                if (connectivity != null && connectivity.isOffline()) {
                    throw new IOException("offline");
                }
                byte[] bytes = readUrl(uri);
                // The tracker gets the raw bytes before decoding, so it receives them even when
                // they turn out not to be an image.
                tracker.storeData(uri, bytes);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // Covers downloaded bytes that BitmapFactory could not decode.
            if (bitmap == null) {
                throw new IOException("not an image: " + uri);
            }
            listener.onDownloaded(uri, bitmap, requestId);
        } catch (IOException | RuntimeException e) {
            listener.onFailed(uri, requestId, e);
        }
    }

    /** The image the disk cache holds for uri, or null. */
    Bitmap loadCachedBitmap(URI uri) {
        File file = fileFor(uri);
        // A missing file, or a directory in its place, counts as a miss.
        if (!file.isFile()) {
            return null;
        }
        // decodeFile gives null for an undecodable file, and fetch() then treats that as a miss
        // and downloads the image again.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /** Whether the cache index lists uri. */
    synchronized boolean isTracked(URI uri) {
        return tracked.contains(uri);
    }

    /** Stores the bytes of uri in the disk cache. */
    void write(URI uri, byte[] bytes) {
        File file = fileFor(uri);
        // The temporary file sits beside its target, so the rename stays within one directory and
        // the final name only ever points at a complete file.
        File temp = new File(directory, file.getName() + ".tmp");
        try {
            // The cache directory is created on the first write.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // A failed rename is handled like a failed write: it is logged, the temporary file is
            // removed, and nothing is cached.
            if (!temp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } catch (IOException e) {
            Logger.warn(TAG, "Could not cache " + uri + ": " + e);
            // Runs on every failure path, including a failed directory creation, where no
            // temporary file exists yet.
            temp.delete();
        }
    }

    /** Adds uris to the cache index and saves it. */
    synchronized void writeAll(Set<URI> uris) {
        // URIs are added before writing, so the file holds the whole set, one URI per line, not
        // just the new ones.
        tracked.addAll(uris);
        StringBuilder text = new StringBuilder();
        for (URI uri : tracked) {
            text.append(uri.toString()).append('\n');
        }
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            // The index file is rewritten in full, not appended to.
            OutputStream out = new FileOutputStream(new File(directory, INDEX_FILE));
            try {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.warn(TAG, "Could not save the image cache index: " + e);
        }
    }

    private synchronized void readIndex() {
        File index = new File(directory, INDEX_FILE);
        if (!index.isFile()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(index), StandardCharsets.UTF_8));
            try {
                String line;
                // Blank lines are skipped. A line that is not a valid URI ends the read through
                // the catch below, keeping the URIs read so far.
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        tracked.add(URI.create(line));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.warn(TAG, "Could not read the image cache index: " + e);
        }
    }

    private File fileFor(URI uri) {
        // The file name is the hash of the whole URI string, so URIs that differ in any character,
        // even only in case, map to different files.
        return new File(directory, hash(uri.toString()));
    }

    private static String hash(String text) {
        try {
            // SHA-1 gives 20 bytes, so the name is always 40 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps the signed byte into 0..255, so it prints as two hex
                // digits; for example, -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used if no SHA-1 provider exists: the hex form of the string's hashCode.
            return Integer.toHexString(text.hashCode());
        }
    }

    private static byte[] readUrl(URI uri) throws IOException {
        // The cast requires an http or https URI; any other scheme throws ClassCastException,
        // which fetch() reports through onFailed.
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            // Any status outside 200..299 fails the fetch, for example 304 or 404.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Reads to the end of the stream, so the whole image is held in memory as one
                // array before decoding.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, after the input stream has been closed.
            connection.disconnect();
        }
    }
}
