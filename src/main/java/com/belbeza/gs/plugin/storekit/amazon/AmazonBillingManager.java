/*
 * Connects the plugin's billing layer to Amazon's in-app purchasing service, acting both as the
 * caller of PurchasingService and as its listener. Initialization is a chain of asynchronous
 * callbacks. First, initialize registers the listener and asks for user data. Then
 * onUserDataResponse records the currency and user id and requests product data in partitions, and
 * the last successful onProductDataResponse calls loadOwnedPurchases. Finally,
 * onPurchaseUpdatesResponse rebuilds the inherited purchaseReceipts map and sets isInitialized,
 * which purchase and consumePurchase require. A purchase goes from purchase to onPurchaseResponse,
 * which uses purchasingSku to tie the result back to the requested SKU.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import android.text.TextUtils;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.storekit.IAnalyticsProbe;
import com.belbeza.gs.plugin.storekit.Utils;
import com.belbeza.gs.plugin.storekit.billing.BillingBase;
import com.belbeza.gs.plugin.storekit.billing.IBillingHandler;
import com.belbeza.gs.plugin.storekit.billing.IProductDetails;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AmazonBillingManager extends BillingBase implements PurchasingListener {

    /**
     * Upper bound handed to Utils.getPartitions, so no single getProductData request names more
     * than this many SKUs.
     */
    private static final int AMAZON_MAX_PRODUCT_DATA_REQUEST_SIZE = 100;

    /**
     * Cache of product details keyed by SKU, filled by onProductDataResponse. It is the only
     * source for getProductDetails, purchase and getProductsDetailsAsync.
     */
    private final Map<String, AmazonProductDetails> loadedProductsDetails = new HashMap<>();

    /**
     * Set from the marketplace in onUserDataResponse and copied into every AmazonProductDetails
     * built afterwards. Product data is requested only after it is set.
     */
    private String currencyCode;
    private String userId;
    /**
     * SKU of the purchase in flight. onPurchaseResponse falls back to it when the receipt is
     * missing or has no SKU.
     */
    private String purchasingSku;
    /**
     * Number of product-data responses still expected. Each successful response decrements it, and
     * reaching zero moves initialization on to loading owned purchases.
     */
    private int productDataPartitionCount;
    /**
     * Set only when owned purchases load successfully. Until then purchase and consumePurchase
     * report code 117.
     */
    private boolean isInitialized;

    private boolean listenerRegistered;

    public AmazonBillingManager(IPluginContext pluginContext, IBillingHandler eventHandler,
                                IAnalyticsProbe probe) {
        super(pluginContext, eventHandler, probe);
    }

    @Override
    public void initialize(Map<String, StorekitProductType> productList) {
        super.initialize(productList);

        // Registration and the user-data request run on the main thread. An exception there is
        // reported as initialize error 113 instead of reaching the caller.
        Utils.runOnMainThread(() -> {
            try {
                // Register the listener only once, even if initialize is called again
                if (!listenerRegistered) {
                    logDebug("Attempting to register AmazonBillingManager as PurchasingListener!");
                    PurchasingService.registerListener(getContext(), this);
                    listenerRegistered = true;
                } else {
                    logDebug("AmazonBillingManager is already registered as PurchasingListener!");
                }

                logInfo("PurchasingService. Getting user data");
                // The answer arrives later in onUserDataResponse; this call only starts the
                // request.
                PurchasingService.getUserData();

            } catch (Exception e) {
                reportInitializeError(113,
                        "Error while getting user data", e);
            }
        });
    }

    @Override
    public void purchase(final String productId) {
        // Purchasing is blocked until the whole chain from user data to owned purchases has
        // completed.
        if (!isInitialized) {
            reportBillingError(117, null);
            return;
        }

        AmazonProductDetails productInfo = getProductDetails(productId);
        // The SKU must already be in the loaded cache. An SKU the store reported as unavailable is
        // rejected here with code 118.
        if (TextUtils.isEmpty(productId) || productInfo == null) {
            reportBillingError(118, productId, null);
            return;
        }

        try {
            logDebug(String.format("Purchasing product (%s)", productInfo.getProductId()));
            // Stored before the call so onPurchaseResponse can name the product even if Amazon's
            // receipt has no SKU. It is reset to null if the call throws.
            purchasingSku = productInfo.getProductId();
            PurchasingService.purchase(purchasingSku);
        } catch (Exception e) {
            reportBillingError(110, productInfo.getProductId(), e);
            purchasingSku = null;
        }
    }

    @Override
    public void loadOwnedPurchases() {
        try {
            // Passing true asks Amazon for the full receipt history rather than only changes since
            // the previous call. The result goes to onPurchaseUpdatesResponse.
            PurchasingService.getPurchaseUpdates(true);
        } catch (Exception e) {
            reportBillingError(110,
                    null, "Error loading previous purchases.", e);
        }
    }

    @Override
    public void consumePurchase(final IProductDetails productDetails, String receipt) {
        if (!isInitialized) {
            reportConsumeError(117, productDetails.getProductId(), receipt);
            return;
        }

        final String productId = productDetails.getProductId();
        probe.set("productId", productId);
        probe.set("purchaseToken", receipt);
        try {
            logDebug(String.format("Consuming purchase. Product (%s). Token (%s)", productId, receipt));
            // The receipt string is passed to Amazon as the receipt id, matching
            // AmazonPurchaseInfo, where the receipt id doubles as the purchase token.
            PurchasingService.notifyFulfillment(receipt, FulfillmentResult.FULFILLED);

            // Removing the entry keeps the consumed product from appearing as owned in later
            // lookups of the inherited purchaseReceipts map.
            purchaseReceipts.remove(productId);

            eventHandler.onAsyncProductConsumed(productId, receipt);
        } catch (Throwable e) {
            reportConsumeError(110, productId, receipt, e);
        }
    }

    // region Amazon Listeners

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse)
    {
        try {
            // The environment label is used only in the failure message below.
            String amazonEnvironment = "PRODUCTION";
            if (AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode())) {
                amazonEnvironment = "SANDBOX";
            }

            UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    final String marketPlace = userDataResponse.getUserData().getMarketplace();
                    // An unrecognized country code makes Currency.getInstance throw, which the
                    // catch below turns into initialize error 113.
                    currencyCode = getCurrencyCode(marketPlace);
                    userId = userDataResponse.getUserData().getUserId();
                    logDebug(String.format("Received user %s for marketplace %s. CurrencyCode %s", userId, marketPlace, currencyCode));

                    // Product data is requested only after user data has arrived, so every product
                    // details object gets the currency code and user id.
                    List<String> skuList = Utils.getSkuListFromProducts(gameProducts);
                    startProductDataDownloads(skuList);
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    reportInitializeError(113,
                            String.format("Error contacting amazon for User Data. Environment: %s. Error: %s", amazonEnvironment, userDataResponse.toString()), null);
                    break;
            }
        } catch (Exception e) {
            reportInitializeError(113,
                    "Error contacting amazon for User Data.", e);
        }
    }

    @Override
    public AmazonProductDetails getProductDetails(String productId) {
        return loadedProductsDetails.get(productId);
    }

    private void startProductDataDownloads(List<String> skuList) {
        // Clearing the cache means that a repeated initialize drops details from earlier runs
        // before the new responses arrive.
        loadedProductsDetails.clear();
        final List<List<String>> partitions = Utils.getPartitions(skuList, AMAZON_MAX_PRODUCT_DATA_REQUEST_SIZE);
        // The counter must be set before any request goes out, because each response decrements
        // it. With three partitions it goes 3, 2, 1, 0, and only the third successful response
        // loads owned purchases.
        productDataPartitionCount = partitions.size();
        for (int i = 0; i < productDataPartitionCount; i++) {
            PurchasingService.getProductData(new HashSet<>(partitions.get(i)));
        }
    }

    /**
     * Falls back to the device's default country when the marketplace is empty, then maps the
     * country to its ISO 4217 currency code.
     */
    private String getCurrencyCode(String pMarketPlace)
    {
        if (TextUtils.isEmpty(pMarketPlace))
        {
            pMarketPlace = Locale.getDefault().getCountry();
        }

        Locale loc = new Locale("", pMarketPlace); // This is an ISO2 Country Code

        Currency currency = Currency.getInstance(loc);
        return currency.getCurrencyCode();
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        try {
            ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    logDebug(String.format("Successful retrieval of %s products.", productDataResponse.getProductData().size()));

                    final List<String> errorMessages = new ArrayList<>();
                    // Each product is built in its own try block, so one bad price or type skips
                    // only that SKU. Its message is collected and logged once below.
                    for (Map.Entry<String, Product> entry : productDataResponse.getProductData().entrySet()) {
                        final Product product = entry.getValue();
                        try {
                            final AmazonProductDetails productDetails = new AmazonProductDetails(product.getSku(), product.getTitle(), product.getDescription(), currencyCode, userId, product.getPrice(), product.getProductType());
                            loadedProductsDetails.put(product.getSku(), productDetails);
                        } catch (Exception e) {
                            errorMessages.add(String.format("(Product: %s. Message: %s.)", product.getSku(), e.getMessage()));
                        }
                    }

                    if (!errorMessages.isEmpty()) {
                        final String formattedError = TextUtils.join(",", errorMessages);
                        logError(String.format("Error initializing products. %s", formattedError));
                    }

                    // Unavailable SKUs are only logged. They stay out of the cache, so purchase
                    // later rejects them.
                    if (!productDataResponse.getUnavailableSkus().isEmpty()) {
                        final String skuNotFound = TextUtils.join(",", productDataResponse.getUnavailableSkus());
                        logWarning(String.format("SKUs not found on Store. (%s)", skuNotFound));
                    }

                    productDataPartitionCount--;
                    if (productDataPartitionCount == 0) {
                        loadOwnedPurchases();
                    }
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    // A failed partition zeroes the counter and reports initialize error 112.
                    productDataPartitionCount = 0;
                    reportInitializeError(112, null);
                    break;
            }
        } catch (Exception e) {
            productDataPartitionCount = 0;
            reportInitializeError(112, e);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        try {
            PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    logDebug(String.format("Successful retrieval of %s receipts.", purchaseUpdatesResponse.getReceipts().size()));

                    // The map is rebuilt from scratch, so it holds exactly the non-cancelled
                    // receipts from this full history, keyed by SKU. A later receipt for the same
                    // SKU replaces an earlier one.
                    purchaseReceipts.clear();
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        if (!receipt.isCanceled()) {
                            AmazonPurchaseInfo purchaseInfo = new AmazonPurchaseInfo(receipt);
                            purchaseReceipts.put(receipt.getSku(), purchaseInfo);
                        } else {
                            // A cancelled receipt is not stored as owned. It is reported to Amazon
                            // as UNAVAILABLE, and the outcome of that report, including a failure,
                            // is recorded in the probe instead of aborting the loop.
                            probe.enterContext("reportCancelledReceipt", () -> {
                                probe.set("sku", receipt.getSku());
                                probe.set("userId", userId);
                                probe.set("receiptId", receipt.getReceiptId());
                                probe.set("cancelledDate", receipt.getCancelDate().getTime());

                                try {
                                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                                    probe.set("reportedToAmazon", "ok");
                                } catch (Exception fulfillmentError) {
                                    probe.set("reportedToAmazon", "failed");
                                    probe.set("reportedToAmazonFailure", fulfillmentError.getMessage());
                                }
                            });
                        }
                    }

                    // Setting the flag completes initialization and unblocks purchase and
                    // consumePurchase.
                    isInitialized = true;
                    eventHandler.onPurchasesLoaded();
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    reportInitializeError(100,
                            "Error updating previous purchases.", null);
                    break;
            }
        } catch (Exception e) {
            reportInitializeError(100,
                    "Error updating previous purchases.", e);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        try {
            final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
            final Receipt receipt = purchaseResponse.getReceipt();
            // The SKU reported in errors comes from the receipt when present, otherwise from
            // purchasingSku.
            String sku = (receipt != null) ? receipt.getSku() : null;
            if (TextUtils.isEmpty(sku)) {
                sku = purchasingSku;
            }

            switch (status) {
                case SUCCESSFUL:
                    if (receipt == null) {
                        reportBillingError(114, null,
                                "Error finishing purchase. Status was SUCCESS but the receipt is null.", null);
                        return;
                    }
                    // Even a SUCCESSFUL status is rejected with code 102 if the receipt is already
                    // cancelled.
                    if (receipt.isCanceled()) {
                        reportBillingError(102, sku, "Receipt is cancelled.", null);
                        return;
                    }

                    final AmazonPurchaseInfo purchaseInfo = new AmazonPurchaseInfo(receipt);
                    // Recording the receipt before notifying the handler means a consume triggered
                    // from the callback finds and removes it.
                    purchaseReceipts.put(receipt.getSku(), purchaseInfo);
                    eventHandler.onProductPurchased(receipt.getSku(), purchaseInfo, false);
                    break;

                case ALREADY_PURCHASED:
                    reportBillingError(7, sku,
                            "Error finishing purchase, already purchased.", null);
                    break;
                case INVALID_SKU:
                    reportBillingError(4, sku,
                            "Error finishing purchase, sku is invalid.", null);
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    reportBillingError(2, sku,
                            "Error finishing purchase. AmazonStatus: " + status, null);
                    break;
            }
        } catch (Exception e) {
            reportBillingError(110, purchasingSku,
                    "Error finishing purchase.", e);
        }

        // Reached after any status branch or a caught exception. The two early returns above leave
        // purchasingSku as it was.
        purchasingSku = null;
    }

    // endregion

    @Override
    public void getProductsDetailsAsync() {
        // Answers immediately from the cache without calling the store. SKUs whose details never
        // loaded are left out, and the rest keep the order of the game's SKU list.
        List<IProductDetails> detailsList = new ArrayList<>();
        final List<List<String>> partitions = Utils.getPartitions(Utils.getSkuListFromProducts(gameProducts),
                                                                  AMAZON_MAX_PRODUCT_DATA_REQUEST_SIZE);

        for (List<String> partition : partitions) {
            for (String sku : partition) {
                IProductDetails details = getProductDetails(sku);
                if (details != null) {
                    detailsList.add(details);
                }
            }
        }

        eventHandler.onAsyncProductsDetailsLoaded(detailsList);
    }

    @Override
    public boolean verifyPurchase(IPurchaseInfo purchaseInfo) {
        // Amazon purchases are not verified here; every purchase is accepted
        return true;
    }
}
