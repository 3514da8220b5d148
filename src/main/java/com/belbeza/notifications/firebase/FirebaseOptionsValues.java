/*
 * Holds the Firebase project values the game supplies and turns them into FirebaseOptions for
 * initializing the app. The constructor also takes keyType and packageName but keeps neither of
 * them. Only the project id, sender id, app id and API key reach the options.
 */
package com.belbeza.notifications.firebase;

import com.google.firebase.FirebaseOptions;

/**
 * The Firebase project values the game gives instead of the app's own resources.
 */
public class FirebaseOptionsValues {
    private final String projectId;
    private final String messageSenderId;
    private final String appId;
    private final String apiKey;

    public FirebaseOptionsValues(String keyType, String projectId, String messageSenderId, String packageName, String appId, String apiKey) {
        this.projectId = projectId;
        this.messageSenderId = messageSenderId;
        this.appId = appId;
        this.apiKey = apiKey;
    }

    public FirebaseOptions toFirebaseOptions() {
        return new FirebaseOptions.Builder()
                .setProjectId(projectId)
                .setGcmSenderId(messageSenderId)
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .build();
    }
}
