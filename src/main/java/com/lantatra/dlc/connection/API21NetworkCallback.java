/*
 * Turns Android network-callback events into availability notifications that carry a single
 * network type. On each onAvailable or onLost it rescans every network the ConnectivityManager
 * knows, picks WIFI, MOBILE or NONE, stores that in activeNetworkType and passes it to the
 * handler. The reported type reflects all networks at that moment, not only the one named in the
 * event.
 */
package com.lantatra.dlc.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.jesusla.ane.Extension;

class API21NetworkCallback extends ConnectivityManager.NetworkCallback {

    private Context context;
    private ConnectionChecker.IConnectionAvailabilityHandler handler;
    /**
     * Starts at NONE and is rewritten on every event; it is only used for the value passed to the
     * handler.
     */
    private ConnectionChecker.NETWORK_TYPE activeNetworkType;

    public API21NetworkCallback(Context context, ConnectionChecker.IConnectionAvailabilityHandler handler) {
        this.context = context;
        this.handler = handler;
        this.activeNetworkType = ConnectionChecker.NETWORK_TYPE.NONE;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        processNetworkType();
        handler.onConnectionAvailable(activeNetworkType);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        // The rescan still runs on loss, so if another network remains connected the handler
        // receives that network's type instead of NONE.
        processNetworkType();
        handler.onConnectionLost(activeNetworkType);
    }

    //region private methods
    private void processNetworkType() {
        // Reset first so that when no connected network matches, the result stays NONE.
        activeNetworkType = ConnectionChecker.NETWORK_TYPE.NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities networkCapabilities = connectivityManager
                    .getNetworkCapabilities(network);
            // Networks the manager returns no capabilities for are skipped.
            if (networkCapabilities == null) {
                continue;
            }

            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected()) {
                // Wi-Fi wins: the loop stops at the first connected Wi-Fi network, while a
                // cellular match keeps scanning so a later Wi-Fi network can replace MOBILE.
                // Example: networks [cellular, Wi-Fi] give WIFI.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    activeNetworkType = ConnectionChecker.NETWORK_TYPE.WIFI;
                    break;
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    activeNetworkType = ConnectionChecker.NETWORK_TYPE.MOBILE;
                }
            }
        }
        Extension.warn("Available network: " + activeNetworkType.toString());
    }
    //endregion
}
