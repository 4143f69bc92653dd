/*
 * Lifecycle states of the pairing socket. ConnectionPoller acts only while the state is STARTING.
 */
package com.apptimize;

/** States of the pairing socket. */
enum ConnectionState {
    STOPPED,
    STARTING,
    CONNECTING,
    OPEN,
    CLOSING,
    RECONNECT_PENDING
}
