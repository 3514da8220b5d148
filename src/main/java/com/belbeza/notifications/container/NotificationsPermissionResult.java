package com.belbeza.notifications.container;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

/**
 * The answer to the notifications permission: 2 authorized, 1 denied.
 */
public class NotificationsPermissionResult extends JSONSerializable {
    public final int status;

    public NotificationsPermissionResult(int status) {
        this.status = status;
    }
}
