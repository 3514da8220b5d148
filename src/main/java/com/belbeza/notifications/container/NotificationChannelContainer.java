/*
 * Carries channel and group settings between the game and Android. generateChannel builds the
 * channel with its description. generateGroup builds the group the channel belongs to, if it names
 * one.
 */
package com.belbeza.notifications.container;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;

import com.belbeza.gs.plugin.core.json.JSONSerializable;

/**
 * A notification channel and its optional group, as the game gives and reads them.
 */
public class NotificationChannelContainer extends JSONSerializable {
    public String channelId;
    public String name;
    public String description;
    public String groupId;
    public String groupName;

    public NotificationChannelContainer(String channelId, String name, String description, String groupId, String groupName) {
        this.channelId = channelId;
        this.name = name;
        this.description = description;
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public NotificationChannel generateChannel() {
        // Importance is fixed at default, because the container has no field to change it.
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        return channel;
    }

    /**
     * Null when the channel names no group.
     */
    public NotificationChannelGroup generateGroup() {
        // A group with no name is labelled by its id: groupId "events" with groupName null gives a
        // group named "events"; a groupName given without a groupId yields no group.
        return groupId != null ? new NotificationChannelGroup(groupId, groupName != null ? groupName : groupId) : null;
    }
}
