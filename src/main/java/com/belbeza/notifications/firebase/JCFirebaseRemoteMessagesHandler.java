/*
 * Contract for a handler that takes an app Context and a b_2 message and returns a boolean from
 * processRemoteMessage.
 */
package com.belbeza.notifications.firebase;

import android.content.Context;

import com.google.firebase.messaging.b_2;

public interface JCFirebaseRemoteMessagesHandler {

    /**
     * Process remote message
     *
     * @param context - App context
     * @param message - remote message received
     */
    boolean processRemoteMessage(Context context, b_2 message);
}
