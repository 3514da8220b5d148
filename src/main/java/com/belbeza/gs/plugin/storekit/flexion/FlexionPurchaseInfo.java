/*
 * Wraps a Flexion purchase as an IPurchaseInfo. The constructor copies the purchase time and token
 * into a StorekitReceiptData marked PURCHASED. The getters then read either the wrapped purchase
 * or that record.
 */
package com.belbeza.gs.plugin.storekit.flexion;

import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.PurchaseState;
import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;
import com.google.gson.Gson;

import standin.FlexionBillingService;

public class FlexionPurchaseInfo implements IPurchaseInfo {

    private final static Gson gson = new Gson();

    private final FlexionBillingService.Purchase purchase;
    private final StorekitReceiptData purchaseData = new StorekitReceiptData();

    public FlexionPurchaseInfo(FlexionBillingService.Purchase purchase) {
        this.purchase = purchase;
        purchaseData.purchaseTime = purchase.purchaseTime;
        purchaseData.purchaseToken = purchase.token;
        // The state is not read from the purchase: each purchase wrapped here is recorded as
        // PURCHASED.
        purchaseData.purchaseState = PurchaseState.PURCHASED.getValue();
    }

    @Override
    public String getResponseData() {
        // The whole Flexion purchase object, serialized by Gson, serves as the response data.
        return gson.toJson(purchase);
    }

    @Override
    public String getSignature() {
        // Flexion purchases carry no signature here, so callers always get null.
        return null;
    }

    @Override
    public String getOrderId() {
        return purchase.orderId;
    }

    @Override
    public String getProductId() {
        return purchase.productId;
    }

    @Override
    public String getPurchaseToken() {
        return purchase.token;
    }

    @Override
    public StorekitReceiptData getPurchaseData() {
        return purchaseData;
    }
}
