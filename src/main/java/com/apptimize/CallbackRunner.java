/*
 * Runnable that logs a fixed debug message under the fetcher's tag and then runs the completion
 * callback it was built with.
 */
package com.apptimize;

class CallbackRunner implements Runnable {

    private static final String MESSAGE = decode("");

    final ExperimentFetcher fetcher;
    final Runnable completionCallback;

    CallbackRunner(ExperimentFetcher fetcher, Runnable completionCallback) {
        this.fetcher          = fetcher;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        // Logging comes first, so the message is written even if the callback throws.
        Logger.debug(ExperimentFetcher.TAG, MESSAGE);
        completionCallback.run();
    }

    // Strings are stored XOR-masked and unmasked once when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask(i));
        }
        // Interning makes the decoded string share the pooled instance of any equal string.
        return new String(chars).intern();
    }

    /**
     * The XOR key cycles through five values, picked by the character position modulo 5.
     */
    private static int mask(int position) {
        switch (position % 5) {
            case 0:
                return 14;
            case 1:
                return 69;
            case 2:
                return 18;
            case 3:
                return 118;
            default:
                return 22;
        }
    }
}
