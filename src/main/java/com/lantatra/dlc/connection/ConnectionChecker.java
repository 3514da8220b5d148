/*
 * Tracks whether the device is connected and over which network type, and tells an optional
 * IConnectivityState handler when connectivity starts and ends. The factory always builds
 * API21ConnectionChecker, which supplies innerInit and dispose; subclasses report events through
 * the two protected helpers. Those helpers notify only on a real connected/disconnected transition
 * and merely log a switch between types.
 */
package com.lantatra.dlc.connection;

import android.content.Context;

import com.jesusla.ane.Extension;

public abstract class ConnectionChecker {

    //region DEFINITIONS
    public static ConnectionChecker createConnectionChecker(Context context) {
        return new API21ConnectionChecker(context);
    }

    public enum NETWORK_TYPE {
        WIFI,
        MOBILE,
        NONE,
        /**
         * ANY is matched specially by supportsNetworkType and accepts every active type.
         */
        ANY
    }

    protected interface IConnectionAvailabilityHandler {
        void onConnectionAvailable(NETWORK_TYPE networkType);
        void onConnectionLost(NETWORK_TYPE networkType);
    }
    //endregion

    //region FIELDS
    protected Context context;
    protected IConnectivityState handler;
    protected NETWORK_TYPE activeNetworkType;
    protected boolean connected;
    //endregion

    protected ConnectionChecker(Context context) {
        this.context = context;
        activeNetworkType = NETWORK_TYPE.NONE;
        // innerInit runs inside the base constructor, before the subclass's own field initializers
        // and constructor body, so an override cannot rely on fields the subclass sets there.
        innerInit();
    }

    public void setHandler(IConnectivityState handler) {
        this.handler = handler;
    }

    public boolean supportsNetworkType(NETWORK_TYPE networkType ) {
        // Example: a requirement of WIFI while the active type is MOBILE gives false; ANY gives
        // true even when the active type is NONE.
        return networkType == NETWORK_TYPE.ANY || activeNetworkType == networkType;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public abstract void dispose();

    //region helpers
    protected void handleAvailableConnection(NETWORK_TYPE networkType) {
        // Repeated reports of the current type are ignored, so the handler is not called twice for
        // the same state.
        if (activeNetworkType == networkType) {
            return;
        }

        activeNetworkType = networkType;
        // Only the first availability report after a disconnected state notifies the handler; a
        // switch such as WIFI to MOBILE while connected is just logged.
        if (!connected) {
            Extension.debug("ConnectionChecker - Connected to: %s", networkType);
            this.connected = true;
            if (handler != null) {
                handler.onAvailable();
            }
        } else {
            logConnectionChanged();
        }
    }

    protected void handleLostConnection(ConnectionChecker.NETWORK_TYPE networkType) {
        if (activeNetworkType == networkType) {
            return;
        }

        activeNetworkType = networkType;
        // Losing one network while another type is still active only updates the type; connected
        // is cleared and the handler told only when the reported type is NONE.
        if (networkType == ConnectionChecker.NETWORK_TYPE.NONE) {
            Extension.debug("ConnectionChecker - Connection lost");
            this.connected = false;
            if (handler != null) {
                handler.onLost();
            }
        } else {
            logConnectionChanged();
        }
    }

    private void logConnectionChanged() {
        Extension.debug("ConnectionChecker - Connection changed to: %s", activeNetworkType);
    }

    protected abstract void innerInit();
    //endregion
}
