/*
 * Shows a notification for an incoming push message. If the game handles the notification itself,
 * the push is only tracked. Otherwise an empty body is dropped, and an open intent is built and
 * filled with extras. Without a link it is the app's launch intent; with one it targets
 * OpenPushActivity with the link as "url". It is then wrapped in a PendingIntent, and tracking is
 * sent before posting. notification.userInfo must be non-null, because its hashCode serves as both
 * the PendingIntent request code and the notification id.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.belbeza.gs.plugin.core.logger.Logger;
import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.utils.ContextUtils;

public class PushMessagesHandler 
{
	public static void processMessage(Context context, NotificationModel notification, String pushId) 
	{
		// if game will process the notification, only track it and return
		if (NotificationService.gameWillProcessNotification(notification))
		{
			ServerNotification.get().sendPushTracking(context, pushId, ServerNotification.TRACK_EVENT_CD_SEND);
			return;
		}

		ContextUtils deviceInfo = ContextUtils.get(context);
		String message = notification.alertBody;
		String title = (notification.alertTitle == null) ? deviceInfo.getAppName() : notification.alertTitle;
		NotificationCompat.Builder builder = null;
		String link = notification.bundle;

		// Empty bodies are dropped without tracking. This runs after the game check, so the game
		// still gets pushes whose body is empty.
		if (message == null || message.length() == 0){
			Logger.warn("Ignoring empty notification");
			return;
		}

		Intent openIntent;
		if (link == null) {
			openIntent = deviceInfo.getLaunchIntent();
		} else {
			openIntent = new Intent(context, OpenPushActivity.class);
			openIntent.putExtra("url", link);
		}

		openIntent.putExtra("pushid", pushId);
		openIntent.putExtra("title", title);
		openIntent.putExtra("text", message);
		openIntent.putExtra("notification", true);
		openIntent.putExtra("userInfo", notification.userInfo);

		
        notification.populateWithCustomizationParams(openIntent);

		// Set last, after the game check, marking that the app should open when the notification
		// is tapped.
		openIntent.putExtra("openApp", true);

		// FLAG_CANCEL_CURRENT cancels any existing pending intent with the same userInfo hash
		// before creating this one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notification.userInfo.hashCode(), openIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder = Notifier.createNotificationBuilder(context, contentIntent, notification);

		// A null builder skips both tracking and posting.
		if (builder != null)
		{
			builder.setWhen(System.currentTimeMillis());
			Notification msg = builder.build();
			ServerNotification.get().sendPushTracking(context, pushId, ServerNotification.TRACK_EVENT_CD_SEND);
			Notifier.setNotificationMessage(context, msg, notification.userInfo.hashCode(), notification.badgeCount);
		}

	}
}
