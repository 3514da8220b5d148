/*
 * Replaces both AlarmReceiver hooks. It builds the notification itself from the container's
 * channel, title and body, with the icon that the GCMNotificationIcon property names. It then posts it straight
 * through NotificationManager with default sound and 200 ms LED timing, instead of going through
 * Notifier. The badge count is passed in but never used here.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.belbeza.gs.plugin.core.logger.Logger;
import com.belbeza.utils.ContextUtils;

public class AmazonAlarmReceiver extends AlarmReceiver
{
    @Override
    protected NotificationCompat.Builder createNotificationBuilder(Context context, NotificationWrapper notification, PendingIntent resultPendingIntent) {
        // The drawable that the GCMNotificationIcon property names, else ic_gcm_notification, is
        // the small icon.
        int drawableId = ContextUtils.get(context).getDrawable("GCMNotificationIcon", Notifier.SMALL_ICON);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notification.container.channelId);
        notificationBuilder.setSmallIcon(drawableId);
        notificationBuilder.setContentTitle(notification.container.alertTitle);
        notificationBuilder.setContentText(notification.container.alertBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(resultPendingIntent);

        return notificationBuilder;
    }

    @Override
    protected void setNotificationMessage(Context context, Notification notification, int id, int badgeCount) {
        // OR-ing in DEFAULT_SOUND keeps any defaults the builder already set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.ledOnMS = 200;
        notification.ledOffMS = 200;

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When the system service is unavailable, the notification is dropped and an error is
        // logged.
        if (manager != null)
            manager.notify(id, notification);
        else
            Logger.error("setNotificationMessage: NotificationManager is null!");
    }
}
