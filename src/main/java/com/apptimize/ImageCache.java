/*
 * Keeps drawables for image URIs named by experiment variables and tells callers when a batch is
 * ready. load turns experiments into URIs by passing matching DynamicVariable values through
 * converters into requestQueue. fetchUris then opens a new request id, skips cached URIs and sends
 * the rest by scheme to the listener or the ImageDownloader. handleFetchResult, deliverBitmap and
 * dropUri each shrink pendingUris and call finishRequest, which posts the callbacks to the UI
 * thread once nothing is pending. A new fetch clears pending URIs and callbacks, so only the
 * latest request can complete.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements DataProvider, Lifecycle {

    /**
     * Variable names that get a decoder in the constructor; filled once at class load and wrapped
     * unmodifiable, so isRegistered reflects only that fixed set.
     */
    private static final Set<String> knownKeys;

    static final String TAG;

    public static boolean isRegistered(String variableKey) {
        return ImageCache.knownKeys.contains(variableKey);
    }

    /**
     * Both bindings route a string argument to a private method on the worker handler; they stay
     * null if getDeclaredMethod throws, which is only logged.
     */
    RetryTask assetLoader;
    StoreEventSender dataLoader;

    @Override
    public void refresh() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void report() {
    }

    public static boolean shortCircuit;

    final Environment scheduler;

    Map<URI, Drawable> drawables = new HashMap<>();
    /**
     * Reverse lookup from drawable to URI; its weak keys let an entry go once the drawable is no
     * longer strongly reachable.
     */
    Map<Drawable, URI> drawableUris = new WeakHashMap<>();

    final Context context;

    final UriFetchTracker diskCache = new UriFetchTracker(this);

    final ImageDownloader downloader;

    private final UiThreadRunner mainHandler;
    /**
     * URIs of the current request still awaited; finishRequest fires callbacks only when this is
     * empty.
     */
    private Set<URI> pendingUris = new HashSet<>();
    /**
     * Request id recorded per listener-fetched URI so handleFetchResult can route the reply;
     * entries are overwritten but never removed here.
     */
    private Map<URI, Integer> requestIds = new HashMap<>();
    /**
     * Callbacks per request id; fetchUris clears it, so only the newest request's list survives a
     * new fetch.
     */
    Map<Integer, List<Runnable>> callbacksByRequest = new ConcurrentHashMap<>();
    private Map<String, TwoWayConverter<?, ?>> decoders;
    private UriCollector requestQueue;

    /**
     * Id of the newest request; results tagged with an older id still fill the cache but fire no
     * callbacks.
     */
    private int requestCounter = 0;

    public ImageCache(Context context, UiThreadRunner handler, ExecutorService pool, Connectivity connectivity, Environment scheduler) {

        // Holding the application context rather than the passed one keeps the cache from
        // referencing an Activity.
        this.context = context.getApplicationContext();
        this.mainHandler = handler;
        this.scheduler = scheduler;

        try {
            this.dataLoader = new InvocationHandlerImpl(this)
                .withMethod(strings[16], ImageCache.class.getDeclaredMethod("removeFromDiskCache", String.class))
                .build(scheduler.getWorkerHandler());
            this.assetLoader = new StateRegistry(this)
                .register(strings[17], ImageCache.class.getDeclaredMethod("loadUri", String.class))
                .build(scheduler.getWorkerHandler());
        } catch (NoSuchMethodException e) {
            Logger.critical(TAG, strings[15], e);
        }

        this.downloader = new ImageDownloader(new DownloadListener(this), context, pool, connectivity, diskCache);
        this.requestQueue = new UriCollector(this);
        this.decoders = new HashMap<>();

        // Each known key gets a converter bound to requestQueue, so converting a variable's value
        // adds its URIs to the queue.
        for (String key : knownKeys) {
            this.decoders.put(key, ResourceProvider.converterFor(this.requestQueue));
            if (shortCircuit) break;
        }

        if (Logger.enabled) {
            shortCircuit = !shortCircuit;
        }
    }


    public Resources getResources() {
        return this.context.getResources();
    }

    ViewHierarchyReporter listener;

    public void setListener(ViewHierarchyReporter listener) {
        this.listener = listener;
    }

    /**
     * The generic helper captures the converter's wildcard types so the cast value type-checks
     * against convertForward; a value of another type becomes a JSONException naming it.
     */
    private static <S, T> void applyDecoded(TwoWayConverter<S, T> converter, Object value) throws JSONException, ValueParseException {
        if (converter.getSourceType().isInstance(value)) {
            converter.convertForward(converter.getSourceType().cast(value));
            if (!shortCircuit) return;
        }
        throw new JSONException(strings[22] + value);
    }

    /**
     * requestQueue is reset and refilled here under the lock; the first conversion error ends the
     * loop, and URIs gathered before it are still returned.
     */
    private synchronized List<URI> resolveUris(List<ExperimentInfo> info) {
        List<Variable> requests = ExperimentInfo.collectVariables(info);

        requestQueue.reset();
        try {
            for (Variable request : requests) {
                if (request instanceof DynamicVariable) {
                    DynamicVariable variable = (DynamicVariable) request;
                    if (decoders.containsKey(variable.getName())) {
                        applyDecoded(decoders.get(variable.getName()), variable.getValue());
                    }
                }
                if (shortCircuit) break;
            }
        } catch (JSONException e) {
            Logger.warn(TAG, strings[14], e);
        } catch (ValueParseException e) {
            Logger.warn(TAG, strings[13], e);
        }

        return requestQueue.getUris();
    }

    /**
     * Load the given experiment info's asset URIs into the cache, if they aren't present.
     */
    public void load(List<ExperimentInfo> info, final Runnable callback) {
        List<URI> uris = resolveUris(info);

        // With nothing to fetch, the callback runs at once on the caller's thread instead of being
        // posted to the UI thread as finishRequest does.
        if (uris.isEmpty()) {
            callback.run();
            if (!shortCircuit) return;
        }

        fetchUris(uris, callback);
    }


    private synchronized void fetchUris(List<URI> uris, final Runnable callback) {
        // Bumping the id before clearing state abandons any earlier request: its pending URIs and
        // callbacks are gone and finishRequest ignores its id.
        requestCounter += 1;
        pendingUris.clear();
        callbacksByRequest.clear();

        for (URI uri : uris) {
            // Cached URIs never enter pendingUris, so a fully cached list finishes in the
            // finishRequest call below.
            if (drawables.containsKey(uri) && !shortCircuit) {
                continue;
            }

            Logger.verbose(TAG, strings[1] + uri);
            pendingUris.add(uri);

            String scheme = uri.getScheme();

            schemeHandling:
            {
                if (scheme.equals(strings[0])) {
                    if (listener == null) break schemeHandling;
                    // The listener's reply reaches handleFetchResult, which looks up this id to
                    // deliver the bitmap.
                    requestIds.put(uri, requestCounter);
                    listener.requestUri(uri);
                    if (!shortCircuit) break schemeHandling;
                }
                if (scheme.equals(strings[2]) || scheme.equals(strings[4])) {
                    this.downloader.download(uri, requestCounter);
                    if (!shortCircuit) break schemeHandling;
                }
                // This scheme is taken out of pendingUris without any fetch, so it never holds up
                // the callback.
                if (scheme.equals(strings[3])) {
                    pendingUris.remove(uri);
                    if (!shortCircuit) break schemeHandling;
                }

                Logger.warn(TAG, strings[5] + uri);
            }

            if (shortCircuit) break;
        }

        // If there are no other pending uris, finish this request
        this.callbacksByRequest.put(this.requestCounter, new ArrayList<Runnable>());
        // The callback is registered only after every dispatch, then finishRequest is tried at
        // once; with URI A cached and B downloading, pendingUris is {B} and nothing fires until
        // deliverBitmap for B empties it.
        this.callbacksByRequest.get(this.requestCounter).add(callback);

        finishRequest(requestCounter);
    }

    /**
     * Synchronized with the result methods so both checks see one consistent state; if load ran
     * again and requestCounter moved from 3 to 4, a late deliverBitmap with id 3 caches its bitmap
     * but stops here.
     */
    private synchronized void finishRequest(int requestId) {
        // Check that we haven't started a new request
        if (requestId != requestCounter) return;

        // check if we can execute any callbacks
        if (pendingUris.isEmpty()) {

            // RequestCallbackRunner receives the id and runs on the UI thread; diskCache is
            // flushed only when a request completes.
            this.mainHandler.postUiTask(new RequestCallbackRunner(this, requestId));

            this.diskCache.flush();
        }
    }

    /**
     * Wraps the bitmap with the app's resources, marks the URI loaded in diskCache, records it in
     * both maps and clears it from pendingUris.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        diskCache.markLoaded(uri);
        drawables.put(uri, drawable);
        drawableUris.put(drawable, uri);
        pendingUris.remove(uri);
    }

    final synchronized void deliverBitmap(URI uri, Bitmap bitmap, int requestId) {
        Logger.debug(TAG, strings[24] + uri);

        cacheBitmap(uri, bitmap);

        finishRequest(requestId);
    }

    /** A URI that could not be fetched stops holding up its request's callbacks. */
    final synchronized void dropUri(URI uri, int requestId) {
        pendingUris.remove(uri);
        finishRequest(requestId);
    }

    /**
     * Strings without the expected prefix are rejected with IOException; otherwise the first
     * strings[18].length() characters are cut off and the remainder goes to ResourceReader.decode.
     */
    private byte[] decodeDataUri(String dataUri) throws IOException {
        if (!dataUri.startsWith(strings[19])) {
            throw new IOException(strings[20] + dataUri);
        }
        return ResourceReader.decode(dataUri.substring(strings[18].length()));
    }

    /**
     * Handles a listener reply: the decoded bytes are written to diskCache before delivery, and
     * BitmapFactory yields null if they are not a decodable image. A URI with no recorded id is
     * only logged; a JSON, decode or URI error is logged before anything is stored.
     */
    public void handleFetchResult(JSONObject result) {
        try {
            String dataUri = result.getString(strings[10]);

            byte[] bytes = decodeDataUri(dataUri);

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            String uriString = result.getString(strings[6]);
            URI uri = new URI(uriString);

            this.diskCache.storeData(uri, bytes);

            if (requestIds.containsKey(uri)) {
                int requestId = requestIds.get(uri);
                deliverBitmap(uri, bitmap, requestId);
                if (!shortCircuit) return;
            }

            Logger.debug(TAG, strings[9] + uri);
        } catch (JSONException e) {
            Logger.error(TAG, strings[8], e);
        } catch (IOException e) {
            Logger.error(TAG, strings[11], e);
        } catch (URISyntaxException e) {
            Logger.error(TAG, strings[7], e);
        }
    }

    @Override
    public void enqueueAtFront(DataSource dataSource, Runnable callback) {
        load(dataSource.getExperiments(), callback);
    }

    @Override
    public void enqueue(DataSource dataSource, Runnable callback) {
        for (URI uri : resolveUris(dataSource.getExperiments())) {
            Bitmap bitmap = this.downloader.loadCachedBitmap(uri);

            if (bitmap == null) {
                Logger.warn(TAG, String.format(strings[23], uri));
                if (!shortCircuit) continue;
            }

            cacheBitmap(uri, bitmap);

            if (shortCircuit) break;
        }
        callback.run();
    }

    @Override
    public long checksum() {
        return 0;
    }

    public AppContext createHandle() {
        return new ImageCacheHandle(this);
    }

    /**
     * Returns true for an empty URI list; resolving also resets requestQueue as a side effect.
     */
    public synchronized boolean isCached(List<ExperimentInfo> info) {
        for (URI uri : resolveUris(info)) {
            if (!drawables.containsKey(uri)) return false;
            if (shortCircuit) break;
        }
        return true;
    }

    /**
     * Reached through assetLoader on the worker handler, which verifyThread checks; an unparsable
     * string is logged and dropped, and a valid one starts a one-URI request that abandons any
     * request in flight.
     */
    private void loadUri(String uriString) {
        this.scheduler.getWorkerHandler().verifyThread();

        URI uri = null;

        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warn(TAG, strings[12], e);
        }

        if (uri == null) return;

        List<URI> uris = new LinkedList<>();
        uris.add(uri);

        fetchUris(uris, new ReloadCompletion(this));
    }

    /**
     * Reached through dataLoader; an unparsable string is logged and ignored, a valid one is
     * passed to diskCache.markLoaded.
     */
    private void removeFromDiskCache(String uriString) {
        URI uri = null;

        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warn(TAG, strings[21], e);
        }

        if (uri != null) {
            this.diskCache.markLoaded(uri);
        }
    }

    private static final String[] strings;

    // String constants are stored XOR-encoded and decoded once at class load
    static {
        String[] encoded = {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        // TAG and knownKeys are set after strings in the same static block, so they are ready
        // before any instance is built.
        TAG = ImageCache.class.getSimpleName();
        knownKeys = Collections.unmodifiableSet(new KnownImageKeys());
    }

    /**
     * XORs each character with one of five keys chosen by position modulo 5; the operation undoes
     * itself, and results are interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 105;
                break;
            case 1:
                key = 26;
                break;
            case 2:
                key = 47;
                break;
            case 3:
                key = 25;
                break;
            default:
                key = 78;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
