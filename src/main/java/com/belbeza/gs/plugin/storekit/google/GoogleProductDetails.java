/*
 * Wraps a Google ProductDetails as the plugin's IProductDetails, copying the id, title,
 * description and the one-time offer's currency and prices at construction. The constructor throws
 * IllegalArgumentException for products without a one-time purchase offer, so every instance has
 * price data.
 */
package com.belbeza.gs.plugin.storekit.google;

import com.android.billingclient.api.ProductDetails;
import com.belbeza.gs.plugin.storekit.billing.IProductDetails;
import com.belbeza.gs.plugin.storekit.billing.Price;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

public class GoogleProductDetails implements IProductDetails
{
    private final ProductDetails googleProductDetails;
    private final String productId;
    private final String title;
    private final String description;
    private final StorekitProductType type;
    private final String currency;
    /**
     * getCurrencySymbol, getPrice and getPriceValue all read from this object, which is built from
     * the store's formatted price string.
     */
    private final Price price;
    /**
     * The store amount in micros divided by one million; for example, 1990000 micros gives 1.99.
     */
    private final Double priceValue;

    public GoogleProductDetails(ProductDetails googleProductDetails, StorekitProductType type)
    {
        this.googleProductDetails = googleProductDetails;
        this.productId = googleProductDetails.getProductId();
        this.title = googleProductDetails.getTitle();
        this.description = googleProductDetails.getDescription();
        // Comes from the caller's configuration rather than from Google, and may be null.
        this.type = type;

        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseDetails = googleProductDetails.getOneTimePurchaseOfferDetails();

        if (oneTimePurchaseDetails != null)
        {
            this.currency = oneTimePurchaseDetails.getPriceCurrencyCode();
            this.price = new Price(oneTimePurchaseDetails.getFormattedPrice());
            this.priceValue = oneTimePurchaseDetails.getPriceAmountMicros() / 1e6;
        }
        else
        {
            throw new IllegalArgumentException("ProductDetails does not contain OneTimePurchaseOfferDetails");
        }
    }

    public ProductDetails getGoogleProductDetails()
    {
        return googleProductDetails;
    }

    @Override
    public String getProductId()
    {
        return productId;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getCurrency()
    {
        return currency;
    }

    @Override
    public String getCurrencySymbol()
    {
        return price.getSymbol();
    }

    @Override
    public String getPrice()
    {
        return price.toString();
    }

    @Override
    public String getPriceValue()
    {
        return price.getValue();
    }

    @Override
    public double getPriceDouble()
    {
        return priceValue;
    }

    @Override
    public StorekitProductType getProductType()
    {
        return type;
    }

    @Override
    public String getUserId()
    {
        // Always returns null for Google products.
        return null;
    }
}
