/*
 * Posts a local notification when a broadcast arrives. onReceive saves the context and intent in
 * public fields and starts a background task. The task keeps the receiver and reads them back
 * and builds a NotificationWrapper, either from a JSON "extraData" extra or from the intent's own
 * extras. It then makes the launch intent and its extras. If the game takes the notification
 * itself, it stops there; otherwise it wraps the intent in a PendingIntent keyed by the
 * notification id. Building and posting go through two protected hooks that by default call
 * Notifier, so subclasses can replace either step.
 */
package com.belbeza.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import com.belbeza.gs.plugin.core.logger.Logger;
import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.utils.ContextUtils;

public class AlarmReceiver extends BroadcastReceiver
{
    public Context context;
    public Intent intent;

    private static class ReceiverTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * A strong reference, so the receiver outlives onReceive until the task has read it.
         */
        private final AlarmReceiver receiver;

        ReceiverTask(AlarmReceiver receiver)
        {
            this.receiver = receiver;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            showNotification(receiver);

            return null;
        }

        private void showNotification(AlarmReceiver receiver)
        {
            Context context = receiver.context;
            Intent intent = receiver.intent;

            String extraData = intent.getStringExtra("extraData");
            NotificationWrapper notification;
            // A non-empty extraData string takes priority. An empty string counts as absent and
            // falls through to the intent extras, which must carry the "notification" flag.
            if (extraData != null && !extraData.equals("")) {
                notification = new NotificationWrapper(extraData);
            } else if (NotificationWrapper.canBuildFromIntent(intent)) {
                notification = new NotificationWrapper(intent);
            } else {
                notification = null;
            }

            if (notification != null && notification.container != null)
            {
                NotificationModel container = notification.container;

                // A missing title falls back to the app's name.
                String title = (container.alertTitle == null) ? ContextUtils.get(context).getAppName() : container.alertTitle;

                Intent main = null;

                // launch the given package if one is set, otherwise the app's default launch intent
                if (container.bundle != null && !container.bundle.isEmpty())
                    main = context.getPackageManager().getLaunchIntentForPackage(container.bundle);
                // getLaunchIntentForPackage returns null when the package has no launch intent, so
                // this also covers a bundle that cannot be launched.
                if (main == null)
                    main = ContextUtils.get(context).getLaunchIntent();

                main.putExtra("title", title);
                main.putExtra("text", container.alertBody);
                main.putExtra("userInfo", container.userInfo);
                main.putExtra("notification", true);
                

                // Customization extras must be on the intent before the check below, which may
                // return before anything is posted.
                container.populateWithCustomizationParams(main);


                // if game will process the notification, return
                if (NotificationService.gameWillProcessNotification(container))
                    return;

                // openApp is set only when the notification will be shown.
                // NotificationWrapper(Intent) treats the mere presence of this extra as true.
                main.putExtra("openApp", true);

                // The request code is the container id. With FLAG_UPDATE_CURRENT, a second
                // notification with the same id replaces the extras of the pending intent already
                // in place.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, container.getId(), main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = receiver.createNotificationBuilder(context, notification, resultPendingIntent);

                // A null builder means nothing is posted and nothing is logged.
                if (builder != null)
                {
                    int badgeCount = container.badgeCount;

                    Notification completedNotification = builder.build();
                    receiver.setNotificationMessage(context, completedNotification, container.getId(), badgeCount);
                }
            }
            else
                Logger.error("NotificationWrapper.Container is null! Canceling notification.");
        }
    }

    /**
     * Hook overridden by subclasses to build the notification differently.
     */
    protected NotificationCompat.Builder createNotificationBuilder(Context context, NotificationWrapper notification, PendingIntent resultPendingIntent) {
        return Notifier.createNotificationBuilder(context, resultPendingIntent, notification.container);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.debug("Received notification in AlarmReceiver class");
        this.context = context;
        this.intent = intent;
        // The fields must be assigned before execute, because the background task reads them from
        // this instance.
        new ReceiverTask(this).execute();
    }

    /**
     * Hook overridden by subclasses to post the notification differently.
     */
    protected void setNotificationMessage(Context context, Notification notification, int id, int badgeCount) {
        Notifier.setNotificationMessage(context, notification, id, badgeCount);
    }
}
