/*
 * Fixed product data built from one Flexion catalogue entry. Price parses the formatted price
 * string into its symbol and amount text, while the numeric price comes from micros.
 */
package com.belbeza.gs.plugin.storekit.flexion;

import com.belbeza.gs.plugin.storekit.billing.IProductDetails;
import com.belbeza.gs.plugin.storekit.billing.Price;
import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

public class FlexionProductDetails implements IProductDetails {

    private final String productId;
    private final String title;
    private final String description;
    private final String currency;
    private final Price price;
    private final double priceValue;
    /**
     * Null when the product's id is not among the game's products.
     */
    private final StorekitProductType type;

    public FlexionProductDetails(String productId, String title, String description, String currency, String price,
                                 long priceMicros, StorekitProductType type) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.currency = currency;
        this.price = new Price(price);
        // Micros divided by one million, so 1990000 gives 1.99. getPriceDouble uses this figure
        // and not the parsed text, so the two differ if the store's price string and its micros
        // disagree.
        this.priceValue = priceMicros / 1e6;
        this.type = type;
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
        // The symbol is whatever surrounds the digits in the store's string, trimmed; "$1.99"
        // gives "$".
        return price.getSymbol();
    }

    @Override
    public String getPrice() {
        return price.toString();
    }

    @Override
    public String getPriceValue() {
        // The parsed amount text, such as "1234.50" for "1.234,50 €", or "" when the string has no
        // digits.
        return price.getValue();
    }

    @Override
    public double getPriceDouble() {
        return priceValue;
    }

    @Override
    public StorekitProductType getProductType() {
        return type;
    }

    @Override
    public String getUserId() {
        // Flexion details carry no user id, so this returns null.
        return null;
    }
}
