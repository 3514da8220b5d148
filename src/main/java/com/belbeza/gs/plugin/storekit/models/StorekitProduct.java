/*
 * Wraps an IProductDetails in a JSON-serializable product record by copying its fields into public
 * ones when the object is built, and keeps the source object for getSkuDetails. A receipt can be
 * attached through the two-argument constructor or through setReceipt. Either way, IsFreeTrial is
 * then computed from the receipt's free-trial expiration. The String-only constructor sets just ProductId and leaves every other field at its
 * default.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.annotations.SerializedName;
import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.billing.IProductDetails;
import com.belbeza.gs.plugin.storekit.billing.PurchaseState;

import org.joda.time.DateTime;

public class StorekitProduct extends JSONSerializable
{
    public String Currency;
    public String CurrencySymbol;
    public String Country;
    public String Title;
    public String Description;
    public String Price;
    public String PriceValue;
    public double PriceDouble;
    public String IntroductoryPrice;
    public String IntroductoryPriceValue;
    public long IntroductoryPricePeriod;
    public int IntroductoryPriceCycles;
    public String ProductId;
    public com.belbeza.gs.plugin.storekit.models.StorekitProductType Type;
    public StorekitReceipt Receipt;
    public String UserId;
    public boolean IsFreeTrial;

    private IProductDetails details;

    public enum StorekitProductType
    {
        @SerializedName("0")
        Consumable(0),
        @SerializedName("1")
        NonConsumable(1),
        @SerializedName("2")
        Subscription(2);

        private final int value;

        StorekitProductType(int value) {this.value = value;}

        public int getValue() {return value;}
    };

    public IProductDetails getSkuDetails() {
        return details;
    }

    public void setReceipt(StorekitReceipt receipt)
    {
        this.Receipt = receipt;
        this.IsFreeTrial = this.isFreeTrialActive();
    }

    public StorekitProduct (IProductDetails details)
    {
        this.Title = details.getTitle();
        this.Description = details.getDescription();
        this.Currency = details.getCurrency();
        this.CurrencySymbol = details.getCurrencySymbol();
        // Country is the currency code minus its last letter, only for three-letter codes: "USD"
        // gives "US". Null or any other length gives "".
        if (this.Currency != null && this.Currency.length() == 3)
            this.Country = this.Currency.substring(0, this.Currency.length()-1);
        else 
            this.Country = "";
        this.Price = details.getPrice();
        this.PriceValue = details.getPriceValue();
        this.PriceDouble = details.getPriceDouble();
        this.ProductId = details.getProductId();
        this.Type = details.getProductType();
        this.UserId = details.getUserId();
        this.details = details;
    }

    public StorekitProduct (IProductDetails details, StorekitReceipt receipt)
    {
        // The copy from details runs first; IsFreeTrial comes from the receipt alone.
        this(details);
        this.Receipt = receipt;
        this.IsFreeTrial = this.isFreeTrialActive();
    }

    public StorekitProduct (String productId)
    {
        // The details field stays null here, so getSkuDetails returns null for products built this
        // way.
        this.ProductId = productId;
    }

    private boolean isFreeTrialActive ()
    {
        // A null receipt always gives false. Otherwise the result compares the current time
        // against the receipt data's subscriptionFreeTrialExpirationDate.
        return Receipt != null && new DateTime().getMillis() < Receipt.getReceiptData().subscriptionFreeTrialExpirationDate;
    }

    /**
     * Whether a receipt is attached whose purchase is in the purchased state.
     */
    public boolean hasValidReceipt()
    {
        return Receipt != null && Receipt.getReceiptData() != null
                && Receipt.getReceiptData().purchaseState == PurchaseState.PURCHASED.getValue();
    }
}
