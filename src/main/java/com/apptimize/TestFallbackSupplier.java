/*
 * Decides, while holding Apptimize.lock, how a named test runs, and returns that run's result. The
 * checks go in order. If the guard logs the verbose message, the call falls back to
 * ApptimizeInstance.runVariant with null arguments. If forced variants are on and a manager
 * exists, the forced variant runs, or the null-argument fallback runs when none is forced for this
 * name. With no manager, the call logs and falls back. Otherwise the options are applied and the
 * manager runs the test.
 */
package com.apptimize;

final class TestFallbackSupplier implements Invocation<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    TestFallbackSupplier(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException invoke() {
        synchronized (Apptimize.lock) {
            if (Apptimize.guard != null && Apptimize.guard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, FALLBACK_KEYS[0])) {
                return ApptimizeInstance.runVariant(this.test, null, this.testName, null);
            } else if (Apptimize.forceVariants && Apptimize.manager != null) {
                // When no variant is forced for this test, the test name is logged as an error
                // after the message, and the call then uses the same null-argument fallback.
                if (Apptimize.forcedVariants.get(this.testName) == null) {
                    Logger.error(Apptimize.logTag, FALLBACK_KEYS[2] + this.testName);
                    return ApptimizeInstance.runVariant(this.test, null, this.testName, null);
                }
                return Apptimize.manager.runForcedVariant(this.test, this.testName, (String) Apptimize.forcedVariants.get(this.testName));
            } else if (Apptimize.manager == null) {
                Logger.info(Apptimize.logTag, FALLBACK_KEYS[1]);
                return ApptimizeInstance.runVariant(this.test, null, this.testName, null);
            } else {
                // Options are applied only on this path, just before the manager runs the test,
                // with RUN_TEST recorded as their origin.
                Apptimize.applyOptions(this.options, OptionsOrigin.RUN_TEST);
                return Apptimize.manager.runTest(this.testName, this.test);
            }
        }
    }

    private static final String[] FALLBACK_KEYS = {decode(""), decode(""), decode("")};

    // Undoes the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        // Uses the same five-step XOR cycle as the other decoders, with this class's own masks.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
