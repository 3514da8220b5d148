/*
 * Builds one FlexionBillingManager at construction from the plugin context, billing handler,
 * analytics probe and the Flexion app key passed straight through. It returns that same instance
 * on every getBillingManager call.
 */
package com.belbeza.gs.plugin.storekit.stores;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.storekit.IAnalyticsProbe;
import com.belbeza.gs.plugin.storekit.billing.IBillingHandler;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.flexion.FlexionBillingManager;

/**
 * The Flexion store; appKey is the app's key with Flexion.
 */
public class FlexionStore {
    private final IBillingManager billingManager;

    public FlexionStore(IPluginContext context, IBillingHandler handler, IAnalyticsProbe probe, String appKey) {
        billingManager = new FlexionBillingManager(context, handler, probe, appKey);
    }

    public IBillingManager getBillingManager() {
        return billingManager;
    }
}
