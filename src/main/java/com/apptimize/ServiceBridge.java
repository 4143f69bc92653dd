/*
 * Sends session events, logs and control requests from this process to a sync service over Android
 * Messenger IPC, and checks checksums received back against local state. When the ServiceProvider
 * is ready, events and logs go straight to it; otherwise they are queued as MessageTasks on a
 * single-thread serial executor, as flush, disconnect and shutdown requests always are.
 * ensureBound binds the service and blocks until sendHello succeeds and releases connectedLatch;
 * resetConnection clears remote and renews the latch, so the next send binds again.
 * handleVariantChange and handleIncoming compare received checksums with local ones and report
 * mismatches to the EventLog, rechecking variant changes after a delay.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceBridge extends BridgeBase
{

    static final String logTag = ServiceBridge.class.getSimpleName();

    private ServiceConnection connection;

    /**
     * Set once a bind has been requested, so repeated bindService calls do nothing until
     * resetConnection clears it; it is read and written under the instance lock.
     */
    private boolean closed;

    boolean stopped;

    /**
     * Released only by a successful hello, and replaced by a fresh one-count latch in
     * resetConnection, so waiters after a reconnect wait for the new hello.
     */
    private CountDownLatch connectedLatch;

    /**
     * Passed as replyTo in hello and flush messages; its handler runs on the ClockSource looper.
     */
    private Messenger replyMessenger;

    private final ServiceProvider provider;

    final Context context;

    final EventLog sink;

    StartStopListener listener = null;

    private SerialExecutor executor;

    Messenger remote = null;

    /**
     * Delayed recheck per client id; scheduling a new one cancels and replaces the entry, so each
     * id has at most one pending recheck.
     */
    private Map<String, Future> pendingFutures;

    private ClockSource clock;

    /**
     * Captured once at construction and put into every event, log and hello bundle.
     */
    private final int processId;

    public void resetConnection()
    {
        // remote is cleared and a new latch created before closed is reset, so the next
        // ensureBound binds again and then waits for a fresh hello.
        remote = null;
        connectedLatch = new CountDownLatch(1);
        synchronized (this)
        {
            closed = false;
        }
    }

    public ServiceBridge(final ServiceProvider provider, final Context context, final EventLog sink)
    {
        super();
        pendingFutures = new java.util.concurrent.ConcurrentHashMap<String, Future>();
        connection = new ServiceConnectionImpl(this);
        closed = false;
        stopped = false;
        connectedLatch = new CountDownLatch(1);
        executor = new SerialExecutor(Executors.newSingleThreadExecutor());
        this.provider = provider;
        this.context = context;
        this.sink = sink;
        processId = android.os.Process.myPid();
        clock = ClockSource.getInstance();
        this.replyMessenger = new Messenger(new ReplyHandler(this, clock.getLooper()));
        if (ServiceProvider.debugFlag)
        {
            Logger.enabled = !Logger.enabled;
        }
    }

    @Override
    public int getProcessId()
    {
        return processId;
    }

    @Override
    public void bindService()
    {
        // Checking and setting the flag under one lock means two threads calling at once bind only
        // once.
        synchronized (this)
        {
            if (closed)
            {
                return;
            }
            closed = true;
        }
        context.bindService(new Intent(context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void ensureBound() throws InterruptedException, RemoteException
    {
        bindService();
        // Waits at most 10 seconds; on timeout the attempt fails with a RemoteException, which
        // sendWithRetry handles in its RemoteException branch.
        if (!connectedLatch.await(10L, TimeUnit.SECONDS))
        {
            throw new RemoteException("Sync service not connected");
        }
    }

    final void sendHello()
    {
        final boolean debugMode = ServiceProvider.debugFlag;
        final Bundle paramsBundle = new Bundle();
        paramsBundle.putInt(lookupStrings[7], processId);
        final Message helloMessage = Message.obtain();
        // what code 2 marks the hello, and replyTo lets the service answer this bridge.
        helloMessage.what = 2;
        helloMessage.replyTo = replyMessenger;
        helloMessage.setData(paramsBundle);
        boolean retry = true;
        int retryCount = 0;
        // Up to three attempts: an exception of the dead-object type waits 30 ms and loops again,
        // any other RemoteException is logged and ends the loop, and a successful send counts down
        // the latch, releasing threads blocked in ensureBound.
        while (retry && retryCount < 3)
        {
            retry = false;
            try
            {
                remote.send(helloMessage);
                connectedLatch.countDown();
            }
            catch (final RemoteException remoteException)
            {
                // This exception type is retried after a short pause
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && ExceptionTypes.deadObjectType.isAssignableFrom(remoteException.getClass()))
                {
                    try
                    {
                        retry = true;
                        Thread.sleep(30L);
                    }
                    catch (final InterruptedException interrupted)
                    {
                        if (debugMode)
                        {
                            Logger.warn(logTag, lookupStrings[8], remoteException);
                        }
                    }
                }
                else
                {
                    Logger.warn(logTag, lookupStrings[8], remoteException);
                }
            }
            // With the debug flag set, only a single attempt is made.
            if (debugMode)
                break;
            ++retryCount;
        }
    }

    final void onUnbind()
    {
        resetConnection();
    }

    final void sendWithRetry(final Message message)
    {
        final boolean debugMode = ServiceProvider.debugFlag;
        boolean shouldRetry = true;
        int retryCount = 0;
        // Each attempt first ensures a bound, hello-confirmed connection; with at most three
        // attempts, two DeadObjectExceptions followed by a success deliver the message on the
        // third try.
        while (shouldRetry && retryCount < 3)
        {
            shouldRetry = false;
            try
            {
                ensureBound();
                remote.send(message);
            }
            catch (final DeadObjectException deadObject)
            {
                // A dead remote drops the connection state, so the next attempt rebinds and waits
                // for a new hello before resending.
                resetConnection();
                shouldRetry = true;
            }
            catch (final RemoteException remoteException)
            {
                // This exception type is retried after a short pause
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && ExceptionTypes.deadObjectType.isAssignableFrom(remoteException.getClass()))
                {
                    try
                    {
                        shouldRetry = true;
                        Thread.sleep(30L);
                    }
                    catch (final InterruptedException sleepInterrupted)
                    {
                        if (debugMode)
                        {
                            Logger.warn(logTag, lookupStrings[10], remoteException);
                        }
                    }
                }
                else
                {
                    Logger.warn(logTag, lookupStrings[10], remoteException);
                }
            }
            catch (final InterruptedException interrupted)
            {
                // An interrupted wait for the connection is logged and not retried.
                Logger.warn(logTag, lookupStrings[9], interrupted);
            }
            if (debugMode)
            {
                break;
            }
            ++retryCount;
        }
    }

    @Override
    public void sendEvent(final String sessionId, final String userId, final long configTime, final Object[] parameters)
    {
        // Parameters are checked before being stored in the Bundle as one Serializable array.
        CryptoUtils.checkSerializable(parameters);
        final Bundle configBundle = new Bundle();
        configBundle.putString(lookupStrings[18], sessionId);
        configBundle.putString(lookupStrings[20], userId);
        configBundle.putLong(lookupStrings[17], configTime);
        configBundle.putInt(lookupStrings[19], processId);
        configBundle.putSerializable(lookupStrings[21], parameters);
        final Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(configBundle);
        // A ready provider receives the message in-process; otherwise it is queued as a
        // MessageTask on the serial executor.
        if (provider.isReady())
        {
            provider.dispatch(msg);
            if (!ServiceProvider.debugFlag)
            {
                return;
            }
        }
        executor.enqueue(new MessageTask(this, msg));
    }

    @Override
    public void sendLog(final String clientId, final String machineId, final long when, final Object[] args)
    {
        CryptoUtils.checkSerializable(args);
        final Bundle paramsBundle = new Bundle();
        paramsBundle.putString(lookupStrings[4], clientId);
        paramsBundle.putString(lookupStrings[2], machineId);
        paramsBundle.putLong(lookupStrings[0], when);
        paramsBundle.putInt(lookupStrings[1], processId);
        paramsBundle.putSerializable(lookupStrings[3], args);
        final Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(paramsBundle);
        // Same ready-or-queue choice as sendEvent, but a ready provider takes the message through
        // dispatchDirect, and what code 3 marks it as a log.
        if (provider.isReady())
        {
            provider.dispatchDirect(msg);
            if (!ServiceProvider.debugFlag)
            {
                return;
            }
        }
        executor.enqueue(new MessageTask(this, msg));
    }

    @Override
    public void setListener(final StartStopListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void requestFlush()
    {
        final Message flushMessage = Message.obtain();
        flushMessage.what = 4;
        // arg1 carries this process id, and replyTo lets the service answer the flush.
        flushMessage.arg1 = android.os.Process.myPid();
        flushMessage.replyTo = replyMessenger;
        executor.enqueue(new MessageTask(this, flushMessage));
    }

    @Override
    public void requestDisconnect()
    {
        final Message disconnectMessage = Message.obtain();
        disconnectMessage.what = 5;
        disconnectMessage.arg1 = android.os.Process.myPid();
        executor.enqueue(new MessageTask(this, disconnectMessage));
    }

    @Override
    public void shutdown()
    {
        // The stopped flag lets only the first call queue a shutdown message, which uses what code
        // 6.
        if (!stopped)
        {
            stopped = true;
            final Message shutdownMessage = Message.obtain();
            shutdownMessage.what = 6;
            executor.enqueue(new MessageTask(this, shutdownMessage));
        }
    }

    final void handleVariantChange(final Message msg)
    {
        final Bundle replyData = msg.getData();
        final String clientId = replyData.getString(lookupStrings[6]);
        final long checksum = replyData.getLong(lookupStrings[5]);
        // Locking the lifecycle keeps refresh and checksum together; for an EnrollmentTracker,
        // whose methods lock the same instance, no tracking call can change the store between
        // them.
        final Lifecycle sessionInstance = provider.forKey(clientId).getLifecycle();
        synchronized (sessionInstance)
        {
            sessionInstance.refresh();
            final long checksumNow = sessionInstance.checksum();
            // A mismatch may be transient, so instead of being reported it is rechecked 2000 ms
            // later, replacing any recheck already scheduled for this client; cancel(false) lets a
            // recheck that is already running finish.
            if (checksum != checksumNow)
            {
                // Replace any pending delayed check for this client with a new one
                Future future = this.pendingFutures.get(clientId);
                if (future != null)
                {
                    future.cancel(false);
                }
                final ScheduledFlushTask task = new ScheduledFlushTask(this, clientId, checksum, checksumNow);
                future = ThreadPools.scheduler.schedule(task, 2000L, TimeUnit.MILLISECONDS);
                this.pendingFutures.put(clientId, future);
                if (!ServiceProvider.debugFlag)
                {
                    return;
                }
            }
            // Matching checksums cancel and drop any pending recheck for this client, because the
            // earlier mismatch no longer holds.
            final Future future = this.pendingFutures.get(clientId);
            if (future != null)
            {
                future.cancel(false);
                this.pendingFutures.remove(clientId);
            }
        }
    }

    final void handleIncoming(final Message msg)
    {
        final Bundle eventData = msg.getData();
        final String dictionaryId = eventData.getString(lookupStrings[15]);
        final String name = eventData.getString(lookupStrings[11]);
        final long checksum = eventData.getLong(lookupStrings[13]);
        final Object[] parameters = (Object[]) eventData.getSerializable(lookupStrings[14]);
        // track applies the event locally and returns the resulting checksum, which is compared
        // with the checksum carried in the message.
        final long checksumNow = provider.forKey(dictionaryId).track(name, parameters);
        // Events named by lookupStrings[16] are never reported as mismatches.
        if (checksum != checksumNow && !name.equals(lookupStrings[16]))
        {
            Logger.debug(logTag, String.format(lookupStrings[12], name, dictionaryId, Arrays.toString(parameters), checksum, checksumNow));
            sink.logEvent(EventType.CHECKSUM_MISMATCH, new MismatchReport(this, dictionaryId, name, parameters, checksum, checksumNow));
        }
    }

    final void recheck(final ScheduledFlushTask task)
    {
        final Lifecycle sessionInstance = provider.forKey(task.key).getLifecycle();
        synchronized (sessionInstance)
        {
            // The entry is removed first, so a later variant change can schedule a fresh recheck;
            // a checksum that still differs after refresh is logged and reported with a null name
            // and null parameters.
            this.pendingFutures.remove(task.key);
            sessionInstance.refresh();
            final long checksumNow = sessionInstance.checksum();
            if (checksumNow != task.msgChecksum)
            {
                Logger.warn(logTag, "Checksum still differs for " + task.key);
                sink.logEvent(EventType.CHECKSUM_MISMATCH, new MismatchReport(this, task.key, null, null, task.msgChecksum, checksumNow));
            }
        }
    }

    private static final String[] lookupStrings;

    static
    {
        // Lookup strings are stored XOR-encoded with a repeating five-value key
        final String[] lookupSources = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        final int[] lookupKey = { 47, 63, 68, 107, 73 };
        final String[] lookupEntries = new String[lookupSources.length];
        // Each character is XORed with lookupKey at its position modulo five, so the sixth
        // character reuses 47; each result is interned.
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
