package com.belbeza.notifications.firebase;

import android.content.Context;

import com.belbeza.notifications.NotificationWrapper;
import com.belbeza.notifications.PushMessagesHandler;
import com.belbeza.notifications.container.NotificationModel;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the pushes: each message's data is read as a notification and shown through
 * PushMessagesHandler with its "pushid".
 */
public class PushMessagingService extends FirebaseMessagingService implements JCFirebaseRemoteMessagesHandler {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        processRemoteMessage(this, message);
    }

    @Override
    public boolean processRemoteMessage(Context context, RemoteMessage message) {
        Map<String, Object> attributes = new HashMap<>(message.getData());
        // Message data is text; NotificationWrapper reads the version as an int.
        Object version = attributes.get("version");
        if (version != null) {
            attributes.put("version", Integer.valueOf(version.toString()));
        }
        NotificationModel notification = new NotificationWrapper(attributes, false).container;
        notification.push = true;
        PushMessagesHandler.processMessage(context, notification, message.getData().get("pushid"));
        return true;
    }
}
