/*
 * Builds one NotificationModel from any of four sources: an attribute map, a JSON string, explicit
 * arguments or an Intent. It then writes that model back out as a map, JSON text or a Bundle. Each
 * constructor creates its own Gson with the CustomizationParams type handler, so customization
 * JSON goes through that handler both ways. Title and body keys depend on a version marker.
 * Version 1 uses "title" and "subtitle", while older data uses "alertTitle" and "alertBody". Every
 * writer stamps version 1, so its output is read back with the newer keys.
 */
package com.belbeza.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeza.gs.plugin.core.logger.Logger;
import com.belbeza.notifications.container.ExtraParams;
import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.notifications.customization.CustomizationParams;
import com.belbeza.notifications.customization.CustomizationParamsGsonTypeHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class acts as a wrapper around the shared Notification container.
 * We can instantiate this with containers that have different types of extra parameters.
 */
public class NotificationWrapper
{
    /**
     * Null when the JSON-string constructor fails to parse; callers such as AlarmReceiver check
     * for that.
     */
    public final NotificationModel container;
    private final Gson gson;

    public static final String CHANNEL_ID = "channel";

    /**
     * Readers use the versioned keys only when the stored version equals this value; output always
     * carries it.
     */
    private static final int CONTAINER_VERSION = 1;
    private static final String VERSION = "version";
    private static final String BUNDLE = "bundle";
    private static final String USER_INFO = "userInfo";
    private static final String FIRE_DATE = "fireDate";
    private static final String ALERT_TITLE = "title";
    private static final String ALERT_BODY = "subtitle";
    private static final String ALERT_ACTION = "alertAction";
    private static final String BADGE_COUNT = "badgeCount";
    private static final String COLOR = "color";
    private static final String IMAGE = "imgurl";
    private static final String LARGE_ICON_IMAGE = "largeIconUrl";
    private static final String NOTIFICATION = "notification";
    private static final String ID = "id";

    /**
     * Only the boolean "notification" extra is checked. toBundle always sets it to true.
     */
    public static boolean canBuildFromIntent(Intent intent) {
        return intent.getBooleanExtra(NOTIFICATION, false);
    }

    /**
     * A null fire date means "now", in epoch milliseconds.
     */
    private long getTime(Date fireDate) {
        long fireTime;
        if (fireDate == null) {
            fireTime = new Date().getTime();
        } else {
            fireTime = fireDate.getTime();
        }
        return fireTime;
    }

    /**
     * A String passes through unchanged; anything else is serialized to JSON with this wrapper's
     * Gson.
     */
    private String parseUserInfo(Object userInfo) {
        String parsedUserInfo;
        if (userInfo instanceof String) {
            parsedUserInfo = (String) userInfo;
        } else {
            parsedUserInfo = gson.toJson(userInfo);
        }
        return parsedUserInfo;
    }

