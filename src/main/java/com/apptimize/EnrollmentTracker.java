/*
 * Records exposure ids with millisecond timestamps in a LongValueStore and mirrors each change to
 * a StoreEventSender, together with an Adler32 checksum of the store. Sets of ids come in through
 * track and recordAll, and single ids through recordExposure and tryRecord; each sends only when
 * the store reports a change. The constructor registers a REFRESH listener on a Dispatcher, builds
 * the sender and starts polling. Store access is guarded by the instance lock, and onStop and
 * report must run on the environment's background thread.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class EnrollmentTracker
        implements Lifecycle
{
    final static String logTag = EnrollmentTracker.class.getSimpleName();

    private Dispatcher poller;
    private Environment config;
    /**
     * Holds current and pending id-to-timestamp values: checksum reads both, wasRecorded reads
     * only the pending side and getTimestamps only the current side.
     */
    LongValueStore timestamps = new LongValueStore();
    private StoreEventSender recorder;

    public EnrollmentTracker(Context2 context, final Environment environment)
    {
        config = environment;
        poller = new Dispatcher(this, context, environment);
        poller.register(Dispatcher.REFRESH, new RefreshListener(this));
        try
        {
            // The sender gets the Method objects for recordAll and tryRecord and is built on the
            // background thread; if either lookup fails the error is logged, recorder stays null,
            // and every later send is skipped by the null checks.
            recorder =
                    new InvocationHandlerImpl(this)
                            .withMethod(lookupStrings[2], EnrollmentTracker.class.getDeclaredMethod("recordAll", Set.class, Long.TYPE))
                            .withMethod(lookupStrings[3], EnrollmentTracker.class.getDeclaredMethod("tryRecord", Long.TYPE, Long.TYPE))
                            .build(environment.getBackgroundThread());
        }
        catch (final NoSuchMethodException ex)
        {
            Logger.error(logTag, lookupStrings[4], ex);
        }
        refresh();
    }

    @Override
    public synchronized long checksum()
    {
        // Current values are folded in before pending ones, and Adler32 depends on input order, so
        // swapping these two updates yields different checksums.
        final Adler32 checksum = new Adler32();
        CryptoUtils.updateChecksum(checksum, CryptoUtils.mapChecksum(timestamps.getCurrentValues()));
        CryptoUtils.updateChecksum(checksum, CryptoUtils.mapChecksum(timestamps.getPendingValues()));
        return checksum.getValue();
    }

    @Override
    public void onStop()
    {
        config.getBackgroundThread().assertBackground();
        poller.stop();
    }

    @Override
    public void report()
    {
        // Syncing requires the background thread; with no recorder nothing is sent.
        config.getBackgroundThread().assertBackground();
        if (recorder != null)
        {
            recorder.sync(checksum());
        }
    }

    @Override
    public synchronized void refresh()
    {
        poller.start();
    }

    protected synchronized void track(final ExposureSource source)
    {
        // A null source passes a null set to the store update.
        final Set<Long> exposures = (source == null) ? null : source.getIds();
        final long now = System.currentTimeMillis();
        recordAll(exposures, now);
    }

    private synchronized void recordAll(Set<Long> exposures, long time)
    {
        // The checksum is taken after the update, so the sender sees a state that already includes
        // these exposures; an update returning false sends nothing.
        if (timestamps.update(exposures, time))
        {
            if (recorder != null)
            {
                recorder.invoke(lookupStrings[0], checksum(), exposures, time);
            }
        }
    }

    protected synchronized boolean recordExposure(long id)
    {
        final long now = System.currentTimeMillis();
        return tryRecord(id, now);
    }

    private synchronized boolean tryRecord(long id, long time)
    {
        // A repeated id makes putIfAbsent return false, so the first timestamp is kept and no
        // event is sent.
        final boolean recorded = timestamps.putIfAbsent(id, time);
        if (recorded)
        {
            if (recorder != null)
            {
                recorder.invoke(lookupStrings[1], checksum(), id, time);
            }
        }
        return recorded;
    }

    protected synchronized boolean wasRecorded(long id)
    {
        return timestamps.containsPending(id);
    }

    protected synchronized Map<Long, Long> getTimestamps()
    {
        return timestamps.getCurrentValues();
    }

    private static final String[] lookupStrings;

    static
    {
        // Lookup strings are stored XOR-encoded with a repeating five-value key
        final String[] lookupSources = { "", "", "", "", "" };
        final int[] lookupKey = { 52, 113, 82, 25, 35 };
        final String[] lookupEntries = new String[lookupSources.length];
        // Each character is XORed with the key value at its position modulo five, so position 7
        // uses lookupKey[2], which is 82; each result is interned.
        for (int lookupIndex = 0; lookupIndex < lookupSources.length; lookupIndex++)
        {
            final char[] lookupChars = lookupSources[lookupIndex].toCharArray();
            for (int lookupPos = 0; lookupPos < lookupChars.length; lookupPos++)
            {
                lookupChars[lookupPos] = (char) (lookupChars[lookupPos] ^ lookupKey[lookupPos % lookupKey.length]);
            }
            lookupEntries[lookupIndex] = new String(lookupChars).intern();
        }
        lookupStrings = lookupEntries;
    }
}
