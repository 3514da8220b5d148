/*
 * Bridges the plugin layer to one app-store billing backend chosen by name at construction, and
 * turns the backend's callbacks into plugin events and logs. The caller first calls initialize
 * with a product list. While not yet ready, onPurchasesLoaded requests product details, and
 * onAsyncProductsDetailsLoaded then fills loadedProducts and sets readyToPurchase, which purchase
 * and consume both require. Each failure callback maps a numeric code to a StorekitFailure and a
 * log severity. The initialize, purchase, consume and refreshPurchases methods run inside probe
 * contexts so their timing and exceptions are reported.
 */
package com.belbeza.gs.plugin.storekit;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.storekit.billing.IBillingHandler;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IProductDetails;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.models.StorekitEvent;
import com.belbeza.gs.plugin.storekit.models.StorekitFailure;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;
import com.belbeza.gs.plugin.storekit.models.StorekitReceipt;
import com.belbeza.gs.plugin.storekit.stores.AmazonStore;
import com.belbeza.gs.plugin.storekit.stores.FlexionStore;
import com.belbeza.gs.plugin.storekit.stores.GoogleStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Storekit implements IBillingHandler {

    public static final String PRODUCT_TYPE_SEPARATOR = ":";
    public static final String PRODUCT_LIST_SEPARATOR = ",";

    /**
     * Static, so it is shared by every Storekit instance, and each construction replaces it with
     * the new store's manager.
     */
    private static IBillingManager manager;
    private final String currentStore;
    private final IAnalyticsProbe probe;

    private final static String STORE_PREFIX = "market://details?id=";
    private final IPluginContext pluginContext;
    /**
     * Assigned only in onAsyncProductsDetailsLoaded and null until then, so lookups return null
     * before initialization completes.
     */
    private StorekitProduct[] loadedProducts;
    private Map<String, StorekitProductType> products;
    /**
     * Reset to false by each initialize call and set to true once product details load with at
     * least one product; purchase and consume refuse to run while it is false.
     */
    private boolean readyToPurchase;

    public Storekit(IPluginContext context, String store, String appKey, String secondAppKey) throws Exception {
        this(context, new AnalyticsProbe(context), store, appKey, secondAppKey);
    }

    public Storekit(IPluginContext context, IAnalyticsProbe analytics, String store, String appKey, String secondAppKey) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("Context is null. Invalid initialization.");
        }
        if (TextUtils.isEmpty(store)) {
            throw new IllegalArgumentException("Store was not provided. Invalid initialization.");
        }

        pluginContext = context;
        probe = analytics;
        // Uppercasing with Locale.ROOT makes the match case-insensitive regardless of device
        // locale, so "google" or "Google" selects the GOOGLE branch.
        currentStore = store.toUpperCase(Locale.ROOT);
        // Attaches the value to the innermost probe context open on this thread, if there is one;
        // otherwise nothing is recorded.
        analytics.set("store", store);

        switch (currentStore) {
            case "GOOGLE":
                manager = new GoogleStore(context, this, analytics, appKey, secondAppKey).getBillingManager();
                break;
            case "AMAZON":
                manager = new AmazonStore(context, this, analytics).getBillingManager();
                break;
            case "FLEXION":
                manager = new FlexionStore(context, this, analytics, appKey).getBillingManager();
                break;
            default:
                throw new IllegalArgumentException("Unrecognized store received: " + currentStore);
        }
    }

    /**
     * Expects "id:type" pairs joined by commas, so "gems:A,pack:B" becomes {gems→fromValue("A"),
     * pack→fromValue("B")}. A repeated id keeps its last type. An entry without a colon throws
     * when index 1 is read, and the probe handler then reports initialization failure 113.
     */
    public void initialize(final String mixedProducts) {
        probe.enterContext("initialize", () -> {
            if (manager == null) {
                onBillingInitializeFail(113,
                        "Billing manager is null. Invalid initialization.", null);
                return;
            }

            if (TextUtils.isEmpty(mixedProducts)) {
                onBillingInitializeFail(113,
                        "Product list is null or empty.", null);
                return;
            }

            probe.set("products", mixedProducts);

            // Splitting a string made only of separators, such as ",,", yields an empty array
            // because trailing empty strings are dropped, and the check below reports that case.
            List<String> mixedProductList = Arrays.asList(mixedProducts.split(PRODUCT_LIST_SEPARATOR));
            if (mixedProductList.isEmpty()) {
                onBillingInitializeFail(113,
                        "Error parsing mixed products list.", null);
                return;
            }
            readyToPurchase = false;
            products = new HashMap<>();

            for (String mixedProduct : mixedProductList) {
                String[] productMap = mixedProduct.split(PRODUCT_TYPE_SEPARATOR);
                StorekitProductType productType = StorekitProductType.fromValue(productMap[1]);
                products.put(productMap[0], productType);
            }

            pluginContext.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Initializing Storekit(%s) with '%s' products.", currentStore, products.size())));
            manager.initialize(products);
            // Suppresses the probe event on the success path, so only initializations that return
            // early or throw are reported to analytics.
            probe.disable();
        }, ex -> onBillingInitializeFail(113, "Exception during initialization.", ex));
    }

    /**
     * Looks the id up among the products loaded from the store, not the list passed to initialize,
     * and hands the store's own ProductId to the manager. In onBillingError, code 117 maps to
     * PurchasingUnavailable and 120 maps to ProductUnavailable.
     */
    public void purchase(String productId) {
        probe.enterContext("purchase", () -> {
            if (!readyToPurchase) {
                onBillingError(117,
                        productId,
                        "Tried to purchase before IAP initialization.",
                        null);
                return;
            }

            StorekitProduct foundProduct = findProductById(productId);

            if (foundProduct == null) {
                onBillingError(120,
                        productId,
                        "Product was not found during purchase.",
                        null);
                return;
            }

            manager.purchase(foundProduct.ProductId);
        }, ex -> {
            onBillingError(110, productId, "Unhandled exception during purchase.", ex);
        });
    }

    public void setReceiptValidation(boolean isEnabled) {
        manager.setReceiptValidation(isEnabled);
    }

    /**
     * Checks run in this order: readiness (117), empty id (118), empty receipt (119), then a
     * loaded product with details (120). Codes 118 and 119 have no case in onConsumeError, so they
     * report Unknown.
     */
    public void consume(final String productId, final String receipt) {

        probe.enterContext("consume", () -> {

            if (!readyToPurchase) {
                onConsumeError(117,
                        productId,
                        receipt,
                        "Tried to consume before IAP initialization.",
                        null);
                return;
            }

            if (TextUtils.isEmpty(productId)) {
                onConsumeError(118,
                        productId,
                        receipt,
                        "Product id was empty when tried to consume",
                        null);
                return;
            }

            if (TextUtils.isEmpty(receipt)) {
                onConsumeError(119,
                        productId,
                        receipt,
                        "Purchase token was empty when tried to consume",
                        null);
                return;
            }

            StorekitProduct foundProduct = findProductById(productId);

            if (foundProduct == null || foundProduct.getSkuDetails() == null) {
                onConsumeError(120,
                        productId,
                        receipt,
                        "Product was not found when tried to consume",
                        null);
                return;
            }

            manager.consumePurchase(foundProduct.getSkuDetails(), receipt);
        }, ex -> onConsumeError(110, productId, receipt, "Unhandled exception during consume.", ex));
    }

    /**
     * Looks the id up in loadedProducts; an id that is not found there yields an event built from
     * null.
     */
    @Override
    public void onAsyncProductConsumed(String productId, String token) {
        StorekitProduct foundProduct = findProductById(productId);
        StorekitEvent event = new StorekitEvent(foundProduct);
        pluginContext.event(new PluginEvent("OnConsumeSuccess", event));
    }

    public void openStore(String uri) {
        try {
            pluginContext.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Opening store for app id: %s", uri)));
            pluginContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PREFIX + uri)));
            pluginContext.event(new PluginEvent("OnOpenStore"));
        } catch (Throwable ex) {
            pluginContext.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Open store failed.", ex));
        }
    }

    /**
     * Pairs the store details with a receipt only when the manager holds purchase info for the id
     * and verifyPurchase accepts it; otherwise the product carries a null receipt.
     */
    private StorekitProduct getSkuPurchaseInfo(IProductDetails skuDetails) {
        String productId = skuDetails.getProductId();
        IPurchaseInfo purchaseInfo = manager.getPurchaseInfo(productId);
        StorekitReceipt receipt = null;
        if (purchaseInfo != null && manager.verifyPurchase(purchaseInfo)) {
            receipt = new StorekitReceipt(purchaseInfo, false);
        }

        return new StorekitProduct(skuDetails, receipt);
    }

    /**
     * Serves two phases. Before readiness, it asks the manager for product details. Afterwards, it
     * re-reads each loaded product's receipt, replacing the old one even with null, and reports
     * every product that now has a valid receipt as a pending purchase.
     */
    @Override
    public void onPurchasesLoaded() {
        try {
            if (readyToPurchase) {
                for (StorekitProduct skuDetails : loadedProducts) {
                    StorekitProduct updatedSkuDetails = getSkuPurchaseInfo(skuDetails.getSkuDetails());
                    skuDetails.setReceipt(updatedSkuDetails.Receipt);

                    if (skuDetails.hasValidReceipt()) {
                        handlePendingPurchase(skuDetails);
                    }
                }
            } else {
                pluginContext.log(new PluginLog(PluginLog.LogSeverity.INFO, "Loading purchases."));
                manager.getProductsDetailsAsync();
            }
        } catch (Throwable ex) {
            onBillingInitializeFail(110, "Unhandled exception during onPurchasesLoaded.", ex);
        }
    }

    /**
     * Re-checks the receipt, so a caller may pass any product; only a product with a valid receipt
     * produces OnPendingPurchase.
     */
    private void handlePendingPurchase(StorekitProduct product) {

        if (product.hasValidReceipt()) {
            pluginContext.event(new PluginEvent("OnPendingPurchase", new StorekitEvent(product)));
        }
    }

    /**
     * Null entries are skipped. If none remain, the failure uses code 6, which
     * onBillingInitializeFail maps to NetworkError at WARN severity, and readyToPurchase stays
     * false.
     */
    @Override
    public void onAsyncProductsDetailsLoaded(List<IProductDetails> productsDetails) {

        List<StorekitProduct> purchasableProducts = new ArrayList<>();

        for (IProductDetails details : productsDetails) {
            if (details == null) {
                continue;
            }

            StorekitProduct skuInfo = getSkuPurchaseInfo(details);
            purchasableProducts.add(skuInfo);
        }

        if (purchasableProducts.isEmpty()) {
            onBillingInitializeFail(6, "Empty product lists from server", null);
            return;
        }

        // Replaces any previously loaded products as a whole.
        loadedProducts = purchasableProducts.toArray(new StorekitProduct[0]);
        readyToPurchase = true;

        pluginContext.event(new PluginEvent("OnInitializeSuccess", new StorekitEvent(loadedProducts)));

        pluginContext.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Initialize success. Initialized products: %s. ", loadedProducts.length)));
    }

    @Override
    public void onProductPurchased(String productId, IPurchaseInfo purchaseInfo, boolean reset) {
        try {
            StorekitProduct targetProduct = findProductById(productId);
            if (targetProduct == null) {
                onBillingError(120, productId, "Purchase processing failed. Product not found.", null);
                return;
            }

            pluginContext.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Product %s successfully purchased.", productId)));

            // The receipt is built from the callback's purchase info without calling
            // verifyPurchase.
            targetProduct.setReceipt(new StorekitReceipt(purchaseInfo, true));

            // With reset set, the purchase is reported as OnPendingPurchase, the same event
            // onPurchasesLoaded uses, and only when the receipt is valid; otherwise it is reported
            // as OnPurchaseSuccess.
            if (reset) {
                this.handlePendingPurchase(targetProduct);
            } else {
                pluginContext.event(new PluginEvent("OnPurchaseSuccess", new StorekitEvent(targetProduct)));
            }
        } catch (Throwable ex) {
            onBillingError(110, productId, "Unhandled exception during onProductPurchase.", ex);
        }
    }

    /**
     * Never reports an active subscription. For a loaded product it logs an error and sends
     * OnSubscriptionChecked with false; for an empty or unknown id it only logs.
     */
    public void isSubscriptionActive(String productId) {
        if (TextUtils.isEmpty(productId)) {
            pluginContext.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Error checking active subscription. SKU is empty."));
            return;
        }

        StorekitProduct targetProduct = findProductById(productId);
        if (targetProduct == null) {
            pluginContext.log(new PluginLog(PluginLog.LogSeverity.ERROR,
                    String.format("isSubscriptionActive failed. Product was not found. %s, %b", productId, false)));
            return;
        }

        pluginContext.log(new PluginLog(PluginLog.LogSeverity.ERROR,
                String.format("isSubscriptionActive failed. Subscriptions are not available for Android. Sku: %s", productId)));
        pluginContext.event(new PluginEvent("OnSubscriptionChecked", new StorekitEvent(targetProduct, false)));
    }

    /**
     * Uses the Runnable overload with a no-op handler, so an exception from the manager is
     * recorded by the probe but produces no failure event.
     */
    public void refreshPurchases() {
        probe.enterContext("refreshPurchases", () -> {
            pluginContext.log(new PluginLog(PluginLog.LogSeverity.INFO, "Refreshing purchases."));
            manager.loadOwnedPurchases();
        });
    }

    /**
     * Linear search by exact, case-sensitive id; returns null for an empty id or before products
     * have loaded.
     */
    private StorekitProduct findProductById(String productId) {
        if (!TextUtils.isEmpty(productId) && loadedProducts != null) {
            for (StorekitProduct product : loadedProducts) {
                if (product.ProductId.equals(productId)) {
                    return product;
                }
            }
        }

        return null;
    }

    /**
     * Falls back to a product built from the id alone, so consume failures still carry the id; it
     * returns null only when the id is empty or null.
     */
    private StorekitProduct findProductByIdForErrorHandling(String productId){

        StorekitProduct product = findProductById(productId);

        if(product == null && !TextUtils.isEmpty(productId)) {
            product = new StorekitProduct(productId);
        }

        return product;
    }

    @Override
    public void onBillingInitializeFail(int errorCode, String message, Throwable ex) {
        StorekitFailure failure = StorekitFailure.Unknown;
        PluginLog.LogSeverity severity = PluginLog.LogSeverity.ERROR;
        // Codes -3, -1, 2, 6 and 12 are network failures logged at WARN. Codes 112 and 113 log at
        // ERROR. Any other code, such as 110, reports Unknown.
        switch (errorCode) {
            case -3:
            case -1:
            case 2:
            case 6:
            case 12:
                failure = StorekitFailure.NetworkError;
                severity = PluginLog.LogSeverity.WARN;
                break;
            case 112:
                failure = StorekitFailure.PurchasingUnavailable;
                break;
            case 113:
                failure = StorekitFailure.LoginError;
                break;
        }

        pluginContext.event(new PluginEvent("OnInitializeFail", new StorekitEvent(failure), message));
        // Locale.US keeps %d formatting independent of the device locale.
        pluginContext.log(new PluginLog(severity, String.format(Locale.US, "Initialization failed. Failure: %s. InternalCode: %d. DebugMessage: %s", failure, errorCode, message), ex));
    }

    @Override
    public void onBillingError(int errorCode, String productId, String message, Throwable ex) {
        StorekitFailure failure = StorekitFailure.Unknown;
        StorekitProduct targetProduct = findProductById(productId);
        PluginLog.LogSeverity severity = PluginLog.LogSeverity.ERROR;

        // Code 1 is a user cancel logged at INFO. Codes -2, 8, 115 and 120 all report
        // ProductUnavailable. Unlisted codes such as 110 report Unknown at ERROR. The event's
        // product is null when the id is not among the loaded products.
        switch (errorCode) {
            case 1:
                failure = StorekitFailure.UserCancelled;
                severity = PluginLog.LogSeverity.INFO;
                break;
            case -3:
            case -1:
            case 2:
            case 6:
            case 12:
                failure = StorekitFailure.NetworkError;
                severity = PluginLog.LogSeverity.WARN;
                break;
            case -2:
            case 115:
            case 120:
                failure = StorekitFailure.ProductUnavailable;
                break;
            case 7:
                failure = StorekitFailure.ExistingPurchasePending;
                break;
            case 8:
                failure = StorekitFailure.ProductUnavailable;
                break;
            case 117:
                failure = StorekitFailure.PurchasingUnavailable;
                break;
            case 102:
                failure = StorekitFailure.SignatureInvalid;
                break;
        }


        pluginContext.event(new PluginEvent("OnPurchaseFail", new StorekitEvent(targetProduct, failure), message));
        pluginContext.log(new PluginLog(severity, String.format(Locale.US, "Billing Error. Sku: %s. Failure: %s. InternalCode: %d. DebugMessage: %s", productId, failure, errorCode, message), ex));
    }

    @Override
    public void onConsumeError(int errorCode, String productId, String receipt, String message, Throwable ex) {
        StorekitFailure failure = StorekitFailure.Unknown;
        // Unlike onBillingError, this uses the placeholder lookup, so an unknown but non-empty id
        // still yields a product in the event.
        StorekitProduct targetProduct = findProductByIdForErrorHandling(productId);
        PluginLog.LogSeverity severity = PluginLog.LogSeverity.ERROR;

        // Code 121 joins 8 and 120 as ProductUnavailable. Code 1 has no case here, so a cancel
        // code reaching this handler reports Unknown.
        switch (errorCode) {
            case -3:
            case -1:
            case 2:
            case 6:
            case 12:
                failure = StorekitFailure.NetworkError;
                severity = PluginLog.LogSeverity.WARN;
                break;
            case 8:
            case 120:
            case 121:
                failure = StorekitFailure.ProductUnavailable;
                break;
            case 7:
                failure = StorekitFailure.ExistingPurchasePending;
                break;
            case 102:
                failure = StorekitFailure.SignatureInvalid;
                break;
            case 117:
                failure = StorekitFailure.PurchasingUnavailable;
                break;
        }

        pluginContext.event(new PluginEvent("OnConsumeFail", new StorekitEvent(targetProduct, failure), message));
        pluginContext.log(new PluginLog(severity, String.format(Locale.US, "Consume error. Sku: %s. Token: %s. Failure: %s. InternalCode: %d. DebugMessage: %s", productId, receipt, failure, errorCode, message), ex));
    }
}
