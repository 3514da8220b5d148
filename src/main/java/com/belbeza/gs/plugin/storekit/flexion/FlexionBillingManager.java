/*
 * Runs Flexion billing through FlexionBillingService. initialize stores the products and then
 * loads the owned purchases at once. getProductsDetailsAsync fills loadedProductsDetails, and
 * purchase depends on that map. Answers from the service arrive in callbacks: a non-OK code goes
 * to the BillingBase report helpers, and otherwise the maps are updated and the handler is told.
 */
package com.belbeza.gs.plugin.storekit.flexion;

import android.text.TextUtils;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.storekit.IAnalyticsProbe;
import com.belbeza.gs.plugin.storekit.Utils;
import com.belbeza.gs.plugin.storekit.billing.BillingBase;
import com.belbeza.gs.plugin.storekit.billing.IBillingHandler;
import com.belbeza.gs.plugin.storekit.billing.IProductDetails;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import standin.FlexionBillingService;
import standin.StoreCatalogue;

public class FlexionBillingManager extends BillingBase {

    /**
     * Keyed by product id; cleared and refilled on every successful details load, and left as it
     * was when a load fails.
     */
    private final Map<String, FlexionProductDetails> loadedProductsDetails = new HashMap<>();
    private final FlexionBillingService billingService;

    public FlexionBillingManager(IPluginContext context, IBillingHandler eventHandler, IAnalyticsProbe probe, String appKey) {
        super(context, eventHandler, probe);
        // The service is created once, here, from the activity and the app key.
        billingService = new FlexionBillingService(getContext(), appKey);
    }

    @Override
    public void initialize(Map<String, StorekitProductType> products) {
        // super comes first so that gameProducts is set before anything reads it.
        super.initialize(products);
        loadOwnedPurchases();
    }

    @Override
    public void loadOwnedPurchases() {
        billingService.getPurchases((responseCode, purchases) -> {
            probe.set("responseCode", responseCode);
            if (responseCode != FlexionBillingService.OK) {
                // On failure the receipts already held stay as they were.
                reportInitializeError(responseCode, "Error loading previous purchases.", null);
                return;
            }

            // Clearing before the refill drops any product the store no longer lists as owned. If
            // two purchases share a product id, the last one wins.
            purchaseReceipts.clear();
            for (FlexionBillingService.Purchase purchase : purchases) {
                purchaseReceipts.put(purchase.productId, new FlexionPurchaseInfo(purchase));
            }
            eventHandler.onPurchasesLoaded();
        });
    }

    @Override
    public void getProductsDetailsAsync() {
        // The ids requested are the keys of gameProducts, so before initialize the list is empty.
        billingService.getProducts(Utils.getSkuListFromProducts(gameProducts), (responseCode, products) -> {
            if (responseCode != FlexionBillingService.OK) {
                reportInitializeError(responseCode, "Failed to retrieve info for products.", null);
                return;
            }
            if (products.isEmpty()) {
                // 112 is this plug-in's own code for an OK answer that lists no products.
                reportInitializeError(112, "No product details were loaded.", null);
                return;
            }

            loadedProductsDetails.clear();
            for (StoreCatalogue.Product product : products) {
                loadedProductsDetails.put(product.id, new FlexionProductDetails(product.id, product.title, product.description,
                        product.currency, product.price, product.priceMicros, gameProducts.get(product.id)));
            }
            eventHandler.onAsyncProductsDetailsLoaded(new ArrayList<IProductDetails>(loadedProductsDetails.values()));
        });
    }

    @Override
    public FlexionProductDetails getProductDetails(String productId) {
        return loadedProductsDetails.get(productId);
    }

    @Override
    public void purchase(String productId) {
        // Reports 118 when the id is empty or no details are loaded for it, so a purchase only
        // works after getProductsDetailsAsync has succeeded for that product.
        if (TextUtils.isEmpty(productId) || getProductDetails(productId) == null) {
            reportBillingError(118, productId, null);
            return;
        }

        logDebug(String.format("Purchasing product (%s)", productId));
        billingService.purchase(getActivity(), productId, (responseCode, purchase) -> {
            probe.set("responseCode", responseCode);
            if (responseCode != FlexionBillingService.OK) {
                // The code goes into the message, so response code 7 gives "Purchase failed.
                // ResponseCode 7".
                reportBillingError(responseCode, productId, "Purchase failed. ResponseCode " + responseCode, null);
                return;
            }

            IPurchaseInfo purchaseInfo = new FlexionPurchaseInfo(purchase);
            // Replaces any earlier receipt for the same product.
            purchaseReceipts.put(productId, purchaseInfo);
            eventHandler.onProductPurchased(productId, purchaseInfo, false);
        });
    }

    @Override
    public void consumePurchase(IProductDetails productDetails, String purchaseToken) {
        String productId = productDetails.getProductId();
        // Recorded before the type check, so the probe holds these values for non-consumables too.
        probe.set("productId", productId);
        probe.set("purchaseToken", purchaseToken);

        // As on Google Play, only a consumable is consumed; any other purchase stays owned.
        if (productDetails.getProductType() != StorekitProductType.CONSUMABLE) {
            // Reports success at once without calling the service, and the receipt stays in
            // purchaseReceipts.
            eventHandler.onAsyncProductConsumed(productId, purchaseToken);
            return;
        }

        billingService.consume(purchaseToken, (responseCode, ignored) -> {
            probe.set("responseCode", responseCode);
            if (responseCode != FlexionBillingService.OK) {
                reportConsumeError(responseCode, productId, purchaseToken, String.format("Failed to consume. ResponseCode %s", responseCode), null);
                return;
            }

            // Removed only after an OK consume, so a failed consume leaves the product owned.
            purchaseReceipts.remove(productId);
            eventHandler.onAsyncProductConsumed(productId, purchaseToken);
        });
    }

    @Override
    public boolean verifyPurchase(IPurchaseInfo purchaseInfo) {
        // Flexion purchases carry no signature to check here; every purchase is accepted
        return true;
    }
}
