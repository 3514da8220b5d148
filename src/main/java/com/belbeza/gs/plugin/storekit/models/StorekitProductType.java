package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.annotations.SerializedName;

/**
 * A product's type; the order follows Amazon's ProductType (CONSUMABLE, ENTITLED, SUBSCRIPTION).
 */
public enum StorekitProductType {
    @SerializedName("0")
    CONSUMABLE(0),
    @SerializedName("1")
    NON_CONSUMABLE(1),
    @SerializedName("2")
    SUBSCRIPTION(2);

    private final int value;

    StorekitProductType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static StorekitProductType valueOf(int value) {
        for (StorekitProductType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown product type: " + value);
    }

    /**
     * The type words the game gives to initialize: "consumable", "nonconsumable" (or
     * "non_consumable") and "subscription", in any case.
     */
    public static StorekitProductType fromValue(String word) {
        for (StorekitProductType type : values()) {
            if (type.name().replace("_", "").equalsIgnoreCase(word.trim().replace("_", ""))) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown product type: " + word);
    }
}
