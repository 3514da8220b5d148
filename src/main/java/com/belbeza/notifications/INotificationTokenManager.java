package com.belbeza.notifications;

import com.belbeza.notifications.container.NotificationsPermissionResult;

/**
 * Registers the device for remote notifications and keeps its token.
 */
public interface INotificationTokenManager {

    interface IRegisteredCallback {
        /**
         * Told when a registration has ended.
         */
        void onPermissionsRequestFinalized(NotificationsPermissionResult result);
    }

    void register(IRegisteredCallback callback);

    void unregister();

    String getDeviceToken();
}
