package com.belbeza.gs.plugin.storekit.models;

/**
 * The parsed part of a receipt that Storekit reads: when and in which state it was bought, its
 * token, and the expiration dates StorekitReceipt works out.
 */
public class StorekitReceiptData {
    public long purchaseTime;
    public String purchaseToken;
    public int purchaseState;
    public long subscriptionExpirationDate;
    public long subscriptionFreeTrialExpirationDate;
}
