/*
 * Receives notice that a network connection has become available or has been lost.
 */
package com.lantatra.dlc.connection;

public interface IConnectivityState {
    void onAvailable();

    void onLost();
}
