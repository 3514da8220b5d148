/*
 * Wraps a Google Play Billing Purchase as an IPurchaseInfo. The constructor resolves the product
 * id once and copies the time, token and state into a StorekitReceiptData. It then reports the
 * state to the analytics probe under a key built from the product id. The getters later return
 * that cached id and record, or read the wrapped purchase directly.
 */
package com.belbeza.gs.plugin.storekit.google;

import com.android.billingclient.api.Purchase;
import com.belbeza.gs.plugin.storekit.IAnalyticsProbe;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;

import java.util.Date;
import java.util.List;

/**
 * A Google Play purchase; its state keeps Purchase.PurchaseState's values, as PurchaseState does.
 */
public class GooglePurchaseInfo implements IPurchaseInfo {

    private final Purchase purchase;
    private final String productId;
    private final StorekitReceiptData purchaseData = new StorekitReceiptData();

    public GooglePurchaseInfo(Purchase purchase, IAnalyticsProbe probe) {
        this.purchase = purchase;
        // Must be set before the probe call below, which builds its key from it; a purchase naming
        // no product gives null, so the key becomes "purchaseState:null".
        this.productId = parseProductId(purchase);
        purchaseData.purchaseTime = purchase.getPurchaseTime();
        purchaseData.purchaseToken = purchase.getPurchaseToken();
        purchaseData.purchaseState = purchase.getPurchaseState();
        probe.set("purchaseState:" + productId, purchaseData.purchaseState);
    }

    /**
     * The purchase's first product id, or null when it names none.
     */
    public static String parseProductId(Purchase purchase) {
        // Only the first product counts, so a multi-product purchase reports just that one.
        List<String> products = purchase.getProducts();
        return products.isEmpty() ? null : products.get(0);
    }

    public Date getPurchaseDate() {
        // The purchase time is in epoch milliseconds, which is the unit Date takes.
        return new Date(purchase.getPurchaseTime());
    }

    @Override
    public String getResponseData() {
        return purchase.getOriginalJson();
    }

    @Override
    public String getSignature() {
        return purchase.getSignature();
    }

    @Override
    public String getOrderId() {
        return purchase.getOrderId();
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    @Override
    public StorekitReceiptData getPurchaseData() {
        return purchaseData;
    }
}
