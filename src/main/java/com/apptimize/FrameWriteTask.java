/*
 * Writes one prepared frame to a WebSocketClient's socket while holding its writeLock, so tasks
 * sharing that lock do not interleave their bytes; I/O and runtime failures go to the client's
 * errorListener instead of escaping the thread.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask implements Runnable {

  final WebSocketClient writer;
  final byte[] frame;

  FrameWriteTask(WebSocketClient writer, byte[] frame) {
    this.writer = writer;
    this.frame = frame;
  }

  public void run() {
    try {
      synchronized (writer.writeLock) {
        // A null socket means there is nowhere to write, and the frame is dropped without any
        // report.
        if (writer.socket == null) {
          return;
        }
        OutputStream out = writer.socket.getOutputStream();
        out.write(frame);
        out.flush();
      }
    } catch (IOException e) {
      writer.errorListener.reportFailure(e);
    } catch (RuntimeException e) {
      writer.errorListener.reportFailure(e);
    }
  }

}
