package com.belbeza.gs.plugin.storekit.models;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

/**
 * The payload of Storekit's events: a product, the products, a failure, or a product with its
 * failure or its active flag.
 */
public class StorekitEvent extends JSONSerializable {
    public StorekitProduct Product;
    public StorekitProduct[] Products;
    public StorekitFailure Failure;
    public Boolean IsActive;

    public StorekitEvent(StorekitProduct product) {
        this.Product = product;
    }

    public StorekitEvent(StorekitProduct[] products) {
        this.Products = products;
    }

    public StorekitEvent(StorekitFailure failure) {
        this.Failure = failure;
    }

    public StorekitEvent(StorekitProduct product, StorekitFailure failure) {
        this.Product = product;
        this.Failure = failure;
    }

    public StorekitEvent(StorekitProduct product, boolean isActive) {
        this.Product = product;
        this.IsActive = isActive;
    }
}
