/*
 * Bridges a game plugin host to NotificationService. String and JSON arguments from the game are
 * parsed with a Gson instance that has a special handler for CustomizationParams. They become
 * NotificationWrapper objects or channel configs and are handed to the service, and results come
 * back as ids, tokens or JSON strings. The class is also the service's INotificationCompatibility,
 * so the service calls back into gameWillProcessNotification and
 * onNotificationsPermissionResolved. Those forward notifications to the game through the plugin
 * context's callback or continue the permission flow. Each instance owns one service and reports
 * every event under the single callback id given at construction.
 */
package com.belbeza.notifications;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.notifications.container.ExtraParams;
import com.belbeza.notifications.container.NotificationChannelContainer;
import com.belbeza.notifications.container.NotificationContainer;
import com.belbeza.notifications.container.NotificationsPermissionResult;
import com.belbeza.notifications.customization.CustomizationParams;
import com.belbeza.notifications.customization.CustomizationParamsGsonTypeHandler;
import com.belbeza.notifications.firebase.FirebaseOptionsValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityNotificationManager implements INotificationCompatibility {
    private final NotificationService _notificationService;
    private final IPluginContext _context;
    /**
     * Callback id under which every NotificationContainer is sent back to the game through the
     * plugin context.
     */
    private final Long _callbackIdNotifContainer;

    /**
     * Shared parser; the registered handler routes CustomizationParams JSON through
     * CustomizationParamsGsonTypeHandler instead of Gson's default field mapping.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(CustomizationParams.class, new CustomizationParamsGsonTypeHandler())
            .create();

    public UnityNotificationManager(IPluginContext context, long callbackId) {
        _context = context;
        _callbackIdNotifContainer = callbackId;
        // Passing this makes the manager the service's compatibility callback target, so the
        // service can reach the game through it.
        _notificationService = new NotificationService(context, this);
    }

    public UnityNotificationManager(IPluginContext context, long callbackId, String keyType, String projectId,
                                    String messageSenderId, String packageName, String appId, String apiKey) {
        _context = context;
        _callbackIdNotifContainer = callbackId;

        // The six strings go in this order into FirebaseOptionsValues, and the service receives
        // them as explicit options; the other constructor builds the service without them.
        FirebaseOptionsValues options = new FirebaseOptionsValues(keyType, projectId, messageSenderId,
                                                                  packageName, appId, apiKey);
        _notificationService = new NotificationService(context, this, options);
    }

    public int setNotification(long timeFromNowMilliseconds, String title, String text, String jsonUserInfo,
                               String caseId, String actionId, String jsonFirebaseParams, String jsonCustomizationParams) {
        // Gson returns null for a null JSON string, so both params may be null when the game sends
        // none.
        ExtraParams extraParams = gson.fromJson(jsonFirebaseParams, ExtraParams.class);
        CustomizationParams customParams = gson.fromJson(jsonCustomizationParams, CustomizationParams.class);

        // The trigger time is absolute epoch milliseconds: a call at 1,000,000 ms with an offset
        // of 60,000 schedules the notification for 1,060,000.
        long creationTimestamp = System.currentTimeMillis();
        NotificationWrapper scheduledNotification = new NotificationWrapper(title, text, caseId,
                                                                            creationTimestamp + timeFromNowMilliseconds,
                                                                            //Android expects time in milliseconds
                                                                            jsonUserInfo, actionId, extraParams, customParams);
        _notificationService.setLocalNotification(scheduledNotification);
        // The returned id is the value cancelPendingNotification later accepts to cancel this
        // notification.
        return scheduledNotification.container.getId();
    }

    /**
     * Same parsing and first-fire computation as setNotification; the interval is passed unchanged
     * to the service in milliseconds.
     */
    public int setRepeatingNotification(long timeFromNowMilliseconds, String title, String text, String jsonUserInfo,
                                        long timeIntervalMilliseconds, String caseId, String actionId,
                                        String jsonFirebaseParams, String jsonCustomizationParams) {
        ExtraParams extraParams = gson.fromJson(jsonFirebaseParams, ExtraParams.class);
        CustomizationParams customParams = gson.fromJson(jsonCustomizationParams, CustomizationParams.class);

        long creationTimestamp = System.currentTimeMillis();
        NotificationWrapper scheduledNotification = new NotificationWrapper(title, text, caseId,
                                                                            creationTimestamp + timeFromNowMilliseconds,
                                                                            //Android expects time in milliseconds
                                                                            jsonUserInfo, actionId, extraParams, customParams);
        _notificationService.setRepeatingLocalNotification(scheduledNotification, timeIntervalMilliseconds);
        return scheduledNotification.container.getId();
    }

    public void cancelPendingNotification(int id) {
        _notificationService.cancelLocalNotification(id);
    }

    public void cancelAllNotifications() {
        _notificationService.cancelAllLocalNotifications();
    }

    public void clearShowingNotifications() {
        _notificationService.clearShowingNotifications();
    }

    public void registerForRemoteNotifications() {
        _notificationService.registerForRemoteNotifications();
    }

    public void requestNotificationsPermission() {
        _notificationService.requestNotificationsPermission();
    }

    public void unregisterForRemoteNotifications() {
        _notificationService.unregisterForRemoteNotifications();
    }

    public String getDeviceToken() {
        return _notificationService.getRegistrationToken();
    }

    /**
     * Returns the service's current notification serialized as JSON, or null when the service has
     * none.
     */
    public String getNotification() {
        NotificationWrapper notification = _notificationService.getNotification();
        return notification != null ? notification.container.toJson() : null;
    }

    public void setChannelGroup(String jsonNotificationChannel) {
        NotificationChannelContainer channelConfig = gson.fromJson(jsonNotificationChannel,
                NotificationChannelContainer.class);

        _notificationService.createNotificationChannel(channelConfig);
    }

    public void setDefaultChannelGroup(String jsonNotificationChannel) {
        NotificationChannelContainer channelConfig = gson.fromJson(jsonNotificationChannel,
                NotificationChannelContainer.class);

        // Whatever channelId the JSON held is overwritten, so every call targets the fixed
        // default-channel id.
        channelConfig.channelId = "default-channel";
        _notificationService.createNotificationChannel(channelConfig);
    }

    public void deleteChannelGroup(String channelId) {
        _notificationService.deleteChannel(channelId);
    }

    public String getNotificationChannels() {
        Map<String, Object> container = new HashMap<>();
        // Wrapping the list under a channels key yields a JSON object rather than a bare array.
        container.put("channels", _notificationService.getNotificationChannels());

        return gson.toJson(container);
    }

    public void sendEvent(NotificationContainer content) {
        _context.callback(new PluginCallback(_callbackIdNotifContainer, content, null));
    }

    public void clearBadgeCount() {
        _notificationService.clearBadgeCount();
    }

    public boolean notificationsAllowed() {
        return _notificationService.notificationsAllowed();
    }

    public boolean shouldShowRequestNotificationsPermissionRationale() {
        return _notificationService.shouldShowRequestPermissionRationale();
    }

    @Override
    public boolean gameWillProcessNotification(NotificationContainer container) {
        // Without a context, an activity to check foreground state, or user info, the notification
        // is declined with false and nothing reaches the game.
        if (_context == null || _context.getActivity() == null || container.userInfo == null) {
            return false;
        }

        // A remote push that arrives while the app is in the background is also declined; local
        // notifications and foreground pushes are forwarded to the game and accepted with true.
        if (container.push && isAppInBackground(_context.getActivity())) {
            return false;
        } else {
            sendEvent(container);
            return true;
        }
    }

    @Override
    public void onNotificationsPermissionResolved(NotificationsPermissionResult result) {
        // Status 2 means the permission was granted
        if (result.status == 2) {
            // Only a non-granted result reaches onPermissionsRequestFinalized; a granted one goes
            // straight to remote registration.
            registerForRemoteNotifications();
        } else {
            _notificationService.onPermissionsRequestFinalized(result);
        }
    }

    /**
     * Treats the app as foreground only when some running process has foreground importance and
     * lists this package. A missing ActivityManager, a null process list, or no match all count as
     * background.
     */
    private static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

            if (processInfos == null) {
                return true;
            }

            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                // pkgList can be null, so it is checked before iterating over it.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.pkgList != null) {
                    for (String activeProcess : info.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        } else if (am != null) {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            return !componentInfo.getPackageName().equals(context.getPackageName());
        }

        return true;
    }
}
