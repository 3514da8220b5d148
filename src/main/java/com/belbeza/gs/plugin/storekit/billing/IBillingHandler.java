/*
 * Calls back to Storekit after owned purchases, product details, a purchase or a consume have
 * succeeded. On failure they carry a store response code or a plug-in code, with an optional
 * message and Throwable.
 */
package com.belbeza.gs.plugin.storekit.billing;

import java.util.List;

/**
 * What a billing manager reports back to Storekit.
 */
public interface IBillingHandler {
    void onPurchasesLoaded();

    void onAsyncProductsDetailsLoaded(List<IProductDetails> productsDetails);

    void onProductPurchased(String productId, IPurchaseInfo purchaseInfo, boolean reset);

    void onAsyncProductConsumed(String productId, String token);

    void onBillingInitializeFail(int errorCode, String message, Throwable ex);

    void onBillingError(int errorCode, String productId, String message, Throwable ex);

    void onConsumeError(int errorCode, String productId, String receipt, String message, Throwable ex);
}
