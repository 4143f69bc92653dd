/*
 * Coordinates tracked values across the app's processes through Android Messengers. Other
 * processes register with their pid and a reply messenger. Requests are relayed to every
 * registered process and kept in pendingBundles, so later registrants still receive them. Incoming
 * sync messages are checked against local tracking to log conflicts, and values are broadcast back
 * out. A single leader pid is arbitrated, and a one-way stop signal is relayed. Incoming messages
 * reach these methods through the handler that getMessenger creates lazily on the ClockSource
 * looper.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-level synchroniser.
 */
class ProcessSyncHandler extends SyncChannel {

    static final String logTag = ProcessSyncHandler.class.getSimpleName();

    private final ServiceProvider registry;
    private final Context context;
    private final EventLog eventLog;
    /**
     * Captured once in the constructor. Used to skip this process in sync handling and broadcasts.
     */
    private final int myPid;

    private Set<Integer> knownPids;
    private Map<Integer, Messenger> pidMessengers;
    /**
     * Keyed by request name plus attribute, so a later request with the same key replaces the
     * stored bundle.
     */
    private Map<String, Bundle> pendingBundles;
    private ClockSource syncManager;
    private Messenger messenger;
    private boolean stopped;
    /**
     * Holds the pids that sent a sync message for each key since that key's last broadcast;
     * broadcastValue clears the set.
     */
    private Map<String, Set<Integer>> pidsByKey;
    /**
     * Zero means no process currently holds leadership.
     */
    private int leaderPid;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Each character is XOR-ed with a key chosen by its position modulo 5. For example,
        // position 5 wraps back to the first key, 39.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 37;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public ProcessSyncHandler(ServiceProvider registry, Context context, EventLog eventLog) {
        knownPids = new HashSet<>(); //pids that have registered
        pidMessengers = new HashMap<>(); //pid to broadcast to
        pendingBundles = new HashMap<>(); //bundle awaiting broadcast, stored for late-registrees
        messenger = null;
        syncManager = null;
        stopped = false;
        pidsByKey = new HashMap<>();
        this.leaderPid = 0;
        this.registry = registry;
        this.context = context;
        this.eventLog = eventLog;
        myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // Created only on the first call, and later calls return the same messenger. The handler
        // is also handed to the registry, so both share one handler on the ClockSource looper.
        if (messenger == null) {
            syncManager = ClockSource.getInstance();
            DispatchingHandler handler = new DispatchingHandler(this, syncManager.getLooper());
            registry.setLocalHandler(handler);
            messenger = new Messenger(handler);
        }
        return messenger;
    }


    /**
     * Creates and stores an empty set on first lookup, so callers can add to or size the result
     * without null checks. Even read-only callers such as isSolePid create entries this way.
     */
    private Set<Integer> pidsFor(String key) {
        if (!pidsByKey.containsKey(key)) {
            pidsByKey.put(key, new HashSet<Integer>());
        }

        return pidsByKey.get(key);
    }

    /**
     * Makes up to three attempts. A retry happens only for a RemoteException of the retryable type
     * on API 15 (ICE_CREAM_SANDWICH_MR1) and later, with a 30 ms sleep between attempts. Any other
     * RemoteException is logged and ends the loop, because sendFailed stays false. After three
     * retryable failures the message is dropped without further logging.
     */
    private void sendWithRetry(Messenger to, Message message) {
        int retryCount = 0;
        boolean sendFailed = true;
        while (sendFailed && retryCount < 3) {
            sendFailed = false;

            try {
                to.send(message);
            } catch (RemoteException ex) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                        ExceptionTypes.retryableRemoteException.isAssignableFrom(ex.getClass())) {
                    sendFailed = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        if (ServiceProvider.controlFlag) {
                            Logger.warn(logTag, strings[13], ex);
                        }
                    }
                } else {
                    Logger.warn(logTag, strings[13], ex);
                }
            }
            retryCount++;
            if (ServiceProvider.controlFlag) {
                break;
            }
        }
    }

    /**
     * Records the sender's pid and reply messenger, replacing any earlier messenger for that pid,
     * and acknowledges with what 4. If the handler is already stopped, only a stop notice (what 5)
     * follows. Otherwise every pending bundle is replayed as a what 2 message, so a late
     * registrant catches up on earlier requests.
     */
    public void onRegister(Message message) {
        Bundle data = message.getData();
        int pid = data.getInt(strings[0]);
        knownPids.add(pid);
        pidMessengers.put(pid, message.replyTo);
        Message m = Message.obtain();
        m.what = 4;
        sendWithRetry(message.replyTo, m);
        if (stopped) {
            m = Message.obtain();
            m.what = 5;
            sendWithRetry(message.replyTo, m);
            if (!ServiceProvider.controlFlag) {
                return;
            }

        }
        for (Map.Entry<String, Bundle> entry : pendingBundles.entrySet()) {
            m = Message.obtain();
            m.what = 2;
            m.setData(entry.getValue());
            sendWithRetry(message.replyTo, m);
            if (ServiceProvider.controlFlag) {
                break;
            }
        }
    }

    @Override
    public void handleSync(Message message) {
        Bundle data = message.getData();
        String key = data.getString(strings[8]);
        String name = data.getString(strings[7]);
        long ts = data.getLong(strings[12]);
        Object[] args = (Object[]) data.getSerializable(strings[11]);
        ServiceProvider.Entry entry = registry.forKey(key);
        int pid = data.getInt(strings[9]);
        pidsFor(key).add(pid);
        if (pid != myPid) {
            long localTs = entry.track(name, args);
            // only this process's own value differs from the sender's timestamp
            if (pidsFor(key).size() == 1 && ts != localTs) {
                pidsFor(key).add(myPid);
                Logger.debug(logTag, String.format(strings[10],
                        name, key, Arrays.toString(args), ts, localTs));
                eventLog.logEvent(EventType.PROCESS_SYNC,
                        new SyncConflictTask(this, key, name, args, ts, localTs));
            }
        }
        entry.getLifecycle().report();
    }

    @Override
    public void onRequest(Message e) {
        // The incoming message is copied and retagged as what 2, and that single Message is sent
        // to every registered messenger. Dead processes are pruned first so no sends go to pids
        // that have exited.
        Message response = Message.obtain(e);
        Bundle data;
        String name;
        String bundleKey;
        String attr;
        response.what = 2;
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : pidMessengers.entrySet()) {
            sendWithRetry(entry.getValue(), response);
            if (ServiceProvider.controlFlag) {
                break;
            }
        }
        data = e.getData();
        attr = data.getString(strings[6]);
        name = data.getString(strings[5]);
        bundleKey = name + "" + attr;
        // Stored after the relay so that processes registering later receive it from onRegister.
        pendingBundles.put(bundleKey, data);
    }

    /**
     * Grants leadership (reply arg1 = 1) when there is no leader or the current leader asks again;
     * any other pid gets arg1 = 0. Example: with no leader, pid 123 asks and becomes leader with
     * reply 1. Pid 456 then asks and gets 0. Once onLeaderReset arrives with 123, the next asker
     * can win.
     */
    final void onLeaderChange(Message message) {
        Message m = Message.obtain();
        m.what = 3;
        m.arg1 = 0;
        if (leaderPid == message.arg1 || leaderPid == 0) {
            leaderPid = message.arg1;
            m.arg1 = 1;
        }
        sendWithRetry(message.replyTo, m);
    }

    final void onLeaderReset(Message e) {
        // Only the current leader's pid clears leadership, so a reset from any other pid has no
        // effect.
        if (leaderPid == e.arg1) {
            this.leaderPid = 0;
        }
    }

    final void notifyStop() {
        // One-way: only the first call notifies registered processes. After it, onRegister sends
        // the stop notice to each new registrant instead of replaying bundles.
        if (!stopped) {
            stopped = true;
            Message m = Message.obtain();
            m.what = 5;
            for (Map.Entry<Integer, Messenger> entry : pidMessengers.entrySet()) {
                sendWithRetry(entry.getValue(), m);
                if (ServiceProvider.controlFlag) {
                    break;
                }
            }
        }
    }

    /**
     * Asks ActivityManager for the running app processes and drops every registered pid that is
     * not among them, from both knownPids and pidMessengers. If the list is null, it logs and
     * returns without pruning.
     */
    private void pruneDeadProcesses() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[1]);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes == null) {
            Logger.debug(logTag, strings[2]);
            return;
        }

        Set<Integer> activePids = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            activePids.add(info.pid);
            if (ServiceProvider.controlFlag) {
                break;
            }
        }
        for (Iterator<Integer> i = knownPids.iterator(); i.hasNext(); ) {
            Integer knownPid = i.next();
            if (!activePids.contains(knownPid)) {
                // Removal goes through the iterator to avoid a ConcurrentModificationException on
                // knownPids. pidMessengers is cleared for the same pid, since onRegister always
                // adds to both together.
                i.remove();
                pidMessengers.remove(knownPid);
            }
            if (ServiceProvider.controlFlag) {
                break;
            }
        }
    }

    /**
     * True only when the given pid is the single pid recorded for the key.
     */
    private boolean isSolePid(int pid, String key) {
        return pidsFor(key).size() == 1 && pidsFor(key).contains(pid);
    }

    @Override
    public void broadcastValue(String key, long value) {
        boolean wasInterrupted;
        pruneDeadProcesses();
        Bundle bundle = new Bundle();
        bundle.putString(strings[3], key);
        bundle.putLong(strings[4], value);
        Message sm = Message.obtain();
        sm.what = 1;
        sm.setData(bundle);
        for (Map.Entry<Integer, Messenger> i : pidMessengers.entrySet()) {
            wasInterrupted = ((i.getKey().equals(myPid)) && !ServiceProvider.controlFlag) ||
                    ((isSolePid(i.getKey(), key)) && !ServiceProvider.controlFlag);
            if (wasInterrupted) {
                continue;
            }
            sendWithRetry(i.getValue(), sm);
            if (ServiceProvider.controlFlag) {
                break;
            }
        }
        pidsFor(key).clear();
    }
}
