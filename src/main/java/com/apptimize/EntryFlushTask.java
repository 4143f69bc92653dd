package com.apptimize;

class EntryFlushTask implements Runnable {

    final EventRecorder recorder;
    final PendingEntry val$entryToAdd;
    final EntryStore val$entryStoreFlushing;

    EntryFlushTask(EventRecorder recorder, PendingEntry val$entryToAdd, EntryStore val$entryStoreFlushing) {
        this.recorder = recorder;
        this.val$entryToAdd = val$entryToAdd;
        this.val$entryStoreFlushing = val$entryStoreFlushing;
    }

    @Override
    public void run() {
        if (recorder.analytics.getState().isReady()) {
            EventRecorder.process(recorder, val$entryToAdd, val$entryStoreFlushing);
            if (!BuildFlags2.flag) {
                return;
            }
        }
        recorder.timer.schedule(entryKey, val$entryToAdd, val$entryStoreFlushing);
    }

    private static final String entryKey;
    static {
        char[] chars = "".toCharArray();
        int pos = 0;
        do {
            chars[pos] ^= "[[(\u001e]".charAt(pos % 5);
            pos++;
        } while (pos < chars.length);
        entryKey = new String(chars).intern();
    }
}
