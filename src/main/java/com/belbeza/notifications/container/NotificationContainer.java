package com.belbeza.notifications.container;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

/**
 * A notification as the game receives it: its user info, and whether it came as a push.
 */
public class NotificationContainer extends JSONSerializable {
    public String userInfo;
    public boolean push;
}
