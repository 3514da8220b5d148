// Stand-in for the Play Store's billing service: answers from the store catalogue and the purchases it holds; unpaid unless a test sets paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StoreCatalogue;

public class StandInBillingClient extends BillingClient {

    /** Only tests set these: paid lets purchases through, available=false makes the store unreachable. */
    public static boolean paid;
    public static boolean available = true;
    /** When set, purchases are signed with it, as the Play Store signs with the app's key. */
    public static PrivateKey signingKey;

    /**
     * Static, so every client shares these purchases until reset, unlike the Play Store, which
     * keeps them per account.
     */
    private static final List<JSONObject> purchases = new ArrayList<>();

    private final Map<String, StoreCatalogue.Product> catalogue = StoreCatalogue.load();
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    StandInBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Tests call it after each test: Robolectric keeps static state between them. */
    public static void reset() {
        paid = false;
        available = true;
        signingKey = null;
        purchases.clear();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static Purchase toPurchase(JSONObject json) {
        try {
            String data = json.toString();
            // With no signingKey the signature stays empty, whereas the Play Store always signs
            // purchases.
            String signature = "";
            if (signingKey != null) {
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(signingKey);
                signer.update(data.getBytes(StandardCharsets.UTF_8));
                signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            }
            return new Purchase(data, signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject findPurchase(String token) {
        for (JSONObject purchase : purchases) {
            if (purchase.optString("purchaseToken").equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Answers at once on the calling thread, with OK or SERVICE_UNAVAILABLE depending on
        // available; the library connects to the Play Store asynchronously.
        ready = available;
        stateListener.onBillingSetupFinished(result(available ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE));
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // Ignores the requested product type and returns every held purchase, where the library
        // returns only that type.
        List<Purchase> owned = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            owned.add(toPurchase(purchase));
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        try {
            for (Object asked : params.zza()) {
                StoreCatalogue.Product product = catalogue.get(((QueryProductDetailsParams.Product) asked).zza());
                if (product != null) {
                    // Every product is described as INAPP, whatever type the catalogue gives it.
                    details.add(new ProductDetails(new JSONObject()
                            .put("productId", product.id).put("type", ProductType.INAPP)
                            .put("title", product.title).put("name", product.title).put("description", product.description)
                            .put("oneTimePurchaseOfferDetails", new JSONObject().put("priceAmountMicros", product.priceMicros)
                                    .put("priceCurrencyCode", product.currency).put("formattedPrice", product.price))
                            .toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = ((BillingFlowParams.ProductDetailsParams) params.zzh().get(0)).zza().getProductId();
        // Unpaid, it reports USER_CANCELED to the listener at once and shows no purchase screen,
        // unlike the library.
        if (!paid) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            return result(BillingResponseCode.OK);
        }
        try {
            JSONObject purchase = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", activity.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            purchases.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(toPurchase(purchase)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        JSONObject purchase = findPurchase(params.getPurchaseToken());
        purchases.remove(purchase);
        responseListener.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        JSONObject purchase = findPurchase(params.getPurchaseToken());
        try {
            if (purchase != null) {
                purchase.put("acknowledged", true);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    // Not used by the plug-in.

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // These throw here, where the library returns a result or calls the listener.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        throw new UnsupportedOperationException();
    }
}
