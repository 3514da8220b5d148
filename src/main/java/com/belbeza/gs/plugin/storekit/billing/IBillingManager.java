/*
 * Storekit hands over the products through initialize first. getProductDetails and getPurchaseInfo
 * answer only for what the asynchronous loads have stored by then.
 */
package com.belbeza.gs.plugin.storekit.billing;

import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

import java.util.Map;

/**
 * One store's billing, as Storekit drives it.
 */
public interface IBillingManager {
    void initialize(Map<String, StorekitProductType> products);

    void loadOwnedPurchases();

    void getProductsDetailsAsync();

    IProductDetails getProductDetails(String productId);

    IPurchaseInfo getPurchaseInfo(String productId);

    boolean verifyPurchase(IPurchaseInfo purchaseInfo);

    void purchase(String productId);

    void consumePurchase(IProductDetails productDetails, String purchaseToken);

    void setReceiptValidation(boolean isEnabled);
}
