/*
 * Turns an IPurchaseInfo into a receipt record holding the raw response, product and order ids,
 * purchase token, tracking flag and parsed receipt data. When subscription or free-trial periods
 * are given, it writes their expiration times into that receipt data before saving a JSON snapshot
 * of it. The Gson instance is built once and shared by all receipts.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class StorekitReceipt
{
    private static final Gson gson;
    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        gson = gsonBuilder.create();
    }

    public String receipt;
    public String productId;
    public String orderId;
    public String consumeToken;
    public boolean shouldTrack;
    public String receiptObjectJson;
    private StorekitReceiptData receiptData;

    public StorekitReceipt(IPurchaseInfo purchase, boolean shouldTrack)
    {
        this(purchase, shouldTrack, null, null);
    }

    public StorekitReceipt(IPurchaseInfo purchase, boolean shouldTrack, Period subscriptionPeriod, Period subscriptionFreeTrialPeriod)
    {
        this.receipt = purchase.getResponseData();
        this.productId = purchase.getProductId();
        this.orderId = purchase.getOrderId();
        this.consumeToken = purchase.getPurchaseToken();
        this.shouldTrack = shouldTrack;
        this.receiptData = purchase.getPurchaseData();
        if (subscriptionPeriod != null)
            this.receiptData.subscriptionExpirationDate = this.receiptData.purchaseTime + subscriptionPeriod.toDurationFrom(new DateTime(this.receiptData.purchaseTime)).getMillis();
        if (subscriptionFreeTrialPeriod != null)
            this.receiptData.subscriptionFreeTrialExpirationDate = this.receiptData.purchaseTime + subscriptionFreeTrialPeriod.toDurationFrom(new DateTime(this.receiptData.purchaseTime)).getMillis();
        // The snapshot must come after both expiration dates are set to include them; later edits
        // to receiptData do not change receiptObjectJson.
        this.receiptObjectJson = gson.toJson(receiptData);
    }

    public StorekitReceiptData getReceiptData ()
    {
        return receiptData;
    }
}
