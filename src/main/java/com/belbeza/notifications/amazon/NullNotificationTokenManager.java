package com.belbeza.notifications.amazon;

import com.belbeza.notifications.INotificationTokenManager;

/**
 * Amazon builds without Firebase have no remote notifications: registering does nothing.
 */
public class NullNotificationTokenManager implements INotificationTokenManager {

    @Override
    public void register(IRegisteredCallback callback) {
    }

    @Override
    public void unregister() {
    }

    @Override
    public String getDeviceToken() {
        return null;
    }
}
