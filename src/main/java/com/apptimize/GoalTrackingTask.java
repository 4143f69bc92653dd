/*
 * Runnable that records one named goal event against the shared Apptimize manager. All checks and
 * the tracking call run while holding Apptimize.lock, so the manager that passed the null check is
 * the same one that receives trackEvent.
 */
package com.apptimize;

final class GoalTrackingTask implements Runnable {
    private static final String[] strings;
    final String goalName;

    static {
        // XOR-decodes the string table
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    default:
                        mask = 82;
                }
                chars[index] = (char) (chars[index] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    GoalTrackingTask(String goalName) {
        this.goalName = goalName;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // If a guard is installed and its logMessage call returns true, the task stops before
            // touching the manager.
            if ((Apptimize.guard != null) && (Apptimize.guard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[0]))) {
                return;
            }
            // With no manager, the goal is dropped with a warning rather than kept for later.
            if (Apptimize.manager == null) {
                Logger.warn(Apptimize.logTag, strings[2]);
                return;
            }
            // A null goal name is also dropped with a warning.
            if (this.goalName == null) {
                Logger.warn(Apptimize.logTag, strings[1]);
                return;
            }
            Apptimize.manager.trackEvent(this.goalName);
        }
    }
}
