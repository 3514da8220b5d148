/*
 * Contract for a handler that takes an app Context and a RemoteMessage and returns a boolean from
 * processRemoteMessage.
 */
package com.belbeza.notifications.firebase;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public interface JCFirebaseRemoteMessagesHandler {

    /**
     * Process remote message
     *
     * @param context - App context
     * @param message - remote message received
     */
    boolean processRemoteMessage(Context context, RemoteMessage message);
}
