/*
 * getPrice gives the store's formatted text, getPriceValue just its amount as text, and
 * getPriceDouble a number; in the Flexion implementation, getUserId returns null.
 */
package com.belbeza.gs.plugin.storekit.billing;

import com.belbeza.gs.plugin.storekit.models.StorekitProductType;

/**
 * A product as one store describes it.
 */
public interface IProductDetails {
    String getProductId();

    String getTitle();

    String getDescription();

    String getCurrency();

    String getCurrencySymbol();

    String getPrice();

    String getPriceValue();

    double getPriceDouble();

    StorekitProductType getProductType();

    String getUserId();
}
