/*
 * Wraps a WebSocket in a state machine over ConnectionState, with every transition made under this
 * object's monitor. connect() moves STOPPED to STARTING and starts the environment poller; open()
 * moves to CONNECTING and opens the socket; onOpen() moves to OPEN and tells the listener.
 * Failures and closes during a connect go through scheduleReconnect, which sets RECONNECT_PENDING
 * and schedules a ReconnectTask after 3000 ms, while terminate() returns to STOPPED. Incoming
 * frames are parsed as JSON and handed to the listener set by attach(), which must exist before
 * onOpen or a message arrives, since those call it without a null check.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {
  private final WebSocket socket;
  private final String url;
  private ConnectionListener listener;
  /**
   * Non-null only while a retry is scheduled; scheduleReconnect replaces it, while onOpen,
   * terminate and onReconnectTimer clear it.
   */
  private Timer reconnectTimer = null;
  ConnectionState state = ConnectionState.STOPPED;
  /**
   * Set once a connect failure has been logged, so repeated failures while CONNECTING log only
   * once; onOpen clears it.
   */
  private boolean warned = false;
  private final Environment environment;
  private final TimerFactory timerProvider;
  final DebouncedTask pendingTask;

  private final StartStopListener pollTask = new ConnectionPoller(this);

  static final String logTag = SocketConnection.class.getSimpleName();

  private static final String[] messages;

  static {
    String[] encoded = new String[] {
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    };
    messages = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      messages[index] = decode(encoded[index]);
    }
  }

  // strings are stored masked with a repeating five-value XOR key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 14;
          break;
        case 1:
          mask = 107;
          break;
        case 2:
          mask = 49;
          break;
        case 3:
          mask = 84;
          break;
        default:
          mask = 71;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }

  public SocketConnection(String url, WebSocketFactory socketFactory, Environment environment) {
    // The level is read once; when it is non-zero, each construction flips Logger.toggled again.
    final int level = RuntimeFlags.level;
    this.url = url;
    this.environment = environment;
    this.timerProvider = environment.getTimerFactory();

    final List headers = Collections.emptyList();

    try {
      socket = socketFactory.create(URI.create(url), new WebSocketListener(this), headers);
      pendingTask = this.environment.getTimerFactory().createTask(new ConnectRunnable(this));
    } catch (IllegalStateException e) {
      throw e;
    }
    if (level != 0) {
      Logger.toggled = !Logger.toggled;
    }
  }

  public void attach(ConnectionListener connectionListener, boolean connect) {
    synchronized (this) {
      // Only one listener per connection: a second attach throws even for the same listener, and
      // nothing here ever clears it.
      if (listener != null) {
        throw new IllegalStateException(messages[13]);
      }
      listener = connectionListener;
      if (connect) {
        connect();
      }
    }
  }


  /** Opens the socket (when starting or after a reconnect delay); the client answers with onOpen. */
  final void open() {
    synchronized (this) {
      // A warning is logged outside RECONNECT_PENDING and STARTING, but CLOSING still goes on to
      // open; only STOPPED, OPEN and CONNECTING are refused.
      if (state != ConnectionState.RECONNECT_PENDING && state != ConnectionState.STARTING) {
        Logger.warn(logTag, messages[19] + state);
      }
      if (state == ConnectionState.STOPPED || state == ConnectionState.OPEN || state == ConnectionState.CONNECTING) {
        Logger.verbose(logTag, messages[20]);
        return;
      }
      state = ConnectionState.CONNECTING;

      socket.open();
    }
  }

  /** The socket is open: a socket opened after stop() is closed again, else the listener is told. */
  final void onOpen() {
    synchronized (this) {
      if (state == ConnectionState.STOPPED) {
        socket.close();
        return;
      }
      // CLOSING means the open is dropped without a log and without a listener call.
      if (state == ConnectionState.CLOSING) {
        return;
      }
      if (state != ConnectionState.CONNECTING) {
        Logger.warn(logTag, messages[1] + state);
      }
      warned = false;
      state = ConnectionState.OPEN;
      // An open socket makes any pending retry unnecessary.
      cancelReconnectTimer();

      DebugLog.start();
    }
    // The listener is called after the lock is released, so other threads are not blocked on this
    // monitor while it runs.
    Logger.info(logTag, messages[0]);
    listener.onConnected();
  }

  void onTextMessage(String text) {
    synchronized (this) {
      // Only the state check is locked; parsing and delivery run outside the monitor.
      if (state != ConnectionState.OPEN) {
        Logger.verbose(logTag, messages[18] + text);
        return;
      }
    }
    try {
      JSONObject json = new JSONObject(text);
      DebugLog.log("", json);
      listener.onMessage(json);
    } catch (JSONException e) {
      // Text that is not valid JSON is logged and dropped, and the listener is not called.
      Logger.error(logTag, messages[17], e);
    }
  }

  void onBinaryMessage(byte[] data) {
    synchronized (this) {
      if (state != ConnectionState.OPEN) {
        Logger.verbose(logTag, messages[3]);
        return;
      }
    }
    try {
      // Binary frames hold compressed JSON text, the counterpart of the compress step in send().
      JSONObject json = new JSONObject(CryptoUtils.decompress(data));
      DebugLog.log("", json);
      listener.onMessage(json);
    } catch (IOException e) {
      Logger.error(logTag, messages[4]);
    } catch (JSONException e) {
      Logger.error(logTag, messages[2], e);
    }
  }

  /**
   * Logs a dropped connection at most once per run of failed connects: CLOSING and STOPPED stay
   * silent, and repeats while CONNECTING are skipped once warned is set. A drop while CONNECTING
   * with RuntimeFlags.level 0 gets a different message.
   */
  private synchronized void reportUnexpectedState() {
    if (state == ConnectionState.CLOSING || state == ConnectionState.STOPPED) {
      return; // expected
    }
    if (warned && state == ConnectionState.CONNECTING) {
      return; // already reported
    }
    warned = true;
    final String reason = state == ConnectionState.CONNECTING && RuntimeFlags.level == 0 ? messages[12] : messages[11];
    Logger.info(logTag, reason + messages[10]);
  }

  /**
   * Unless STOPPED, moves to RECONNECT_PENDING and arms a fresh one-shot timer, cancelling any
   * earlier one so only one retry is pending. The code and reason are not read here. The listener
   * captured under the lock gets onDisconnected in finally, even on the STOPPED early return.
   */
  void scheduleReconnect(int code, String reason) {
    // the listener is notified after the lock has been released
    ConnectionListener callOnDisconnect = null;
    try {
      synchronized (this) {
        callOnDisconnect = listener;
        if (state == ConnectionState.STOPPED) {
          stopPolling();
          return;
        }

        reportUnexpectedState();
        state = ConnectionState.RECONNECT_PENDING;
        if (reconnectTimer != null) {
          reconnectTimer.cancel();
        }
        reconnectTimer = timerProvider.createTimer();
        reconnectTimer.schedule(new ReconnectTask(this), 3000L);
      }
    } finally {
      if (callOnDisconnect != null) {
        callOnDisconnect.onDisconnected();
      }
    }
  }

  final void onReconnectTimer() {
    synchronized (this) {
      // The timer has fired, so it is dropped before open(); open() warns unless the state is
      // RECONNECT_PENDING or STARTING.
      reconnectTimer = null; // spent
      open();
    }
  }

  /**
   * Picks the log level by state: debug while CLOSING or STOPPED, one info line per run of failed
   * connects, error otherwise; shares warned with reportUnexpectedState.
   */
  private synchronized void handleError(Exception ex) {
    if (state == ConnectionState.CLOSING || state == ConnectionState.STOPPED) {
      Logger.debug(logTag, messages[14], ex);
      return; // expected
    }
    if (state == ConnectionState.CONNECTING) {
      if (warned) {
        return; // already reported
      }
      warned = true;
      Logger.info(logTag, messages[15]);
      return;
    }
    Logger.error(logTag, messages[16], ex);
  }

  /**
   * After logging, close() picks the next step: while CONNECTING it schedules a retry, while OPEN
   * it closes the socket, and when STOPPED it does nothing.
   */
  final void onError(Exception ex) {
    handleError(ex);
    close();
  }


  /**
   * Returns whether or not the connection is open
   *
   * @return true if the socket is currently in the open state.
   */
  public boolean isOpen() {
    // Read without the lock, so the answer may be stale by the time the caller acts on it.
    return state == ConnectionState.OPEN;
  }


  /**
   * Sends a close request to the server.
   */
  public void close() {
    // With level 0, each branch returns right after its state change; with any other level,
    // control falls through to the verbose log, as it does for CLOSING and RECONNECT_PENDING.
    final int level = RuntimeFlags.level;
    boolean reconnect = false;
    try {
    synchronized (this) {
      if (state == ConnectionState.STOPPED) {
        return;
      }

      // During a connect attempt the socket is not closed here; the state becomes CLOSING and a
      // retry is scheduled in finally.
      if (state == ConnectionState.CONNECTING) {
        DebugLog.stop();

        state = ConnectionState.CLOSING;
        // reconnect (and notify the listener) after the lock is released
        reconnect = true;
        if (level == 0) {
          return;
        }
      }
      if (state == ConnectionState.OPEN) {// open
        DebugLog.stop();

        state = ConnectionState.CLOSING;
        socket.close();
        if (level == 0) {
          return;
        }
      }

      Logger.verbose(logTag, messages[9]);
    }
    } finally {
      if (reconnect) {
        scheduleReconnect(-1234567, messages[8]);
      }
    }
  }

  /**
   * Terminates and closes the connection.
   */
  public void terminate() {
    // Unlike close(), this always closes the socket and ends in STOPPED whatever the state, with
    // no retry and no listener call; connect() can start again from here.
    synchronized (this) {
      DebugLog.stop();
      socket.close();
      state = ConnectionState.STOPPED;
      cancelReconnectTimer();
    }
  }

  private synchronized void cancelReconnectTimer() {
    if (reconnectTimer != null) {
      reconnectTimer.cancel();
      reconnectTimer = null;
    }
  }

  public void connect() {
    synchronized (this) {
      // Accepted only from STOPPED; a second connect() while running just logs a warning.
      if (state != ConnectionState.STOPPED) {
        Logger.warn(logTag, messages[5]);
        return;
      }
      state = ConnectionState.STARTING;
      // The socket is not opened here; only the environment poller is started, with pollTask as
      // its listener.
      startPolling();
    }
  }

  /**
   * Called from connect() and from ConnectRunnable, both while holding this monitor.
   */
  final void startPolling() {
    environment.getPoller().setListener(pollTask);
    environment.getPoller().start();
  }

  final void stopPolling() {
    environment.getPoller().stop();
  }

  /**
   * Sends data to the server.
   *
   * @param payload The json object that will be sent to the server.
   */
  public void send(final JSONObject payload) {
    synchronized (this) {
      // A payload sent in any state but OPEN is dropped with a warning that includes its text;
      // nothing is queued.
      if (state != ConnectionState.OPEN) {
        Logger.warn(logTag, messages[6] + payload.toString());
        return;
      }
    }

    DebugLog.log("", payload);

    try {
      // Sent as compressed bytes, matching how onBinaryMessage reads incoming frames; an
      // IOException is logged and the payload is lost.
      byte[] data = CryptoUtils.compress(payload.toString());
      socket.send(data);
    } catch (IOException e) {
      Logger.error(logTag, messages[7], e);
    }
  }

  String getUrl() {
    return url;
  }
}
