/*
 * Implements the token manager on Firebase Cloud Messaging. Each call first makes sure a default
 * FirebaseApp exists. It initializes that app lazily from the given options or, when they are
 * null, from the app's resources. register fetches the token asynchronously, caches it and then
 * calls back. unregister clears the cache and asks Firebase to delete the token, while
 * getDeviceToken only reads the cache.
 */
package com.belbeza.notifications.firebase;

import android.content.Context;

import com.belbeza.notifications.INotificationTokenManager;
import com.belbeza.notifications.container.NotificationsPermissionResult;
import com.belbeza.utils.LoggingUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Registers for pushes through Firebase Messaging, built from the options given, or from the
 * app's own resources when none are.
 */
public class FirebaseNotificationTokenManager implements INotificationTokenManager {

    private static final int AUTHORIZED = 2;

    private final Context context;
    private final FirebaseOptionsValues options;
    /**
     * Null until a token fetch succeeds, and null again after unregister.
     */
    private String token;

    public FirebaseNotificationTokenManager(Context context, FirebaseOptionsValues options) {
        this.context = context;
        this.options = options;
    }

    private FirebaseMessaging getMessaging() {
        // Initializes only when no app exists yet, because initializing the default FirebaseApp
        // twice throws.
        if (FirebaseApp.getApps(context).isEmpty()) {
            if (options != null) {
                FirebaseApp.initializeApp(context, options.toFirebaseOptions());
            } else {
                FirebaseApp.initializeApp(context);
            }
        }
        return FirebaseMessaging.getInstance();
    }

    @Override
    public void register(IRegisteredCallback callback) {
        getMessaging().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                token = task.getResult();
                LoggingUtils.debug("Registered for remote notifications. Token: %s", token);
            } else {
                LoggingUtils.error("Registering for remote notifications failed", task.getException());
            }
            // Reports authorized whether or not the fetch succeeded; a failure just leaves the
            // cached token as it was.
            callback.onPermissionsRequestFinalized(new NotificationsPermissionResult(AUTHORIZED));
        });
    }

    @Override
    public void unregister() {
        // Cleared at once, without waiting for the deleteToken task to finish.
        token = null;
        getMessaging().deleteToken();
    }

    @Override
    public String getDeviceToken() {
        return token;
    }
}
