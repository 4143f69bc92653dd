package com.apptimize;

class EntryFlushTask implements Runnable {

    final EventRecorder recorder;
    final QueryBuilderBase<?, ?> val$entryToAdd;
    final FlushMode val$entryStoreFlushing;

    EntryFlushTask(EventRecorder recorder, QueryBuilderBase<?, ?> entry, FlushMode flushMode) {
        this.recorder = recorder;
        this.val$entryToAdd = entry;
        this.val$entryStoreFlushing = flushMode;
    }

    @Override
    public void run() {
        if (recorder.analytics.getState().isReady()) {
            recorder.process(val$entryToAdd, val$entryStoreFlushing);
            if (!BatchEntry.flag) {
                return;
            }
        }
        recorder.timer.schedule(entryKey, val$entryToAdd, val$entryStoreFlushing);
    }

    private static final String entryKey;
    static {
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            chars[pos] ^= "[[(\u001e]".charAt(pos % 5);
        }
        entryKey = new String(chars).intern();
    }
}
