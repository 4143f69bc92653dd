/*
 * Supplies a Messenger bound to the main thread's looper, created on the first getMessenger call
 * and reused after that; the request, sync and broadcast callbacks do nothing.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class MessengerHolder extends SyncChannel {

  private Messenger messenger = null;

  @Override
  public void onRequest(final Message msg) {

  }

  @Override
  public void handleSync(Message msg) {
  }

  @Override
  public void broadcastValue(String key, long value) {

  }

  @Override
  public Messenger getMessenger() {
    if (messenger == null) {
      // A plain Handler on the main looper receives messages on the main thread and does not act
      // on them.
      messenger = new Messenger(new Handler(Looper.getMainLooper()));
    }
    return messenger;
  }
}
