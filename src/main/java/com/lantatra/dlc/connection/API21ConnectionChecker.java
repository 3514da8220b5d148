/*
 * Watches networks through a registered API21NetworkCallback and passes each gain or loss, with
 * its network type, to the base class's handleAvailableConnection and handleLostConnection.
 * Registration happens in innerInit, and dispose unregisters the same callback object.
 */
package com.lantatra.dlc.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Follows the network through an API21NetworkCallback registered for internet-capable networks.
 */
public class API21ConnectionChecker extends ConnectionChecker {

    // No initializer: innerInit sets it from the base constructor.
    private API21NetworkCallback networkCallback;

    public API21ConnectionChecker(Context context) {
        super(context);
    }

    @Override
    protected void innerInit() {
        // The anonymous handler only forwards, so ConnectionChecker decides what counts as
        // connected.
        networkCallback = new API21NetworkCallback(context, new IConnectionAvailabilityHandler() {
            @Override
            public void onConnectionAvailable(NETWORK_TYPE networkType) {
                handleAvailableConnection(networkType);
            }

            @Override
            public void onConnectionLost(NETWORK_TYPE networkType) {
                handleLostConnection(networkType);
            }
        });
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // Only networks offering NET_CAPABILITY_INTERNET are reported; other networks never reach
        // the handlers.
        getConnectivityManager().registerNetworkCallback(request, networkCallback);
    }

    @Override
    public void dispose() {
        // Unregisters the instance made in innerInit, so innerInit must have run first.
        getConnectivityManager().unregisterNetworkCallback(networkCallback);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
