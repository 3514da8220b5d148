/*
 * Turns an IPurchaseInfo into a receipt record holding the raw response, product and order ids,
 * purchase token, tracking flag and parsed receipt data. When subscription or free-trial periods
 * are given, it writes their expiration times into that receipt data before saving a JSON snapshot
 * of it. The Gson instance is built once and shared by all receipts.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.q;
import com.google.gson.r;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;

import org.joda.time.b_2;
import org.joda.time.n;

public class StorekitReceipt
{
    private static final q gson;
    static {
        r  gsonBuilder = new r();
        gsonBuilder.b();
        gson = gsonBuilder.a();
    }

    public String receipt;
    public String productId;
    public String orderId;
    public String consumeToken;
    public boolean shouldTrack;
    public String receiptObjectJson;
    private StorekitReceiptData receiptData;

    public StorekitReceipt(IPurchaseInfo purchase, boolean shouldTrack, n subscriptionPeriod, n subscriptionFreeTrialPeriod)
    {
        this.receipt = purchase.getResponseData();
        this.productId = purchase.getProductId();
        this.orderId = purchase.getOrderId();
        this.consumeToken = purchase.getPurchaseToken();
        this.shouldTrack = shouldTrack;
        this.receiptData = purchase.getPurchaseData();
        if (subscriptionPeriod != null)
            this.receiptData.subscriptionExpirationDate = this.receiptData.purchaseTime + subscriptionPeriod.a(new b_2(this.receiptData.purchaseTime)).f();
        if (subscriptionFreeTrialPeriod != null)
            this.receiptData.subscriptionFreeTrialExpirationDate = this.receiptData.purchaseTime + subscriptionFreeTrialPeriod.a(new b_2(this.receiptData.purchaseTime)).f();
        // The snapshot must come after both expiration dates are set to include them; later edits
        // to receiptData do not change receiptObjectJson.
        this.receiptObjectJson = gson.a(receiptData);
    }

    public StorekitReceiptData getReceiptData ()
    {
        return receiptData;
    }
}
