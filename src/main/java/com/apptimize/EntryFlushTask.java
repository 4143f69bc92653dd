/*
 * Deferred flush of one recorded entry. If the analytics state reports ready, the recorder
 * processes the entry with the given flush mode.
 */
package com.apptimize;

class EntryFlushTask implements Runnable {

    final EventRecorder recorder;
    final QueryBuilderBase<?, ?> entry;
    final FlushMode flushMode;

    EntryFlushTask(EventRecorder recorder, QueryBuilderBase<?, ?> entry, FlushMode flushMode) {
        this.recorder = recorder;
        this.entry = entry;
        this.flushMode = flushMode;
    }

    @Override
    public void run() {
        if (recorder.analytics.getState().isReady()) {
            recorder.process(entry, flushMode);
            if (!BatchEntry.flag) {
                return;
            }
        }
        // Reached when analytics is not ready. The same entry and flush mode go to the recorder's
        // timer under a fixed key, so they are scheduled again instead of dropped.
        recorder.timer.schedule(entryKey, entry, flushMode);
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
