package com.belbeza.gs.plugin.storekit.billing;

/**
 * A purchase's state, with the values of Google's Purchase.PurchaseState.
 */
public enum PurchaseState {
    UNSPECIFIED_STATE(0),
    PURCHASED(1),
    PENDING(2);

    private final int value;

    PurchaseState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
