/*
 * Storekit calls initialize first, and subclasses then fill purchaseReceipts, which
 * getPurchaseInfo reads. A receipt only becomes visible once a subclass has stored it. The four
 * log helpers all pass through one private method that wraps the message in a PluginLog. Each
 * report overload fills in whatever it was not given, a null message or exception or the
 * exception's own message, before calling the handler.
 */
package com.belbeza.gs.plugin.storekit.billing;

import android.app.Activity;
import android.content.Context;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.storekit.IAnalyticsProbe;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

import java.util.HashMap;
import java.util.Map;

/**
 * What the stores' billing managers share: the game's products, the owned purchases by product
 * id, receipt validation, logging through the plug-in context, and the report helpers that end in
 * the handler's failure callbacks with the code given.
 */
public abstract class BillingBase implements IBillingManager {

    /**
     * Private: subclasses reach it only through getContext, getActivity and the log helpers.
     */
    private final IPluginContext pluginContext;
    protected final IBillingHandler eventHandler;
    protected final IAnalyticsProbe probe;
    /**
     * Starts empty, so product lookups before initialize find nothing. initialize keeps the
     * caller's map as it is, without copying it.
     */
    protected Map<String, StorekitProductType> gameProducts = new HashMap<>();
    /**
     * Keyed by product id, so it holds at most one receipt per product, and a later put for the
     * same id replaces the earlier one.
     */
    protected final Map<String, IPurchaseInfo> purchaseReceipts = new HashMap<>();
    /**
     * True until setReceiptValidation is called; this base class stores the flag but does not read
     * it.
     */
    protected boolean receiptValidation = true;

    protected BillingBase(IPluginContext pluginContext, IBillingHandler eventHandler, IAnalyticsProbe probe) {
        this.pluginContext = pluginContext;
        this.eventHandler = eventHandler;
        this.probe = probe;
    }

    public Context getContext() {
        // The activity is also the Context, so both getters return the same object.
        return pluginContext.getActivity();
    }

    public Activity getActivity() {
        return pluginContext.getActivity();
    }

    @Override
    public void initialize(Map<String, StorekitProductType> products) {
        gameProducts = products;
    }

    @Override
    public void setReceiptValidation(boolean isEnabled) {
        receiptValidation = isEnabled;
    }

    @Override
    public IPurchaseInfo getPurchaseInfo(String productId) {
        return purchaseReceipts.get(productId);
    }

    protected void logDebug(String message) {
        log(PluginLog.LogSeverity.DEBUG, message);
    }

    protected void logInfo(String message) {
        log(PluginLog.LogSeverity.INFO, message);
    }

    protected void logWarning(String message) {
        log(PluginLog.LogSeverity.WARN, message);
    }

    protected void logError(String message) {
        log(PluginLog.LogSeverity.ERROR, message);
    }

    private void log(PluginLog.LogSeverity severity, String message) {
        pluginContext.log(new PluginLog(severity, message));
    }

    protected void reportInitializeError(int errorCode, Throwable ex) {
        // A null exception gives a null message, through messageOf.
        reportInitializeError(errorCode, messageOf(ex), ex);
    }

    protected void reportInitializeError(int errorCode, String message, Throwable ex) {
        eventHandler.onBillingInitializeFail(errorCode, message, ex);
    }

    protected void reportBillingError(int errorCode, String productId) {
        // Passes neither a message nor an exception to the handler.
        reportBillingError(errorCode, productId, null, null);
    }

    protected void reportBillingError(int errorCode, String productId, Throwable ex) {
        reportBillingError(errorCode, productId, messageOf(ex), ex);
    }

    protected void reportBillingError(int errorCode, String productId, String message, Throwable ex) {
        eventHandler.onBillingError(errorCode, productId, message, ex);
    }

    protected void reportConsumeError(int errorCode, String productId, String purchaseToken) {
        reportConsumeError(errorCode, productId, purchaseToken, null, null);
    }

    protected void reportConsumeError(int errorCode, String productId, String purchaseToken, Throwable ex) {
        reportConsumeError(errorCode, productId, purchaseToken, messageOf(ex), ex);
    }

    protected void reportConsumeError(int errorCode, String productId, String purchaseToken, String message, Throwable ex) {
        eventHandler.onConsumeError(errorCode, productId, purchaseToken, message, ex);
    }

    private static String messageOf(Throwable ex) {
        // Keeps every overload null-tolerant: with no exception there is simply no message.
        return ex != null ? ex.getMessage() : null;
    }
}
