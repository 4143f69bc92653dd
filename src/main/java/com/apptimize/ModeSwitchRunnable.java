/*
 * Sets Apptimize.modeEnabled to a fixed value while holding Apptimize.lock, and when switching it
 * off also swaps in empty primary and secondary caches. The whole change is skipped when a guard
 * exists and its logMessage call returns true.
 */
package com.apptimize;

import java.util.HashMap;

final class ModeSwitchRunnable implements Runnable {

  final boolean mode;
  private static final String logMessage;

  static {
    char[] chars = "".toCharArray();
    // masked with a repeating five-value XOR key
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 84;
          break;
        case 1:
          mask = 75;
          break;
        case 2:
          mask = 50;
          break;
        case 3:
          mask = 122;
          break;
        default:
          mask = 10;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    logMessage = new String(chars).intern();
  }

  ModeSwitchRunnable(boolean mode) {
    this.mode = mode;
  }

  public void run() {
    synchronized (Apptimize.lock) {
      // With no guard the switch always happens; with a guard, a true result from logMessage
      // leaves every field unchanged.
      if (Apptimize.guard == null
          || !Apptimize.guard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logMessage)) {
        // New maps are assigned rather than the old ones cleared, so code still holding a
        // reference to an old map keeps its contents.
        if (!mode) {
          Apptimize.primaryCache = new HashMap<>();
          Apptimize.secondaryCache = new HashMap<>();
        }
        Apptimize.modeEnabled = mode;
      }
    }
  }

}
