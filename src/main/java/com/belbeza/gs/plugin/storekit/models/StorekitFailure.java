/*
 * Failure codes as an enum, where each constant carries an annotation holding its number as a
 * string and the same number as an int that getValue returns.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.annotations.SerializedName;

public enum StorekitFailure
{
    @SerializedName("0")
    Unknown(0),
    @SerializedName("1")
    PurchasingUnavailable(1),
    @SerializedName("2")
    ExistingPurchasePending(2),
    @SerializedName("3")
    ProductUnavailable(3),
    @SerializedName("4")
    SignatureInvalid(4),
    @SerializedName("5")
    UserCancelled(5),
    @SerializedName("6")
    PaymentDeclined(6),
    @SerializedName("7")
    NetworkError(7),
    @SerializedName("8")
    LoginError(8);

    private final int value;

    StorekitFailure(int value) {this.value = value;}

    public int getValue() {return value;}
};
