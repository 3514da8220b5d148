/*
 * Drives Storekit end to end for the google, amazon and flexion stores under Robolectric, with a
 * GameContext that records what Storekit sends back. Static switches on StandInBillingClient,
 * ShadowPurchasingService and FlexionBillingService decide whether a store is reachable, whether
 * purchases are paid and which key signs them. resetStores clears these switches after each test,
 * because static state outlives the test instance. Assertions read the newest event of a name, so
 * a check passes on whichever event of that name came last, including one from an earlier step.
 */
package com.belbeza.gs.plugin.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.StandInBillingClient;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.storekit.models.StorekitEvent;
import com.belbeza.gs.plugin.storekit.models.StorekitFailure;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Locale;

import standin.FlexionBillingService;
import standin.ShadowPurchasingService;

@RunWith(RobolectricTestRunner.class)
public class StorekitTest {

    /**
     * Each entry is an id and a type joined by a colon, with entries separated by commas;
     * not_in_store is expected to be missing from the stores, so two products come back.
     */
    private static final String PRODUCTS = "gems_100:consumable,no_ads:nonconsumable,not_in_store:consumable";
    /**
     * JUnit builds a new test instance for each method, so each test gets a fresh GameContext and
     * activity.
     */
    private final GameContext game = new GameContext();

    @After
    public void resetStores() {
        // Without these resets, a paid or unavailable switch set by one test would carry into the
        // next one.
        StandInBillingClient.reset();
        ShadowPurchasingService.reset();
        FlexionBillingService.paid = false;
    }

    /**
     * The check also passes on an earlier OnInitializeSuccess, since events are not cleared here.
     */
    private Storekit initialized(String store, String appKey) throws Exception {
        Storekit storekit = new Storekit(game, store, appKey, null);
        storekit.initialize(PRODUCTS);
        assertNotNull(game.last("OnInitializeSuccess"));
        return storekit;
    }

    private static StorekitEvent payload(PluginEvent event) {
        return (StorekitEvent) event.payload;
    }

    /**
     * Throws NullPointerException, which fails the test, if no event of that name was sent.
     */
    private StorekitFailure failureOf(String eventName) {
        return payload(game.last(eventName)).Failure;
    }

