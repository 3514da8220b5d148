package com.belbeza.notifications;

import com.belbeza.notifications.container.NotificationContainer;
import com.belbeza.notifications.container.NotificationsPermissionResult;

/**
 * The game's side of the notifications, as NotificationService reaches it.
 */
public interface INotificationCompatibility {
    /**
     * Returns true when the game takes the notification itself, so it is not shown.
     */
    boolean gameWillProcessNotification(NotificationContainer container);

    void onNotificationsPermissionResolved(NotificationsPermissionResult result);
}
