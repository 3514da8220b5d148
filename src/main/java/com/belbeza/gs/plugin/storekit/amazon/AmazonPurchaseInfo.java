/*
 * Converts an Amazon Receipt into the plugin's IPurchaseInfo at construction time. Amazon's
 * receipt id serves as the order id, purchase token and signature. responseData holds a Gson JSON
 * serialization of an AmazonPurchaseData built from the receipt.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import com.amazon.device.iap.model.Receipt;
import com.google.gson.Gson;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.PurchaseState;
import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;

import java.util.Date;

public class AmazonPurchaseInfo implements IPurchaseInfo {

    /**
     * One Gson instance is shared by all objects and used only to serialize response data.
     */
    private final static Gson gson = new Gson();

    private final String orderId;
    private final String productId;
    private final StorekitReceiptData purchaseData;
    private final String signature;
    private final String purchaseToken;
    private final String responseData;

    public AmazonPurchaseInfo(Receipt receipt) {
        final Date cancelDate = receipt.getCancelDate();
        // A receipt that is not cancelled has no cancel date, so 0 is stored as the cancel time.
        final long cancelTime = cancelDate != null ? cancelDate.getTime() : 0;
        final AmazonPurchaseData amazonPurchaseData = new AmazonPurchaseData(receipt.getReceiptId(),
                                                                             receipt.getSku(),
                                                                             receipt.getProductType().name(),
                                                                             receipt.getPurchaseDate().getTime(),
                                                                             cancelTime);

        this.orderId = receipt.getReceiptId();
        this.productId = receipt.getSku();
        this.purchaseToken = this.orderId;
        this.purchaseData = new StorekitReceiptData();
        this.purchaseData.purchaseTime = receipt.getPurchaseDate().getTime();
        this.purchaseData.purchaseToken = this.orderId;
        // The state is always set to PURCHASED, even when the receipt carries a cancel date.
        this.purchaseData.purchaseState = PurchaseState.PURCHASED.getValue();
        this.responseData = gson.toJson(amazonPurchaseData);
        // The receipt id also fills the signature field.
        this.signature = receipt.getReceiptId();
    }

    @Override
    public String getResponseData() {
        return responseData;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public StorekitReceiptData getPurchaseData() {
        return purchaseData;
    }
}