    public NotificationWrapper(Map<String, Object> attributes, boolean isLocalNotification) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CustomizationParams.class, new CustomizationParamsGsonTypeHandler());
        gson = gsonBuilder.create();

        // Local notifications always use the versioned keys. Otherwise the "version" attribute
        // must be present and equal 1. For example, a map without "version" is read through
        // "alertTitle" and "alertBody".
        boolean useVersionedKeys = isLocalNotification || (attributes.get(VERSION) != null && (int) attributes.get(VERSION) == CONTAINER_VERSION);


        final ExtraParams extraParams = new ExtraParams();
        extraParams.alertAction = (String) attributes.get(ALERT_ACTION);
        // badgeCount and color are assigned only when their keys exist, so otherwise ExtraParams
        // keeps its own defaults.
        if (attributes.containsKey(BADGE_COUNT))
            extraParams.badgeCount = (String) attributes.get(BADGE_COUNT);
        if (attributes.containsKey(COLOR))
            extraParams.color = (String) attributes.get(COLOR);
        extraParams.largeIcon = (String) attributes.get(LARGE_ICON_IMAGE);
        extraParams.largeImage = (String) attributes.get(IMAGE);

        // The customization attribute is expected to be a JSON string and is parsed through the
        // registered type handler.
        CustomizationParams customizationParams = gson.fromJson((String) attributes.get(CustomizationParams.CUSTOMIZATION_PARAMS_VALUES), CustomizationParams.class);

        container = new NotificationModel(
                parseUserInfo(attributes.get(USER_INFO)),
                isLocalNotification,
                (String) attributes.get(CHANNEL_ID),
                (String) attributes.get(useVersionedKeys ? ALERT_TITLE : "alertTitle"),
                (String) attributes.get(useVersionedKeys ? ALERT_BODY : "alertBody"),
                getTime((Date)attributes.get(FIRE_DATE)),
                (String) attributes.get(BUNDLE),
                extraParams,
                customizationParams);
    }

    /**
     * Needs no version handling, because Gson maps the JSON straight onto NotificationModel
     * fields.
     */
    public NotificationWrapper(String notificationString) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CustomizationParams.class, new CustomizationParamsGsonTypeHandler());
        gson = gsonBuilder.create();

        container = gson.fromJson(notificationString, NotificationModel.class);
        if (container == null)
            Logger.error("Parsing %s gave a null result!", notificationString);
    }

    public NotificationWrapper(String alertTitle, String alertBody, String channelId, long fireTime, String userInfo, String bundle, ExtraParams extraParams, CustomizationParams customizationParams) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CustomizationParams.class, new CustomizationParamsGsonTypeHandler());
        gson = gsonBuilder.create();

        // Always creates a non-local model.
        container = new NotificationModel(userInfo, false, channelId, alertTitle, alertBody, fireTime, bundle, extraParams, customizationParams);
    }

    public NotificationWrapper(Intent notificationIntent) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CustomizationParams.class, new CustomizationParamsGsonTypeHandler());
        gson = gsonBuilder.create();

        // An intent without a "version" extra reads as 0 and so uses the older "alertTitle" and
        // "alertBody" keys.
        boolean useVersionedKeys = notificationIntent.getIntExtra(VERSION, 0) == CONTAINER_VERSION;

        final ExtraParams extraParams = new ExtraParams();
        extraParams.alertAction = notificationIntent.getStringExtra(ALERT_ACTION);

        if (notificationIntent.hasExtra(BADGE_COUNT))
            extraParams.badgeCount = notificationIntent.getStringExtra(BADGE_COUNT);
        if (notificationIntent.hasExtra(COLOR))
            extraParams.color = notificationIntent.getStringExtra(COLOR);

        // Empty image URLs are ignored, so those fields keep their ExtraParams defaults.
        String imgurl = notificationIntent.getStringExtra(IMAGE);
        if (imgurl != null && imgurl.length() > 0)
            extraParams.largeImage = imgurl;

        String largeIconUrl = notificationIntent.getStringExtra(LARGE_ICON_IMAGE);
        if (largeIconUrl != null && largeIconUrl.length() > 0)
            extraParams.largeIcon = largeIconUrl;

        CustomizationParams customizationParams = gson.fromJson(notificationIntent.getStringExtra(CustomizationParams.CUSTOMIZATION_PARAMS_VALUES), CustomizationParams.class);

        container = new NotificationModel(
                notificationIntent.getStringExtra(USER_INFO),
                false,
                notificationIntent.getStringExtra(CHANNEL_ID),
                notificationIntent.getStringExtra(useVersionedKeys ? ALERT_TITLE : "alertTitle"),
                notificationIntent.getStringExtra(useVersionedKeys ? ALERT_BODY : "alertBody"),
                notificationIntent.getLongExtra(FIRE_DATE, new Date().getTime()),
                notificationIntent.getStringExtra(BUNDLE),
                extraParams,
                customizationParams);

        // Only the presence of the extra counts; its value is never read.
        container.openApp = notificationIntent.hasExtra("openApp");
    }

    /**
     * fireDate, version and badgeCount are always written. The text fields go in only when
     * non-null, and the id only when non-zero. Channel, bundle and image fields are not written to
     * the map.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();

        map.put(FIRE_DATE, container.fireDate);
        map.put(VERSION, CONTAINER_VERSION);
        map.put(BADGE_COUNT, container.badgeCount);
        if (container.userInfo != null)
            map.put(USER_INFO, container.userInfo);
        if (container.alertBody != null)
            map.put(ALERT_BODY, container.alertBody);
        if (container.alertAction != null)
            map.put(ALERT_ACTION, container.alertAction);
        if (container.alertTitle != null)
            map.put(ALERT_TITLE, container.alertTitle);
        if (container.getId() != 0)
            map.put(ID, container.getId());

        container.populateWithCustomizationParams(map);

        return map;
    }

    public String stringify() {
        // Serializes the map from getMap rather than the container itself, so the JSON uses the
        // map's keys.
        return gson.toJson(getMap());
    }

    /**
     * Writes the keys the Intent constructor reads, plus notification=true, so canBuildFromIntent
     * accepts an intent carrying this bundle. The badge count is written as a string to match
     * getStringExtra on the reading side.
     */
    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putString(ALERT_TITLE, container.alertTitle);
        b.putString(ALERT_BODY, container.alertBody);
        b.putString(USER_INFO, container.userInfo);
        b.putString(CHANNEL_ID, container.channelId);
        b.putInt(ID, container.getId());
        b.putString(BUNDLE, container.bundle);
        b.putBoolean(NOTIFICATION, true);
        b.putLong(FIRE_DATE, container.fireDate);
        b.putInt(VERSION, CONTAINER_VERSION);
        b.putString(BADGE_COUNT, String.valueOf(container.badgeCount));
        if (container.largeImage != null && container.largeImage.length() > 0)
            b.putString(IMAGE, container.largeImage);
        if (container.largeIcon != null && container.largeIcon.length() > 0)
            b.putString(LARGE_ICON_IMAGE, container.largeIcon);
        // Color is written only when positive, so 0 or a negative value leaves the key absent.
        if (container.color > 0)
            b.putString(COLOR, String.valueOf(container.color));

        container.populateWithCustomizationParams(b);

        return b;
    }
}
