/*
 * Builds one GoogleBillingManager at construction, passing the plugin context, billing handler,
 * analytics probe and both keys straight through. It returns that same instance on every
 * getBillingManager call.
 */
package com.belbeza.gs.plugin.storekit.stores;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.storekit.IAnalyticsProbe;
import com.belbeza.gs.plugin.storekit.billing.IBillingHandler;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.google.GoogleBillingManager;

/**
 * Google Play: appKey is the app's base64 public key, secondAppKey its merchant id.
 */
public class GoogleStore {
    private final IBillingManager billingManager;

    public GoogleStore(IPluginContext context, IBillingHandler handler, IAnalyticsProbe probe, String appKey, String secondAppKey) {
        billingManager = new GoogleBillingManager(context, handler, probe, appKey, secondAppKey);
    }

    public IBillingManager getBillingManager() {
        return billingManager;
    }
}
