/*
 * Builds and posts system notifications from a NotificationModel and manages the launcher badge
 * through ShortcutBadger. createNotificationBuilder sets icon, text, defaults, sound and lights,
 * then applies the model's own customization or falls back to a simple layout, using a picture
 * downloaded from the model's image URL or else big text. setNotificationMessage then applies the
 * badge count and posts the notification under the given id. Image downloads run on the calling
 * thread.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.utils.ContextUtils;
import com.belbeza.utils.LoggingUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Notifier {
    public static final String SMALL_ICON = "ic_gcm_notification";

    /**
     * No code here changes either flag, so every notification gets the default sound and green
     * lights.
     */
    private static boolean light = true;
    private static boolean sound = true;

    public static void setNotificationMessage(Context context, Notification notification, int notificationId, int badgeCount) {
        // LED blinks 200 ms on and 200 ms off.
        notification.ledOnMS = 200;
        notification.ledOffMS = 200;

        // A negative badge count leaves the badge alone; on the manufacturer matched below the
        // count is attached to the notification instead of being set on its own.
        if (badgeCount > -1) {
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                ShortcutBadger.applyNotification(context, notification, badgeCount);
            } else {
                ShortcutBadger.applyCount(context, badgeCount);
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting with an id already showing replaces that notification.
            notificationManager.notify(notificationId, notification);
        } else {
            LoggingUtils.error("setNotificationMessage: NotificationManager is null!");
        }
    }

    /**
     * Returns null when customization fails or is absent and the model defines no simple layout,
     * so callers must check before building.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, PendingIntent intent, NotificationModel container) {

        NotificationCompat.Builder builder;

        // Notification defaults (sound, vibration, lights)
        int defaults = Notification.DEFAULT_ALL;
        // Without the VIBRATE permission only the vibrate bit is cleared, keeping default sound
        // and lights.
        if (PackageManager.PERMISSION_GRANTED != context.getPackageManager().checkPermission("android.permission.VIBRATE", context.getPackageName())) {
            // Disabling vibration due to lack of permissions
            defaults = defaults & ~Notification.DEFAULT_VIBRATE;
        }

        int iconResource = ContextUtils.get(context).getDrawable("GCMNotificationIcon", SMALL_ICON);
        // Zero means no drawable was found, so the app's own icon is used.
        if (iconResource == 0) {
            iconResource = appIcon(context);
        }

        // A negative badge count shows the number 1.
        builder = new NotificationCompat.Builder(context, container.channelId)
                .setSmallIcon(iconResource)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentTitle(container.alertTitle)
                .setContentText(container.alertBody)
                .setTicker(container.alertBody)
                .setNumber(container.badgeCount > -1 ? container.badgeCount : 1);
        builder.setChannelId(container.channelId);
        if (container.color != 0) {
            builder.setColor(NotificationModel.opaque(container.color));
        }

        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (light) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        // Falls back to the simple layout when there is no customization or it failed
        boolean useSimpleLayout = true;
        if (container.isCustomized()) {
            // customize reports success; false switches to the simple layout.
            useSimpleLayout = !container.customize(context, builder);
        }
        if (useSimpleLayout) {
            if (!container.definesSimpleCustomization()) {
                Log.w(NotificationService.TAG, "The notification cannot fallback to a simple one!");
                return null;
            }


            // Big image flag
            boolean bigImage = false;

            // The bundle contains a big pictures?
            if (container.largeImage != null && !container.largeImage.isEmpty()) {
                // Blocks the calling thread for the download, with a 5 second connect timeout; a
                // null result falls through to big text.
                Bitmap image = Notifier.getBitmapFromURL(container.largeImage);
                if (image != null) {
                    bigImage = true;
                    Bitmap icon = image;

                    // A separate icon is downloaded only when its URL differs from the picture's;
                    // if that download fails the picture doubles as the icon.
                    if (!container.largeImage.equals(container.largeIcon) && container.largeIcon != null && !container.largeIcon.isEmpty()) {
                        icon = getBitmapFromURL(container.largeIcon);
                        if (icon == null) {
                            icon = image;
                        }
                    }

                    builder.setLargeIcon(icon);
                    // bigLargeIcon(null) hides the large icon in the expanded view so the picture
                    // is not shown twice.
                    builder.setStyle(
                            new NotificationCompat.BigPictureStyle()
                                    .bigPicture(image)
                                    .setSummaryText(container.alertBody)
                                    .bigLargeIcon(null)
                    );
                }
            }

            LoggingUtils.debug("Uses big image: " + bigImage);

            if (!bigImage) {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(container.alertBody));
            }
        }

        // The tap action is set on every returned builder, customized or simple.
        builder.setContentIntent(intent);

        return builder;
    }

    public static void clearBadgeCount(Context context) {
        ShortcutBadger.removeCount(context);
    }


    private static int appIcon(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        try {
            ApplicationInfo inf = context.getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
            // Zero when the app has no icon, and also returned after a lookup failure.
            return inf.icon;
        } catch (PackageManager.NameNotFoundException e) {
            LoggingUtils.debug(e.toString(), e.fillInStackTrace());
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Any error, including a malformed URL or an HTTP error status raised by getInputStream, is
     * logged and gives null; decodeStream also gives null when the data is not an image.
     */
    public static Bitmap getBitmapFromURL(String urlString) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (Throwable e) {
            LoggingUtils.error(e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }
}
