/*
 * Watches network changes by registering a ConnectivityChangeReceiver for the connectivity-change
 * broadcast when innerInit runs, and unregistering it in dispose.
 */
package com.lantatra.dlc.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.belbeza.gs.plugin.core.logger.Logger;

public class LegacyConnectionChecker extends ConnectionChecker {

    BroadcastReceiver receiver;

    protected LegacyConnectionChecker(Context context) {
        super(context);
        Logger.debug("Using LegacyConnectionChecker");
    }

    @Override
    public void dispose() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught here, so a second dispose call only logs an error.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.error("LegacyConnectionChecker - Trying to unregister a receiver twice");
        }
    }

    @Override
    protected void innerInit() {
        receiver = new ConnectivityChangeReceiver(this);
        context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

}
