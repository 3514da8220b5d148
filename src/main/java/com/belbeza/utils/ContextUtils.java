package com.belbeza.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The app's facts for the notifications: its properties, which are the manifest's meta-data, its
 * name, its launch intent, its resources by name and its ids.
 */
public class ContextUtils {

    private final Context context;
    private final Bundle properties;

    private ContextUtils(Context context) {
        this.context = context;
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            LoggingUtils.error("Can't read the app's meta-data: %s", e.getMessage());
        }
        properties = metaData != null ? metaData : new Bundle();
    }

    public static ContextUtils get(Context context) {
        return new ContextUtils(context);
    }

    public boolean getBooleanProperty(String name) {
        return properties.getBoolean(name, false);
    }

    /**
     * Throws when the manifest does not declare the property.
     */
    public String getRequiredProperty(String name) {
        Object value = properties.get(name);
        if (value == null) {
            throw new IllegalStateException(String.format("Meta-data %s is missing from the manifest", name));
        }
        return value.toString();
    }

    /**
     * The id of the drawable that the property names, else of the one named defaultName; 0 when
     * neither exists.
     */
    public int getDrawable(String property, String defaultName) {
        String name = properties.getString(property, defaultName);
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public String getAppName() {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * The game's launch intent, or null when the app declares none.
     */
    public Intent getLaunchIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public String getAppID() {
        return properties.getString("AppID", context.getPackageName());
    }

    public String getLegacyDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * No advertising-id service is part of this library, so there is none to give.
     */
    public String getAdvertisingId() {
        return null;
    }
}
