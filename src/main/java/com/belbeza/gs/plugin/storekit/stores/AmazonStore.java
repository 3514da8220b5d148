/*
 * Builds one AmazonBillingManager from the plugin context, billing handler and analytics probe at
 * construction. It hands that same instance out on every getBillingManager call.
 */
package com.belbeza.gs.plugin.storekit.stores;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.storekit.IAnalyticsProbe;
import com.belbeza.gs.plugin.storekit.amazon.AmazonBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IBillingHandler;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;

/**
 * The Amazon Appstore.
 */
public class AmazonStore {
    private final IBillingManager billingManager;

    public AmazonStore(IPluginContext context, IBillingHandler handler, IAnalyticsProbe probe) {
        billingManager = new AmazonBillingManager(context, handler, probe);
    }

    public IBillingManager getBillingManager() {
        return billingManager;
    }
}
