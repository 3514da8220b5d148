/*
 * Wraps an ISkuDetails in a JSON-serializable product record by copying its fields into public
 * ones when the object is built, and keeps the source object for getSkuDetails. A receipt can be
 * attached through the two-argument constructor or through setReceipt. Either way, IsFreeTrial is
 * then recomputed from the receipt's free-trial expiration, replacing the flag copied from the
 * details. The String-only constructor sets just ProductId and leaves every other field at its
 * default.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.a.c_2;
import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;

import org.joda.time.b_2;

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
    public StorekitProductType Type;
    public StorekitReceipt Receipt;
    public String UserId;
    public boolean IsFreeTrial;

    private ISkuDetails details;

    public enum StorekitProductType
    {
        @c_2("0")
        Consumable(0),
        @c_2("1")
        NonConsumable(1),
        @c_2("2")
        Subscription(2);

        private final int value;

        StorekitProductType(int value) {this.value = value;}

        public int getValue() {return value;}
    };

    public ISkuDetails getSkuDetails() {
        return details;
    }

    public void setReceipt(StorekitReceipt receipt)
    {
        this.Receipt = receipt;
        this.IsFreeTrial = this.isFreeTrialActive();
    }

    public StorekitProduct (ISkuDetails details)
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
        this.IntroductoryPrice = details.getIntroductoryPrice();
        this.IntroductoryPriceValue = details.getIntroductoryPriceValue();
        // When the details report no introductory period, IntroductoryPricePeriod stays 0.
        if (details.getIntroductoryPricePeriod() != null)
            this.IntroductoryPricePeriod = details.getIntroductoryPricePeriod().a(new b_2()).f();
        this.IntroductoryPriceCycles = details.getIntroductoryPriceCycles();
        this.ProductId = details.getProductId();
        this.Type = details.getProductType();
        this.UserId = details.getUserId();
        this.IsFreeTrial = details.isFreeTrial();
        this.details = details;
    }

    public StorekitProduct (ISkuDetails details, StorekitReceipt receipt)
    {
        // The copy from details runs first, so the receipt-based free-trial check below overrides
        // details.isFreeTrial().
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
        // A null receipt always gives false. Otherwise the result compares a value from a fresh
        // b_2 against the receipt data's subscriptionFreeTrialExpirationDate.
        return Receipt != null && new b_2().f() < Receipt.getReceiptData().subscriptionFreeTrialExpirationDate;
    }
}
