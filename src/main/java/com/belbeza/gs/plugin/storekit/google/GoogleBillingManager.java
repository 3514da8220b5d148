/*
 * Connects the plugin's billing layer to the Google Play Billing client for one-time in-app
 * products. Every store call goes through executeServiceRequest. It runs the call at once when the
 * client is connected and ready; otherwise it reconnects, runs the call from the setup callback,
 * and passes a setup failure to that call's error consumer. initialize reconnects and loads owned
 * purchases, and getProductsDetailsAsync fills the product cache that purchase requires. purchase
 * launches the store flow, whose outcome arrives in onPurchasesUpdated; there each purchase is
 * checked by signature and merchant id before it is stored in purchaseReceipts and reported to the
 * handler. consumePurchase then consumes or acknowledges a purchase depending on its product type.
 */
package com.belbeza.gs.plugin.storekit.google;

import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.storekit.IAnalyticsProbe;
import com.belbeza.gs.plugin.storekit.Utils;
import com.belbeza.gs.plugin.storekit.billing.BillingBase;
import com.belbeza.gs.plugin.storekit.billing.IBillingHandler;
import com.belbeza.gs.plugin.storekit.billing.IProductDetails;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.Security;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class GoogleBillingManager extends BillingBase implements PurchasesUpdatedListener
{
    /**
     * Maps product id to details and is replaced wholesale by each non-empty
     * getProductsDetailsAsync result. purchase refuses any id missing here, so details must be
     * loaded before buying.
     */
    private final Map<String, GoogleProductDetails> loadedProductsDetails = new HashMap<>();
    /**
     * Either injected through the constructor or built lazily in startServiceConnection with this
     * instance as purchase listener. initialize drops a ready client so that a new one gets built.
     */
    private BillingClient billingClient;
    /**
     * Set true only by a successful setup callback and cleared on disconnect, on teardown in
     * initialize or on a reported setup failure. executeServiceRequest also checks isReady, so
     * this flag alone does not decide readiness.
     */
    private boolean isServiceConnected = false;

    /**
     * Compared against the order id prefix in checkMerchant; a null or empty value turns that
     * check off.
     */
    private final String developerMerchantId;
    /**
     * Public key passed to Security.verifyPurchase; when it is empty, the signature check passes
     * without verifying.
     */
    private final String signatureBase64;

    /**
     * Both limits are built once in the static block at the end of the class. checkMerchant
     * enforces the merchant id only for purchases dated between them.
     */
    private static final Date DATE_MERCHANT_LIMIT_1;
    private static final Date DATE_MERCHANT_LIMIT_2;

    /**
     * Product id of the purchase flow in progress. It is set just before launchBillingFlow and
     * cleared after onPurchasesUpdated or after a failed connection. Error reports fall back to it
     * when the store result has no usable product id.
     */
    private String purchasingSku;

    public GoogleBillingManager(IPluginContext context,
                                IBillingHandler eventHandler,
                                IAnalyticsProbe probe,
                                String signatureBase64,
                                String developerMerchantId)
    {
        // Passing null makes startServiceConnection build its own client on first use.
        this(context, eventHandler, probe, signatureBase64, developerMerchantId, null);
    }

    public GoogleBillingManager(IPluginContext context,
                                IBillingHandler eventHandler,
                                IAnalyticsProbe probe,
                                String signatureBase64,
                                String developerMerchantId,
                                BillingClient billingClient)
    {
        super(context, eventHandler, probe);

        this.developerMerchantId = developerMerchantId;
        this.signatureBase64 = signatureBase64;
        this.billingClient = billingClient;

        // Runs at construction, so the store check happens before any connection attempt.
        Utils.validateGooglePlayStore(context, probe);
    }

    /**
     * Connects the client and routes the asynchronous setup result: on OK it marks the service
     * connected and runs executeOnConnect, otherwise it hands the result to executeOnError. Either
     * callback may be null.
     */
    private void startServiceConnection(Runnable executeOnConnect, Consumer<BillingResult> executeOnError)
    {
        // The builder registers this instance as PurchasesUpdatedListener, which is how
        // onPurchasesUpdated receives launchBillingFlow outcomes. Pending purchases are enabled
        // for one-time products, so a purchase can first arrive in a non-PURCHASED state.
        if (billingClient == null)
        {
            billingClient = BillingClient.newBuilder(getContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        }

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                probe.enterContext("onBillingSetupFinished", () -> {
                    String debugMessage = billingResult.getDebugMessage();
                    int code = billingResult.getResponseCode();

                    probe.set("setupResponseCode", code);
                    probe.set("setupDebugMessage", debugMessage);

                    logInfo(String.format("startedServiceConnection. Code (%s) DebugMessage (%s)", code, debugMessage));

                    // Only the OK code counts as connected; any other code takes the error path,
                    // and the deferred request is never run.
                    if (code == BillingClient.BillingResponseCode.OK)
                    {
                        isServiceConnected = true;

                        if (executeOnConnect != null)
                        {
                            executeOnConnect.run();
                        }
                    }
                    else
                    {
                        if (executeOnError != null)
                        {
                            isServiceConnected = false;
                            executeOnError.accept(billingResult);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                probe.enterContext("onBillingServiceDisconnected", () -> {
                    // Clearing the flag makes the next executeServiceRequest reconnect instead of
                    // calling into a disconnected client.
                    isServiceConnected = false;

                    logInfo("Service Disconnected.");
                });
            }
        });
    }

    /**
     * Gate for every store call. When ready, execute runs synchronously. Otherwise execute becomes
     * the connect callback and runs later from the setup callback, and a failed setup result goes
     * to executeOnFail instead.
     */
    private void executeServiceRequest(Runnable execute, Consumer<BillingResult> executeOnFail)
    {
        // All three must hold. A client that reports ready while the flag is false, such as an
        // injected client that is already connected, still triggers startConnection.
        boolean serviceReady = isServiceConnected && billingClient != null && billingClient.isReady();

        probe.set("serviceReady", serviceReady);

        if (serviceReady)
        {
            logDebug("executeServiceRequest. Service ready, continuing.");

            if (execute != null)
            {
                execute.run();
            }
        }
        else
        {
            logDebug("executeServiceRequest. Service not connected, attempting to reconnect.");

            startServiceConnection(execute, executeOnFail);
        }
    }

    @Override
    public void initialize(Map<String, StorekitProductType> productsConfig)
    {
        // Base initialization runs first so the product configuration is in place before purchases
        // are loaded.
        super.initialize(productsConfig);

        // A ready client is ended and dropped, so the request below reconnects through a newly
        // built client. A client that exists but is not ready is reused.
        if (billingClient != null && billingClient.isReady())
        {
            logInfo("Ending previous connection");

            isServiceConnected = false;
            billingClient.endConnection();
            billingClient = null;
        }

        // Owned purchases load once connected; a failed setup is reported as an initialization
        // error.
        executeServiceRequest(this::loadOwnedPurchases, billingResult -> {

            reportInitializeError(
                billingResult.getResponseCode(),
                billingResult.getDebugMessage(),
                null);
        });
    }

    /**
     * Receives the result of every billing flow. On OK, each purchase is parsed, verified and
     * stored, replacing any earlier receipt for the same product id. The handler is told whether
     * the purchase completes one that was previously pending. Any other code is reported once,
     * against the best product id available. The second lambda takes an exception and reports it
     * against that same fallback id.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        probe.enterContext("onPurchasesUpdated", () -> {
            int responseCode = billingResult.getResponseCode();

            probe.set("responseCode", responseCode);
            probe.set("purchasingSku", purchasingSku);

            if (!TextUtils.isEmpty(billingResult.getDebugMessage()))
            {
                probe.set("debugMessage", billingResult.getDebugMessage());
            }

            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                // An OK result without a list cannot be matched to a product, so it is reported
                // against the in-flight id and the flow state is reset.
                if (purchases == null)
                {
                    reportBillingError(
                        110,
                        purchasingSku,
                        "Purchases list is null.",
                        null);

                    purchasingSku = null;

                    return;
                }

                probe.set("purchases", purchases.size());

                for (Purchase purchase : purchases)
                {
                    try
                    {
                        String productId = GooglePurchaseInfo.parseProductId(purchase);

                        // An unparsable product id stops processing of all remaining purchases in
                        // this update, not just the current one.
                        if (TextUtils.isEmpty(productId))
                        {
                            reportBillingError(
                                110,
                                purchasingSku,
                                "Failed to get productId from purchases",
                                null);

                            break;
                        }

                        IPurchaseInfo purchaseInfo = new GooglePurchaseInfo(purchase, probe);

                        // A rejected purchase is neither stored nor passed to the handler; only an
                        // error is reported.
                        if (verifyPurchase(purchaseInfo))
                        {
                            // Must run before the put below, because it compares against the
                            // receipt that the put replaces.
                            boolean isFromStoreUpdate = checkIsFromStoreUpdate(purchaseReceipts, purchaseInfo);

                            purchaseReceipts.put(productId, purchaseInfo);

                            if (eventHandler != null)
                            {
                                eventHandler.onProductPurchased(productId, purchaseInfo, isFromStoreUpdate);
                            }
                        }
                        else
                        {
                            reportBillingError(
                                102,
                                productId,
                                "Public key signature doesn't match!",
                                null);
                        }
                    }
                    catch (Exception exc)
                    {
                        // A failure on one purchase is reported and the loop moves on to the next.
                        reportBillingError(
                            110,
                            purchasingSku,
                            exc);
                    }
                }
            }
            else
            {
                reportBillingError(
                    responseCode,
                    getErrorPurchaseSku(purchases),
                    billingResult.getDebugMessage(),
                    null);
            }

            // Reached after both the OK loop and the error branch, so the in-flight id never
            // outlives one update.
            purchasingSku = null;
        }, exc -> {
            reportBillingError(
                113,
                getErrorPurchaseSku(purchases),
                "Exception during onPurchasesUpdated.",
                exc);
        });
    }

    /**
     * True only when a receipt is already stored for the product in a non-PURCHASED state and the
     * new one is PURCHASED. For example, stored PENDING then new PURCHASED gives true, while
     * stored PURCHASED then PURCHASED, or no stored receipt, gives false.
     */
    private boolean checkIsFromStoreUpdate(Map<String, IPurchaseInfo> storedPurchaseInfoMap, IPurchaseInfo newPurchaseInfo)
    {
        IPurchaseInfo storedPurchase = storedPurchaseInfoMap.get(newPurchaseInfo.getProductId());

        boolean wasPending = false;
        boolean isNewPurchase = false;

        if (storedPurchase != null)
        {
            wasPending = storedPurchase.getPurchaseData().purchaseState != Purchase.PurchaseState.PURCHASED;
            isNewPurchase = newPurchaseInfo.getPurchaseData().purchaseState == Purchase.PurchaseState.PURCHASED;
        }

        return wasPending && isNewPurchase;
    }

    /**
     * Picks the id for an error report: the first purchase whose product id parses, or else
     * purchasingSku, which may itself be null.
     */
    private String getErrorPurchaseSku(List<Purchase> purchases)
    {
        if (purchases == null)
        {
            return purchasingSku;
        }

        for (Purchase purchase : purchases)
        {
            String productId = GooglePurchaseInfo.parseProductId(purchase);

            if (productId != null)
            {
                return productId;
            }
        }

        return purchasingSku;
    }

    @Override
    public GoogleProductDetails getProductDetails(String productId)
    {
        return loadedProductsDetails.get(productId);
    }

    /**
     * Fails fast with an error when the id is empty or its details are not loaded; otherwise it
     * records the in-flight id and launches the store UI once connected. The outcome reaches
     * onPurchasesUpdated instead of being returned here; the launch result is only logged.
     */
    @Override
    public void purchase(String productId)
    {
        GoogleProductDetails productDetails = getProductDetails(productId);

        if (TextUtils.isEmpty(productId) || productDetails == null)
        {
            reportBillingError(118, productId, null);
            return;
        }

        executeServiceRequest(() -> {

            // Set inside the request, so it is recorded only when a launch is attempted, and set
            // before the launch so that onPurchasesUpdated can read it.
            this.purchasingSku = productId;

            logDebug(String.format("Purchasing product (%s)", productId));

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails.getGoogleProductDetails())
                    .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

            BillingResult result = billingClient.launchBillingFlow(getActivity(), billingFlowParams);

            logDebug(String.format("Initial store request result: (%s)", result.getResponseCode()));

        }, billingResult -> {
            // A connection failure ends the attempt, so the in-flight id is cleared.
            reportBillingError(billingResult.getResponseCode(), productDetails.getProductId(), billingResult.getDebugMessage(), null);
            purchasingSku = null;
        });
    }

    /**
     * Refreshes purchaseReceipts with owned in-app purchases and notifies the handler once the map
     * has been rebuilt.
     */
    @Override
    public void loadOwnedPurchases()
    {
        loadPurchasesByType(BillingClient.ProductType.INAPP, purchaseReceipts, () -> {
            if (eventHandler != null)
            {
                eventHandler.onPurchasesLoaded();
            }
        });
    }

    /**
     * Queries owned purchases of one type once connected. On an OK result the storage map is
     * cleared and refilled keyed by product id, so a later purchase with the same id overwrites an
     * earlier one. On any other result the map and the handler are left untouched. Entries without
     * a parsable product id are logged and skipped.
     */
    private void loadPurchasesByType(String productType, Map<String, IPurchaseInfo> storage, Runnable onSuccess)
    {
        executeServiceRequest(() -> {
            try
            {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build();

                billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchaseList) -> {
                    probe.set("responseCode:" + productType, billingResult.getResponseCode());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        probe.set("purchaseList:" + productType, purchaseList);

                        storage.clear();

                        for (Purchase purchase : purchaseList)
                        {
                            IPurchaseInfo purchaseInfo = new GooglePurchaseInfo(purchase, probe);

                            if (TextUtils.isEmpty(purchaseInfo.getProductId()))
                            {
                                logError(String.format("Failed to parse productId from purchase. Json: %s", purchase.getOriginalJson()));
                            }
                            else
                            {
                                storage.put(purchaseInfo.getProductId(), purchaseInfo);
                            }
                        }

                        // onSuccess runs only after the map is refilled, and any exception it
                        // throws is swallowed so it cannot escape the query callback.
                        if (onSuccess != null)
                        {
                            try
                            {
                                onSuccess.run();
                            }
                            catch (Exception ignored)
                            {

                            }
                        }
                    }
                });
            }
            catch (Exception exc)
            {
                // Catches only exceptions from building and issuing the query; the callback body
                // runs later, outside this try.
                reportInitializeError(100, exc);
            }
        }, billingResult -> {
            reportInitializeError(
                billingResult.getResponseCode(),
                billingResult.getDebugMessage(),
                null);
        });
    }

    /**
     * Both the signature check and the merchant check must pass. Because of the cast, purchaseInfo
     * must be a GooglePurchaseInfo, or a ClassCastException is thrown.
     */
    @Override
    public boolean verifyPurchase(IPurchaseInfo purchaseInfo)
    {
        return verifyPurchaseSignature(purchaseInfo.getResponseData(), purchaseInfo.getSignature()) &&
               checkMerchant((GooglePurchaseInfo) purchaseInfo);
    }

    /**
     * Consumable products are consumed, while every other type is acknowledged and stays owned.
     * Both paths report success through onAsyncProductConsumed, and a connection failure is
     * reported as a consume error.
     */
    @Override
    public void consumePurchase(IProductDetails productDetails, String purchaseToken)
    {
        String productId = productDetails.getProductId();

        probe.set("productId", productId);
        probe.set("purchaseToken", purchaseToken);
        probe.set("productType", productDetails.getProductType());

        executeServiceRequest(() -> {
            try
            {
                logDebug(String.format("Consuming purchase. Product (%s) Token (%s)", productId, purchaseToken));

                if (productDetails.getProductType() == StorekitProductType.CONSUMABLE)
                {
                    consumePurchase(productId, purchaseToken);
                }
                else
                {
                    acknowledgePurchase(productId, purchaseToken);
                }
            }
            catch (Exception exc)
            {
                reportConsumeError(
                    110,
                    productId,
                    purchaseToken,
                    exc);
            }
        }, billingResult -> {
            reportConsumeError(
                billingResult.getResponseCode(),
                productId,
                purchaseToken,
                billingResult.getDebugMessage(),
                null);
        });
    }

    /**
     * On OK, removes the stored receipt so the product no longer counts as owned, then notifies
     * the handler. Any other code is reported as a consume error.
     */
    private void consumePurchase(String productId, String purchaseToken)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

        probe.set("actionType", "consume");

        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {

            int responseCode = billingResult.getResponseCode();

            probe.set("responseCode", responseCode);

            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                purchaseReceipts.remove(productId);

                logDebug(String.format("Consume success. Product (%s) Token (%s)", productId, purchaseToken));

                if (eventHandler != null)
                {
                    eventHandler.onAsyncProductConsumed(productId, purchaseToken);
                }
            }
            else
            {
                reportConsumeError(
                    responseCode,
                    productId,
                    purchaseToken,
                    String.format("Failed to consume. ResponseCode %s", responseCode),
                    null);
            }
        });
    }

    /**
     * Unlike consuming, a successful acknowledge keeps the receipt in purchaseReceipts.
     */
    private void acknowledgePurchase(String productId, String purchaseToken)
    {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        probe.set("actionType", "acknowledge");

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();

            probe.set("responseCode", responseCode);

            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                logDebug(String.format("Acknowledge success. Product (%s) Token (%s)", productId, purchaseToken));

                if (eventHandler != null)
                {
                    eventHandler.onAsyncProductConsumed(productId, purchaseToken);
                }
            }
            else
            {
                reportConsumeError(
                    responseCode,
                    productId,
                    purchaseToken,
                    String.format("Failed to consume. acknowledge %s", responseCode),
                    null);
            }
        });
    }

    /**
     * Every configured product id is queried as an in-app product, whatever type it is configured
     * with.
     */
    private List<QueryProductDetailsParams.Product> getGoogleProductsFormat()
    {
        List<QueryProductDetailsParams.Product> outProducts = new ArrayList<>();

        for (Map.Entry<String, StorekitProductType> product : gameProducts.entrySet())
        {
            outProducts.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(product.getKey())
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }

        return outProducts;
    }

    /**
     * Loads details for all configured products and replaces the cache. An empty result, including
     * the case of no configured products, is reported as an initialization error and leaves the
     * existing cache intact.
     */
    @Override
    public void getProductsDetailsAsync()
    {
        queryProductDetailsAsync(getGoogleProductsFormat(), productsDetails -> {

            if (productsDetails.isEmpty())
            {
                reportInitializeError(
                    112,
                    "No product details were loaded.",
                    null);

                return;
            }

            loadedProductsDetails.clear();

            for (GoogleProductDetails details : productsDetails)
            {
                loadedProductsDetails.put(details.getProductId(), details);
            }

            if (eventHandler != null)
            {
                eventHandler.onAsyncProductsDetailsLoaded(new ArrayList<>(productsDetails));
            }
        });
    }

    /**
     * An empty product list succeeds at once with an empty result and never touches the client.
     * Otherwise, once connected, each returned ProductDetails is wrapped. Entries that fail to
     * wrap, such as those without a one-time offer, are logged and left out, so the result can be
     * shorter than the request.
     */
    private void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> products, Consumer<List<GoogleProductDetails>> onSuccess)
    {
        if (products.isEmpty())
        {
            if (onSuccess != null)
            {
                onSuccess.accept(new ArrayList<>());
            }

            return;
        }

        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        executeServiceRequest(() -> billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productContainer) -> {

            int responseCode = billingResult.getResponseCode();

            if (responseCode != BillingClient.BillingResponseCode.OK)
            {
                reportInitializeError(responseCode, "Failed to retrieve info for products. Message: " + billingResult.getDebugMessage(), null);
                return;
            }

            List<GoogleProductDetails> loadedProducts = new ArrayList<>();

            for (ProductDetails json : productContainer)
            {
                try
                {
                    if (json != null)
                    {
                        // The configured type is looked up by the returned id and is null if that
                        // id is not in gameProducts.
                        loadedProducts.add(new GoogleProductDetails(json, gameProducts.get(json.getProductId())));
                    }
                }
                catch (Exception exc)
                {
                    logError(String.format("Failed to parse json queryProductDetailsAsync. Error: %s", exc.getMessage()));
                }
            }

            if (onSuccess != null)
            {
                onSuccess.accept(loadedProducts);
            }
        }), billingResult -> {

            reportInitializeError(
                billingResult.getResponseCode(),
                billingResult.getDebugMessage(),
                null);
        });
    }

    /**
     * Returns true when validation is off, when no key is configured, or when
     * Security.verifyPurchase accepts the data. Any exception during these checks yields false.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature)
    {
        boolean result = false;

        try
        {
            probe.set("purchaseData", signedData);
            probe.set("dataSignature", signature);
            probe.set("receiptValidation", receiptValidation);
            probe.set("validKey", !TextUtils.isEmpty(signatureBase64));

            if (receiptValidation == false ||
                TextUtils.isEmpty(signatureBase64) ||
                Security.verifyPurchase(signatureBase64, signedData, signature))
            {
                result = true;
            }
        }
        catch (Exception exc)
        {
            probe.set("validationException", exc.getMessage());
        }

        probe.set("purchaseValid", result);

        return result;
    }

    /**
     * Requires the order id prefix before the first dot to equal developerMerchantId, but only
     * when a merchant id is set, validation is on and the purchase date lies between the two
     * limits. With merchant id "12345", order id "12345.6789" passes and "99999.6789" fails.
     * ".6789", or an id with no dot, fails because the index is 0 or -1. A null or blank order id
     * inside the window fails.
     */
    private boolean checkMerchant(GooglePurchaseInfo purchaseInfo)
    {
        probe.set("validMerchant", TextUtils.isEmpty(developerMerchantId) == false);

        if (TextUtils.isEmpty(developerMerchantId) || receiptValidation == false)
        {
            return true;
        }

        // A date exactly on a limit counts as inside the window, because before and after are
        // strict comparisons.
        if (purchaseInfo.getPurchaseDate().before(DATE_MERCHANT_LIMIT_1))
        {
            return true;
        }
        else if (purchaseInfo.getPurchaseDate().after(DATE_MERCHANT_LIMIT_2))
        {
            return true;
        }

        if (purchaseInfo.getOrderId() != null &&
            purchaseInfo.getOrderId().trim().isEmpty() == false)
        {

            int index = purchaseInfo.getOrderId().indexOf('.');

            if (index <= 0)
            {
                return false;
            }

            return purchaseInfo.getOrderId().substring(0, index).compareTo(developerMerchantId) == 0;
        }

        return false;
    }

    static
    {
        // Calendar.set changes only the year, month and day, so both limits keep the time of day
        // and time zone from when the class was loaded.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(2012, Calendar.DECEMBER, 5);
        DATE_MERCHANT_LIMIT_1 = mCalendar.getTime();

        mCalendar.set(2015, Calendar.JULY, 21);
        DATE_MERCHANT_LIMIT_2 = mCalendar.getTime();
    }
}
