/*
 * Replaces both AlarmReceiver hooks. It builds the notification itself from the container's
 * channel, title and body, with an icon id looked up through b.e.a.a_2. It then posts it straight
 * through NotificationManager with default sound and 200 ms LED timing, instead of going through
 * Notifier. The badge count is passed in but never used here.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.i;

import com.belbeza.gs.plugin.core.logger.Logger;

public class AmazonAlarmReceiver extends AlarmReceiver
{
    @Override
    protected i.e createNotificationBuilder(Context context, NotificationWrapper notification, PendingIntent resultPendingIntent) {
        // The two strings are passed to the b.e.a.a_2 lookup as given; the returned int is used as
        // the small-icon id.
        int drawableId = b.e.a.a_2.a(context).a("GCMNotificationIcon", "ic_gcm_notification");

        i.e notificationBuilder = new i.e(context, notification.container.channelId);
        notificationBuilder.e(drawableId);
        notificationBuilder.c(notification.container.alertTitle);
        notificationBuilder.b(notification.container.alertBody);
        notificationBuilder.a(true);
        notificationBuilder.a(resultPendingIntent);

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
