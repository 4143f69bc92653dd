/*
 * Runs a ClipboardReader built around this thread through Interceptor.intercept as a background
 * task, passing a label computed once when the class loads. The Context and AtomicReference handed
 * to the constructor stay reachable to the reader through the thread's package-visible fields.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardCheckThread extends Thread {
  final Context context;
  final AtomicReference clipRef;
  private static final String taskLabel;

  static {
    char[] chars = "".toCharArray();
    // masked with a repeating five-value XOR key
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 49;
          break;
        case 1:
          mask = 12;
          break;
        case 2:
          mask = 124;
          break;
        case 3:
          mask = 7;
          break;
        default:
          mask = 2;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    // Interned once in the static initializer, so every thread of this class passes the same label
    // instance.
    taskLabel = new String(chars).intern();
  }

  ClipboardCheckThread(Context context, AtomicReference clipRef) {
    this.context = context;
    this.clipRef = clipRef;
  }

  public void run() {
    Interceptor.intercept(TaskKind.BACKGROUND, new ClipboardReader(this), taskLabel);
  }
}
