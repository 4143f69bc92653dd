/*
 * A deferred start step for a SocketConnection: under the connection's monitor it restarts polling
 * only while the state is still STARTING.
 */
package com.apptimize;

class ConnectRunnable implements Runnable {

  final SocketConnection client;

  ConnectRunnable(SocketConnection client) {
    this.client = client;
  }

  public void run() {
    synchronized (client) {
      if (client.state == ConnectionState.STARTING){
        client.startPolling();
      }
    }
  }

}
