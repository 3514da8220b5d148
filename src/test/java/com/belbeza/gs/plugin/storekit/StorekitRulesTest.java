/*
 * Checks, under Robolectric, the rules beneath Storekit: how price text is parsed, how SKU lists
 * are split into fixed-size partitions, and how GoogleBillingManager.verifyPurchase judges a
 * purchase by its RSA signature and, for an older order, by its order id. A helper builds each
 * purchase by signing real JSON with a fresh key pair, so each case changes only the signer, the
 * order id, the time, or whether the JSON was altered after signing.
 */
package com.belbeza.gs.plugin.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.belbeza.gs.plugin.storekit.billing.Price;
import com.belbeza.gs.plugin.storekit.google.GoogleBillingManager;
import com.belbeza.gs.plugin.storekit.google.GooglePurchaseInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorekitRulesTest {

    @Test
    public void priceSplitsSymbolAndAValueDoubleReads() {
        // The symbol is split off and the grouping commas are dropped, while toString gives back
        // the original text.
        Price dollars = new Price("$1,299.99");
        assertEquals("$", dollars.getSymbol());
        assertEquals("1299.99", dollars.getValue());
        assertEquals("$1,299.99", dollars.toString());
        // With dot grouping and a comma decimal, the value must still parse as 1234.5 with
        // Double.parseDouble.
        Price euros = new Price("1.234,50 €");
        assertEquals("€", euros.getSymbol());
        assertEquals(1234.5, Double.parseDouble(euros.getValue()), 1e-9);
        assertEquals("1200", new Price("₩1,200").getValue());
        // A null price text gives an empty value rather than throwing.
        assertEquals("", new Price(null).getValue());
    }

    @Test
    public void amazonSkusArePartitionedInOrder() {
        // Five items in partitions of two give [a,b], [c,d] and a last partition [e] that holds
        // the rest, in order.
        List<List<String>> partitions = Utils.getPartitions(Arrays.asList("a", "b", "c", "d", "e"), 2);
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c", "d"), Arrays.asList("e")), partitions);
        // A size larger than the list gives a single partition.
        assertEquals(1, Utils.getPartitions(Arrays.asList("a", "b"), 100).size());
    }

    /**
     * Signs the purchase JSON with SHA1withRSA under the given pair's private key and uses the
     * Base64 form, without line breaks, as the purchase signature.
     */
    private static GooglePurchaseInfo purchase(KeyPair signer, String orderId, long purchaseTime, boolean tamper) throws Exception {
        String json = new JSONObject().put("orderId", orderId).put("productId", "gems_100")
                .put("purchaseTime", purchaseTime).put("purchaseToken", "token").toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        GameContext game = new GameContext();
        // The product id is swapped after signing, so the signature no longer covers the JSON the
        // purchase carries.
        return new GooglePurchaseInfo(new Purchase(tamper ? json.replace("gems_100", "gems_999") : json, signed), new AnalyticsProbe(game));
    }

    @Test
    public void googleChecksTheSignatureAndTheMerchantOfMidPeriodOrders() throws Exception {
        GameContext game = new GameContext();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The manager checks signatures against the public key of keys and gets "12345" as the
        // merchant id that old order ids are compared with.
        GoogleBillingManager manager = new GoogleBillingManager(game, new Storekit(game, "google", null, null), new AnalyticsProbe(game),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "12345");
        long now = System.currentTimeMillis();
        // A fixed purchase time in milliseconds, far before now, used to reach the order id check.
        long in2014 = 1400000000000L;

        // Current purchases with order id "GPA.1" pass on a matching signature alone, and fail
        // with the wrong key or with changed JSON.
        assertTrue(manager.verifyPurchase(purchase(keys, "GPA.1", now, false)));
        assertFalse(manager.verifyPurchase(purchase(otherKeys, "GPA.1", now, false)));
        assertFalse(manager.verifyPurchase(purchase(keys, "GPA.1", now, true)));
        // For the old time, the order id must be "12345" followed by a dot and more; another
        // prefix or a missing dot fails even with a good signature.
        assertTrue(manager.verifyPurchase(purchase(keys, "12345.678", in2014, false)));
        assertFalse(manager.verifyPurchase(purchase(keys, "99999.678", in2014, false)));
        assertFalse(manager.verifyPurchase(purchase(keys, "12345", in2014, false)));

        // With receipt validation off, a purchase with both the wrong key and the wrong merchant
        // is accepted.
        manager.setReceiptValidation(false);
        assertTrue(manager.verifyPurchase(purchase(otherKeys, "99999.678", in2014, false)));
    }
}
