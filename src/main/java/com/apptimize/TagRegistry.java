/*
 * Keeps an immutable map from keys to tag sets and persists it through a store built in the
 * constructor. Mutators copy the current map, edit the copy and pass it to saveTags, which swaps
 * in an unmodifiable copy and sends it to the store along with its checksum. getTags returns that
 * same snapshot. The constructor registers a tags-update handler with the dispatcher, builds the
 * store around the private saveTags method found by reflection, and finally calls refresh.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class TagRegistry implements Lifecycle {
    static final String TAG;
    private final ConfigLoader callbackExecutor;
    private StoreEventSender configStore;
    final ConfigFetcher configFetcher;
    private final Dispatcher eventBus;
    final ExecutorService executor;
    TagsListener listener;
    private final Environment environment;
    final UiThreadRunner uiThreadRunner;
    Map<String, Set<String>> tagsByKey = Collections.emptyMap();
    private static final String[] keys;

    static {
        // Decoded once, when the class loads. By use: 0 is the store invocation name, 1 is the
        // exception message in runAndCollect, 2 is the log message for a missing method, and 3 is
        // the name bound to saveTags.
        keys = new String[]{decode(""), decode(""), decode(""), decode("")};
        TAG = TagRegistry.class.getSimpleName();
    }

    public TagRegistry(Context2 service, Environment environment, ConfigFetcher configFetcher, UiThreadRunner uiThreadRunner, ExecutorService executor) {
        this.eventBus = new Dispatcher(this, service, environment);
        this.configFetcher = configFetcher;
        this.callbackExecutor = new ConfigLoader(this);
        this.environment = environment;
        this.executor = executor;
        this.uiThreadRunner = uiThreadRunner;
        this.eventBus.register(Dispatcher.TAGS_EVENT, new TagsUpdateHandler(this));
        try {
            // saveTags is private, so it is found by name and parameter type. Renaming it or
            // changing its parameter throws NoSuchMethodException, which is only logged and leaves
            // configStore unset.
            this.configStore = new InvocationHandlerImpl(this).withMethod(keys[3], TagRegistry.class.getDeclaredMethod("saveTags", Map.class)).build(environment.getStorage());
        } catch (NoSuchMethodException e) {
            Logger.info(TAG, keys[2], e);
        }
        // refresh is called only after the dispatcher handler and the store have been set up.
        refresh();
    }

    public DataProvider getCallbackExecutor() {
        return this.callbackExecutor;
    }

    public synchronized void setListener(TagsListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized long checksum() {
        // The checksum covers the whole current snapshot, so report and saveTags both send a value
        // that matches tagsByKey at the moment of the call.
        return CryptoUtils.mapChecksum(this.tagsByKey);
    }

    @Override
    public synchronized void refresh() {
        this.eventBus.refresh();
    }

    @Override
    public void onStop() {
        this.eventBus.flush();
    }

    @Override
    public void report() {
        this.configStore.sync(checksum());
    }

    private synchronized void saveTags(Map<String, Set<String>> tags) {
        // An unmodifiable copy is stored, so getTags can hand out the map without callers being
        // able to change it.
        this.tagsByKey = Collections.unmodifiableMap(new HashMap(tags));
        this.configStore.invoke(keys[0], checksum(), this.tagsByKey);
    }

    public synchronized void putTags(String key, Set<String> tags) {
        // Copy-on-write leaves the old snapshot untouched for anyone holding it. For example,
        // {a:[x]} followed by putTags("b", [y]) gives a new map {a:[x], b:[y]}; a key that is
        // already present is replaced.
        Map updated = new HashMap(this.tagsByKey);
        updated.put(key, tags);
        saveTags(updated);
    }

    synchronized void retainTags(Set<String> tags) {
        Map updated = new HashMap(this.tagsByKey);
        // Removes every key that is not in tags. For example, retaining {a} from {a:..., b:...}
        // leaves only a.
        updated.keySet().retainAll(tags);
        saveTags(updated);
    }

    public synchronized Map<String, Set<String>> getTags() {
        return this.tagsByKey;
    }

    public TagSession createSession() {
        return new TagSession(this);
    }

    /**
     * Runs the event through a collector bound to the request context and returns the keys it
     * gathered. If apply returns true, an ApptimizeException is thrown instead.
     */
    static Set<String> runAndCollect(ChangeEvent store, RequestParams context) {
        try {
            TagCollector tagCollector = new TagCollector(context);
            if (store.apply(new TagCollectorAdapter(tagCollector))) {
                throw new ApptimizeException(keys[1]);
            }
            return tagCollector.keys;
        } catch (Throwable thrown) {
            // Any throwable, checked or unchecked, including the ApptimizeException above, is
            // rethrown as is rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Undoes the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        // Uses the same five-step XOR cycle as the other decoders, with this class's own masks.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 123;
                    break;
                default:
                    mask = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
