/*
 * Failure codes as an enum, where each constant carries an annotation holding its number as a
 * string and the same number as an int that getValue returns.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.a.c_2;

public enum StorekitFailure
{
    @c_2("0")
    Unknown(0),
    @c_2("1")
    PurchasingUnavailable(1),
    @c_2("2")
    ExistingPurchasePending(2),
    @c_2("3")
    ProductUnavailable(3),
    @c_2("4")
    SignatureInvalid(4),
    @c_2("5")
    UserCancelled(5),
    @c_2("6")
    PaymentDeclined(6),
    @c_2("7")
    NetworkError(7),
    @c_2("8")
    LoginError(8);

    private final int value;

    StorekitFailure(int value) {this.value = value;}

    public int getValue() {return value;}
};
