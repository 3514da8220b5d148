package com.belbeza.gs.plugin.storekit.billing;

import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;

/**
 * A purchase as one store hands it over.
 */
public interface IPurchaseInfo {
    String getResponseData();

    String getSignature();

    String getOrderId();

    String getProductId();

    String getPurchaseToken();

    StorekitReceiptData getPurchaseData();
}