    @Test
    public void storeIsChosenByNameInAnyCaseAndOthersAreRefused() throws Exception {
        // Store names are matched regardless of case.
        new Storekit(game, "Google", null, null);
        new Storekit(game, "AMAZON", null, null);
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, case conversion that follows the default locale maps the
        // letter i to a dotted capital, so this checks that "flexion" is still recognized.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            new Storekit(game, "flexion", "key", null);
        } finally {
            // Restored in finally, so later tests run under the original default locale.
            Locale.setDefault(locale);
        }
        // An unknown or null store name makes the constructor throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Storekit(game, "steam", null, null));
        assertThrows(IllegalArgumentException.class, () -> new Storekit(game, null, null, null));
    }

    @Test
    public void initializeSendsTheStoresProducts() throws Exception {
        for (String store : new String[]{"google", "amazon"}) {
            // Cleared for each store, so last cannot return the previous store's
            // OnInitializeSuccess.
            game.events.clear();
            initialized(store, null);
            StorekitProduct[] products = payload(game.last("OnInitializeSuccess")).Products;
            // The store name is the assertion message, which tells which store failed.
            assertEquals(store, 2, products.length);
            // The order of the products is not assumed.
            StorekitProduct gems = products[0].ProductId.equals("gems_100") ? products[0] : products[1];
            assertEquals("100 Gems", gems.Title);
            assertEquals("$0.99", gems.Price);
            assertEquals("$", gems.CurrencySymbol);
            assertEquals(0.99, gems.PriceDouble, 1e-9);
            assertEquals("USD", gems.Currency);
            assertEquals(StorekitProductType.CONSUMABLE, gems.Type);
            // The payload's JSON uses the field name Title as its key.
            assertTrue(game.last("OnInitializeSuccess").payload.toJson().contains("\"Title\":\"100 Gems\""));
        }
    }

    @Test
    public void initializeFailsOnABadEntryNoProductsOrAnUnreachableStore() throws Exception {
        Storekit storekit = new Storekit(game, "google", null, null);
        // An entry without a type is expected to fail with LoginError and also to send a Probe
        // event.
        storekit.initialize("gems_100");
        assertEquals(StorekitFailure.LoginError, failureOf("OnInitializeFail"));
        assertNotNull(game.last("Probe"));

        // With only a product the store lacks, initialization fails with PurchasingUnavailable.
        storekit.initialize("not_in_store:consumable");
        assertEquals(StorekitFailure.PurchasingUnavailable, failureOf("OnInitializeFail"));

        // With the billing client unreachable, the failure is NetworkError.
        StandInBillingClient.available = false;
        new Storekit(game, "google", null, null).initialize(PRODUCTS);
        assertEquals(StorekitFailure.NetworkError, failureOf("OnInitializeFail"));
        // Holds for the whole test, since events were never cleared: no initialization here may
        // succeed.
        assertNull(game.last("OnInitializeSuccess"));
    }

    @Test
    public void purchaseFailsBeforeInitializeForUnknownProductsUnpaidOrWithABadSignature() throws Exception {
        Storekit storekit = new Storekit(game, "google", null, null);
        // Purchasing before initialize fails with PurchasingUnavailable.
        storekit.purchase("gems_100");
        assertEquals(StorekitFailure.PurchasingUnavailable, failureOf("OnPurchaseFail"));

        storekit = initialized("google", null);
        storekit.purchase("not_in_store");
        // After a successful initialization, a product the store lacks fails with
        // ProductUnavailable.
        assertEquals(StorekitFailure.ProductUnavailable, failureOf("OnPurchaseFail"));
        storekit.purchase("gems_100");
        // An unpaid Google purchase is reported as cancelled by the user, with the product in the
        // payload.
        assertEquals(StorekitFailure.UserCancelled, failureOf("OnPurchaseFail"));
        assertEquals("gems_100", payload(game.last("OnPurchaseFail")).Product.ProductId);

        StandInBillingClient.paid = true;
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The app key is a new public key that signingKey is not set to match, so the paid
        // purchase is expected to fail the signature check.
        storekit = initialized("google", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        storekit.purchase("gems_100");
        assertEquals(StorekitFailure.SignatureInvalid, failureOf("OnPurchaseFail"));
        assertNull(game.last("OnPurchaseSuccess"));

        // Turning validation off lets the same purchase succeed.
        storekit.setReceiptValidation(false);
        storekit.purchase("gems_100");
        assertNotNull(game.last("OnPurchaseSuccess"));
    }

    @Test
    public void googlePaidPurchaseIsSignedRefreshedAndConsumed() throws Exception {
        StandInBillingClient.paid = true;
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Signing with the private half of the pair whose public half is the app key gives
        // receipts that verify.
        StandInBillingClient.signingKey = keys.getPrivate();
        Storekit storekit = initialized("google", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));

        storekit.purchase("gems_100");
        StorekitProduct bought = payload(game.last("OnPurchaseSuccess")).Product;
        assertTrue(bought.hasValidReceipt());
        // The receipt is valid and marked for tracking.
        assertTrue(bought.Receipt.shouldTrack);

        storekit.refreshPurchases();
        // The purchase, not yet consumed, comes back as pending.
        assertEquals("gems_100", payload(game.last("OnPendingPurchase")).Product.ProductId);

        storekit.consume("gems_100", bought.Receipt.consumeToken);
        assertEquals("gems_100", payload(game.last("OnConsumeSuccess")).Product.ProductId);
        // A second consume with the same token finds nothing and fails with ProductUnavailable.
        storekit.consume("gems_100", bought.Receipt.consumeToken);
        assertEquals(StorekitFailure.ProductUnavailable, failureOf("OnConsumeFail"));

        storekit.purchase("no_ads");
        // The non-consumable no_ads can still be consumed with its token.
        storekit.consume("no_ads", payload(game.last("OnPurchaseSuccess")).Product.Receipt.consumeToken);
        assertEquals("no_ads", payload(game.last("OnConsumeSuccess")).Product.ProductId);
    }

    @Test
    public void consumeFailsBeforeInitializeOrWithoutIdTokenOrKnownProduct() throws Exception {
        Storekit storekit = new Storekit(game, "google", null, null);
        // Consuming before initialize fails with PurchasingUnavailable.
        storekit.consume("gems_100", "token");
        assertEquals(StorekitFailure.PurchasingUnavailable, failureOf("OnConsumeFail"));

        storekit = initialized("google", null);
        // An empty product id fails with Unknown.
        storekit.consume("", "token");
        assertEquals(StorekitFailure.Unknown, failureOf("OnConsumeFail"));
        storekit.consume("gems_100", "");
        // An empty token fails with this exact message.
        assertEquals("Purchase token was empty when tried to consume", game.last("OnConsumeFail").message);
        storekit.consume("not_in_store", "token");
        assertEquals(StorekitFailure.ProductUnavailable, failureOf("OnConsumeFail"));
        // The unknown product id is still sent back in the payload.
        assertEquals("not_in_store", payload(game.last("OnConsumeFail")).Product.ProductId);
    }

    @Test
    public void amazonPurchaseIsRefusedUnpaidAndConsumedWhenPaid() throws Exception {
        Storekit storekit = initialized("amazon", null);
        storekit.purchase("gems_100");
        // Amazon reports an unpaid purchase as NetworkError, not as cancelled.
        assertEquals(StorekitFailure.NetworkError, failureOf("OnPurchaseFail"));

        ShadowPurchasingService.paid = true;
        storekit.purchase("gems_100");
        StorekitProduct bought = payload(game.last("OnPurchaseSuccess")).Product;
        // The user id is expected to come from the purchasing service.
        assertEquals("standin-user", bought.UserId);
        storekit.refreshPurchases();
        assertNotNull(game.last("OnPendingPurchase"));
        storekit.consume("gems_100", bought.Receipt.consumeToken);
        assertEquals("gems_100", payload(game.last("OnConsumeSuccess")).Product.ProductId);
    }

    @Test
    public void flexionPurchaseIsCancelledUnpaidAndConsumedWhenPaid() throws Exception {
        // Flexion takes an app key and also returns the two known products.
        Storekit storekit = initialized("flexion", "flexion-app-key");
        assertEquals(2, payload(game.last("OnInitializeSuccess")).Products.length);
        storekit.purchase("gems_100");
        // An unpaid Flexion purchase is reported as cancelled by the user.
        assertEquals(StorekitFailure.UserCancelled, failureOf("OnPurchaseFail"));

        FlexionBillingService.paid = true;
        storekit.purchase("gems_100");
        StorekitProduct bought = payload(game.last("OnPurchaseSuccess")).Product;
        storekit.consume("gems_100", bought.Receipt.consumeToken);
        assertEquals("gems_100", payload(game.last("OnConsumeSuccess")).Product.ProductId);

        storekit.purchase("no_ads");
        storekit.consume("no_ads", payload(game.last("OnPurchaseSuccess")).Product.Receipt.consumeToken);
        assertEquals("no_ads", payload(game.last("OnConsumeSuccess")).Product.ProductId);
        storekit.refreshPurchases();
        // Even after no_ads is consumed, refreshPurchases is expected to report it as the last
        // pending purchase.
        assertEquals("no_ads", payload(game.last("OnPendingPurchase")).Product.ProductId);
    }

    @Test
    public void openStoreViewsTheAppAndSubscriptionsAreNeverActive() throws Exception {
        Storekit storekit = initialized("google", null);
        storekit.openStore("com.example.game");
        Intent started = shadowOf(game.activity).getNextStartedActivity();
        // The store is opened with a market details URI built from the package id passed in.
        assertEquals("market://details?id=com.example.game", started.getDataString());
        assertNotNull(game.last("OnOpenStore"));

        storekit.isSubscriptionActive("no_ads");
        // A subscription check reports inactive even for a known product.
        assertFalse(payload(game.last("OnSubscriptionChecked")).IsActive);
        // The logs are cleared, so the first log is the one from the unknown product.
        game.logs.clear();
        storekit.isSubscriptionActive("unknown");
        assertEquals(PluginLog.LogSeverity.ERROR, game.logs.get(0).severity);
    }

    @Test
    public void errorCodesMapToFailures() throws Exception {
        Storekit storekit = new Storekit(game, "google", null, null);
        // Codes and failures are paired by index: -1 and 6 give NetworkError, 112 gives
        // PurchasingUnavailable, 113 gives LoginError and 5 gives Unknown.
        int[] initCodes = {-1, 6, 112, 113, 5};
        StorekitFailure[] initFailures = {StorekitFailure.NetworkError, StorekitFailure.NetworkError,
                StorekitFailure.PurchasingUnavailable, StorekitFailure.LoginError, StorekitFailure.Unknown};
        for (int i = 0; i < initCodes.length; i++) {
            storekit.onBillingInitializeFail(initCodes[i], "m", null);
            assertEquals(initFailures[i], failureOf("OnInitializeFail"));
        }
        // Billing errors go out as OnPurchaseFail; for example, 7 gives ExistingPurchasePending
        // and 110 gives Unknown.
        int[] billingCodes = {1, 12, -2, 7, 8, 117, 102, 110};
        StorekitFailure[] billingFailures = {StorekitFailure.UserCancelled, StorekitFailure.NetworkError,
                StorekitFailure.ProductUnavailable, StorekitFailure.ExistingPurchasePending, StorekitFailure.ProductUnavailable,
                StorekitFailure.PurchasingUnavailable, StorekitFailure.SignatureInvalid, StorekitFailure.Unknown};
        for (int i = 0; i < billingCodes.length; i++) {
            storekit.onBillingError(billingCodes[i], "gems_100", "m", null);
            assertEquals(billingFailures[i], failureOf("OnPurchaseFail"));
        }
        // Consume errors go out as OnConsumeFail; 7 again gives ExistingPurchasePending, while 1
        // gives Unknown here instead of the UserCancelled it gives for billing.
        int[] consumeCodes = {2, 121, 7, 102, 117, 1};
        StorekitFailure[] consumeFailures = {StorekitFailure.NetworkError, StorekitFailure.ProductUnavailable,
                StorekitFailure.ExistingPurchasePending, StorekitFailure.SignatureInvalid, StorekitFailure.PurchasingUnavailable,
                StorekitFailure.Unknown};
        for (int i = 0; i < consumeCodes.length; i++) {
            storekit.onConsumeError(consumeCodes[i], "gems_100", "t", "m", null);
            assertEquals(consumeFailures[i], failureOf("OnConsumeFail"));
        }
        // Counts back six logs, one for each consume code above, and expects a warning there.
        assertEquals(PluginLog.LogSeverity.WARN, game.logs.get(game.logs.size() - 6).severity);
    }
}
