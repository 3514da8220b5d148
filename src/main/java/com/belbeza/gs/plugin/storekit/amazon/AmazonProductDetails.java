/*
 * Holds one Amazon product's store data in the plugin's IProductDetails shape. The constructor
 * converts the price string into a Price and a double and maps the product type. The getters only
 * return the stored values.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import android.text.TextUtils;

import com.amazon.device.iap.model.ProductType;
import com.belbeza.gs.plugin.storekit.billing.IProductDetails;
import com.belbeza.gs.plugin.storekit.billing.Price;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

public class AmazonProductDetails implements IProductDetails {

    private final String productId;
    private final String title;
    private final String description;
    private final String currency;
    private final Price price;
    private final Double priceDouble;
    private final StorekitProductType type;
    private final String userId;

    public AmazonProductDetails(String productId, String title, String description, String currency, String userId, String price, ProductType productType) {
        this.price = new Price(price);
        // An empty price value gives 0.0. A non-numeric value makes parseDouble throw, and
        // onProductDataResponse catches that per product.
        this.priceDouble = !TextUtils.isEmpty(this.price.getValue()) ? Double.parseDouble(this.price.getValue()) : 0.0d;
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.currency = currency;
        this.userId = userId;
        // The type is converted through the ordinal of Amazon's ProductType, so the mapping
        // depends on the declaration order of that enum.
        this.type = StorekitProductType.valueOf(productType.ordinal());
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getCurrencySymbol() {
        return this.price.getSymbol();
    }

    @Override
    public String getPrice() {
        return this.price.toString();
    }

    @Override
    public String getPriceValue() {
        return this.price.getValue();
    }

    @Override
    public double getPriceDouble() {
        return priceDouble;
    }

    @Override
    public StorekitProductType getProductType() {
        return type;
    }

    @Override
    public String getUserId() {
        return userId;
    }
}
