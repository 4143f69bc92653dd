/*
 * Exposes a static start method whose only action is calling Apptimize.shutdown.
 */
package com.apptimize;

public class ApptimizeStarter {
    public static void start() {
        Apptimize.shutdown();
    }
}
