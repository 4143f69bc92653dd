/*
 * Lets threads wait until a URI is marked loaded, using a completed set and one CountDownLatch per
 * awaited URI, both guarded by this object's monitor. awaitLoad registers or reuses the latch
 * under the lock and blocks outside it. markLoaded records completion, removes the latch and
 * counts it down, which releases every waiter on that URI. Storage, policy checks and flushing go
 * to parts of the owning ImageCache.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class UriFetchTracker {
    final ImageCache imageCache;
    private final Map<URI, CountDownLatch> latchesByUri;
    private final Set<URI> completedUris;

    UriFetchTracker(ImageCache imageCache) {
        this.imageCache = imageCache;
        this.latchesByUri = new HashMap<>();
        this.completedUris = new HashSet<>();
    }

    /**
     * The uri is not consulted; the answer depends only on the scheduler policy not being
     * restricted.
     */
    public boolean isLoadAllowed(URI uri) {
        return !this.imageCache.scheduler.getPolicy().isRestricted();
    }

    public void awaitLoad(URI uri) {
        boolean shortCircuit = ImageCache.shortCircuit;
        CountDownLatch latch = null;
        synchronized (this) {
            if (this.completedUris.contains(uri)) {
                return;
            }
            // The latch is created under the same lock that markLoaded uses, so a load that
            // finishes just after this block still releases the wait below.
            latch = this.latchesByUri.get(uri);
            if (latch == null) {
                latch = new CountDownLatch(1);
                this.latchesByUri.put(uri, latch);
            }
        }
        this.imageCache.assetLoader.log(strings[0], uri.toString());
        // await only returns at a zero count, so the loop runs once. On interrupt the wait ends
        // early and the method returns without the URI being loaded, restoring the interrupt flag
        // unless shortCircuit is set.
        while (latch.getCount() != 0) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.warn(ImageCache.TAG, strings[1], e);
                if (shortCircuit) {
                    break;
                }
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public void markLoaded(URI uri) {
        boolean shortCircuit = ImageCache.shortCircuit;
        CountDownLatch latch;
        synchronized (this) {
            // Completion is recorded before the count-down, so a thread that arrives later returns
            // at the completed check instead of making a fresh latch.
            completedUris.add(uri);
            latch = this.latchesByUri.get(uri);
            this.latchesByUri.remove(uri);
        }
        if (latch != null) {
            latch.countDown();
        }
        this.imageCache.dataLoader.invoke(strings[2], this.imageCache.checksum(), new Object[]{uri.toString()});
        if (shortCircuit) {
            Logger.toggle = !Logger.toggle;
        }
    }

    void storeData(URI uri, byte[] data) {
        // Data is written when the downloader already tracks the URI or the policy allows storing;
        // otherwise it is dropped.
        if (this.imageCache.downloader.isTracked(uri) || this.imageCache.scheduler.getPolicy().allowsStoring()) {
            this.imageCache.downloader.write(uri, data);
            this.imageCache.diskCache.onStored(uri);
        }
    }

    /** Records a URI whose data the downloader has stored. */
    synchronized void onStored(URI uri) {
        // Unlike markLoaded, this counts down no latch and calls no data loader; it only makes
        // later awaitLoad calls return at once.
        completedUris.add(uri);
    }

    private void flushCompleted() {
        // The completed set is written when the policy is restricted or when a listener exists and
        // is active.
        if (this.imageCache.scheduler.getPolicy().isRestricted() || this.imageCache.listener != null && this.imageCache.listener.isActive()) {
            this.imageCache.downloader.writeAll(this.completedUris);
        }
    }

    void flush() {
        flushCompleted();
    }

    private static final String[] strings;
    // decodes the obfuscated string table
    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 30;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
