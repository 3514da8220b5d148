/*
 * An unchecked exception whose message names the notification channel id that was not found.
 */
package com.belbeza.notifications.error;

public class InvalidNotificationChannelException extends RuntimeException {
    public InvalidNotificationChannelException(String channelId) {
        super(String.format("Notification channel %s does not exist", channelId));
    }
}
