package com.belbeza.notifications.container;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.belbeza.notifications.customization.CustomizationParams;
import com.belbeza.notifications.customization.CustomizationParamsGsonTypeHandler;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Objects;

/**
 * One notification. Its JSON names follow the keys of NotificationWrapper.getMap(), which Gson
 * reads back straight into this class. Its id comes from its content, so it stays the same
 * whichever form the notification is rebuilt from.
 */
public class NotificationModel extends NotificationContainer {
    public boolean local;
    public String channelId;
    @SerializedName("title")
    public String alertTitle;
    @SerializedName("subtitle")
    public String alertBody;
    public String alertAction;
    public long fireDate;
    public String bundle;
    public int badgeCount;
    public int color;
    public String largeImage;
    public String largeIcon;
    public boolean openApp;
    private int id;
    @SerializedName(value = CustomizationParams.CUSTOMIZATION_PARAMS_VALUES, alternate = {CustomizationParams.COLLAPSED_CUSTOMIZATION_PARAMS})
    @JsonAdapter(CustomizationParamsGsonTypeHandler.class)
    private CustomizationParams customizationParams;

    public NotificationModel(String userInfo, boolean isLocalNotification, String channelId, String alertTitle, String alertBody,
                             long fireDate, String bundle, ExtraParams extraParams, CustomizationParams customizationParams) {
        this.userInfo = userInfo;
        this.local = isLocalNotification;
        this.channelId = channelId;
        this.alertTitle = alertTitle;
        this.alertBody = alertBody;
        this.fireDate = fireDate;
        this.bundle = bundle;
        this.customizationParams = customizationParams;
        this.badgeCount = -1;
        if (extraParams != null) {
            this.alertAction = extraParams.alertAction;
            this.badgeCount = parseInt(extraParams.badgeCount, -1);
            this.color = parseColor(extraParams.color);
            this.largeImage = extraParams.largeImage;
            this.largeIcon = extraParams.largeIcon;
        }
        this.id = Objects.hash(userInfo, alertTitle, alertBody, fireDate);
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * "#RRGGBB" or "#AARRGGBB", or the int a Bundle carries as text; 0 when absent or unreadable.
     * NotificationWrapper.toBundle hands on only a positive colour, so an opaque colour is kept as
     * its RGB; Notifier shows it opaque again.
     */
    private static int parseColor(String value) {
        if (value != null && value.startsWith("#")) {
            try {
                int argb = Color.parseColor(value);
                return Color.alpha(argb) == 0xFF ? argb & 0xFFFFFF : argb;
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }
        return parseInt(value, 0);
    }

    /**
     * A positive colour is an opaque one kept as its RGB.
     */
    public static int opaque(int color) {
        return color > 0 ? color | 0xFF000000 : color;
    }

    public int getId() {
        return id;
    }

    public boolean isCustomized() {
        return customizationParams != null && customizationParams.getSize() > 0;
    }

    /**
     * A notification without customization is a simple one.
     */
    public boolean definesSimpleCustomization() {
        return customizationParams == null || customizationParams.definesSimpleCustomization();
    }

    public boolean customize(Context context, NotificationCompat.Builder builder) {
        return customizationParams.apply(context, builder, this);
    }

    public void populateWithCustomizationParams(Map<String, Object> map) {
        if (customizationParams != null) {
            customizationParams.populate(map);
        }
    }

    public void populateWithCustomizationParams(Bundle bundle) {
        if (customizationParams != null) {
            customizationParams.populate(bundle);
        }
    }

    public void populateWithCustomizationParams(Intent intent) {
        if (customizationParams != null) {
            customizationParams.populate(intent);
        }
    }
}
