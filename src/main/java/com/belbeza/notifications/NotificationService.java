/*
 * Schedules, cancels and reads back local notifications through AlarmManager broadcasts aimed at a
 * receiver class chosen from the SKProvider property. A copy of each scheduled notification is
 * kept as a string in a private SharedPreferences file, keyed by its id, so it can later be
 * listed, pruned and cancelled. Remote registration goes to a token manager picked in the
 * constructor, and permission results return through onPermissionsRequestFinalized as a plugin
 * event. getNotification reads the activity's launching intent, tracks push opens and strips the
 * notification extras. The plugin context and compatibility interface are static, so the last
 * constructed instance sets them for the static helpers.
 */
package com.belbeza.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.notifications.Utils.PendingIntentBuilder;
import com.belbeza.notifications.activities.RequestPermissionActivity;
import com.belbeza.notifications.amazon.NullNotificationTokenManager;
import com.belbeza.notifications.container.NotificationChannelContainer;
import com.belbeza.notifications.container.NotificationContainer;
import com.belbeza.notifications.container.NotificationsPermissionResult;
import com.belbeza.notifications.error.InvalidNotificationChannelException;
import com.belbeza.notifications.firebase.FirebaseNotificationTokenManager;
import com.belbeza.notifications.firebase.FirebaseOptionsValues;
import com.belbeza.utils.ContextUtils;
import com.belbeza.utils.LoggingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationService implements INotificationTokenManager.IRegisteredCallback {

    public static final String TAG = "GS-Notifications";
    /**
     * Name of the SharedPreferences file for scheduled notifications; every save, prune, list and
     * removal here uses it, so changing it leaves entries already stored under the old name out of
     * reach.
     */
    private static final String SCHEDULED_LOCAL_NOTIFICATION = "scheduledLocalNotifications";
    /**
     * Receiver every alarm intent targets; it is fixed at construction, and cancelling only
     * matches alarms scheduled with this same class.
     */
    private final Class<?> intentClass;
    private final INotificationTokenManager remoteNotifications;
    // Holds all the extras used by the notification process
    private final String[] notiExtras = {
            "fireDate",
            "userInfo",
            "alertBody",
            "alertTitle",
            "image",
            "pushid",
            "color",
            "openApp",
            "bundle",
            "notification"
    };
    private ContextUtils utils;
    /**
     * Filled lazily by getNotificationManagerForChannels and null until its first successful
     * lookup.
     */
    private NotificationManager notificationManager;

    /**
     * Static, so all instances share it and each constructor call replaces it; static callers such
     * as gameWillProcessNotification see the most recent one.
     */
    private static IPluginContext _context;
    private static INotificationCompatibility compatibility;

    /**
     * Constructor
     *
     * @param context the plugin context
     * @param compatibilityInterface the game's compatibility interface
     * @param remoteNotificationsOptions the Firebase options, may be null
     */
    public NotificationService(IPluginContext context, INotificationCompatibility compatibilityInterface, FirebaseOptionsValues remoteNotificationsOptions) {
        // Set first so the static compatibility hooks work as soon as a service exists.
        compatibility = compatibilityInterface;
        _context = context;
        // isAmazon reads properties through utils, so this must run before getAlarmReceiverClass
        // below.
        utils = ContextUtils.get(_context.getActivity().getBaseContext());
        intentClass = getAlarmReceiverClass();
        if (isAmazon() && !utils.getBooleanProperty("EnableAmazonFirebase")) {
            // If we have the flag EnableAmazonFirebase set to true, we'll use FCM, if not, just a null class that does nothing.
            remoteNotifications = new NullNotificationTokenManager();
        } else {
            // Chosen whenever the provider is not AMAZON, or it is and EnableAmazonFirebase is
            // true; the options are null when the two-argument constructor was used.
            remoteNotifications = new FirebaseNotificationTokenManager(_context.getActivity().getBaseContext(), remoteNotificationsOptions);
        }
    }

    public static INotificationCompatibility getCompatibility() {
        return compatibility;
    }

    /**
     * Same as the main constructor with no remote notification options.
     */
    public NotificationService(IPluginContext context, INotificationCompatibility compatibilityInterface) {
        this(context, compatibilityInterface, null);
    }

    private boolean isAmazon() {
        // Case-insensitive, so "amazon" or "Amazon" also select the alternative receiver and token
        // manager.
        return "AMAZON".equalsIgnoreCase(utils.getRequiredProperty("SKProvider"));
    }

    private Class getAlarmReceiverClass() {
        return isAmazon() ? AmazonAlarmReceiver.class : AlarmReceiver.class;
    }

    public static boolean gameWillProcessNotification(NotificationContainer container) {
        // False when no service has been constructed yet, since the interface is only set in the
        // constructor.
        return compatibility != null && compatibility.gameWillProcessNotification(container);
    }

    @Override
    public void onPermissionsRequestFinalized(NotificationsPermissionResult permissionAnswer) {
        // Hands the permission outcome to the plugin as a PERMISSION_REQ_FINALIZED event carrying
        // the result as its payload.
        _context.event(new PluginEvent("PERMISSION_REQ_FINALIZED", permissionAnswer, null));
    }

    /**
     * Sets a local notification
     *
     * @param notificationWrapper the notification's wrapper object
     */
    public void setLocalNotification(NotificationWrapper notificationWrapper) {
        // The channel is checked before anything is stored or scheduled, so an unknown channel
        // leaves no trace; with no NotificationManager the check is false and this also throws.
        Activity parentActivity = _context.getActivity();
        String channelId = notificationWrapper.container.channelId;
        if (!notificationChannelExists(channelId)) {
            LoggingUtils.error(String.format("Notification channel %s does not exist!", channelId));
            throw new InvalidNotificationChannelException(channelId);
        }

        // TODO does this need parent class?
        Intent alarmIntent = new Intent(parentActivity, intentClass);
        // The whole notification travels as extras, so the receiver can rebuild it without reading
        // the stored copy.
        alarmIntent.putExtras(notificationWrapper.toBundle());

        // Pruning comes before saving, so the new entry survives this pass; one whose fire date
        // has already passed is saved anyway and dropped at the next prune.
        clearOldLocalNotifications();
        saveLocalNotification(notificationWrapper);

        // The request code is the notification id, so scheduling another notification with the
        // same id replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent sender = PendingIntentBuilder.builder()
                .setBroadcast()
                .setContext(parentActivity)
                .setIntent(alarmIntent)
                .setId(notificationWrapper.container.getId())
                .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                .build();

        // fireDate is wall-clock milliseconds since the epoch, as RTC_WAKEUP expects.
        setLocalNotification(notificationWrapper.container.fireDate, sender);
    }

    private static boolean canSetExactTime(AlarmManager alarmManager) {
        // From Android 12 (S) exact alarms need special access, which canScheduleExactAlarms
        // reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        }
        // In earlier versions the app has always permission to set exact times.
        return true;
    }

    private void setLocalNotification(long fireDate, PendingIntent sender) {
        Activity parentActivity = _context.getActivity();
        AlarmManager alarmManager = (AlarmManager) parentActivity.getSystemService(Context.ALARM_SERVICE);

        // Without exact-alarm access, set lets the system defer delivery, so notifications can
        // arrive later than fireDate.
        if (canSetExactTime(alarmManager)) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireDate, sender);
        } else {
            // If the app doesn't have permissions to set exact time alarms so we use standard inexact deliver times.
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate, sender);
        }
    }

    /**
     * fireInterval is the gap in milliseconds between repeats after the first fire at fireDate;
     * e.g. fireDate one minute ahead with 86400000 fires in a minute and then about daily.
     */
    public void setRepeatingLocalNotification(NotificationWrapper notificationWrapper, long fireInterval) {
        Activity parentActivity = _context.getActivity();
        String channelId = notificationWrapper.container.channelId;
        if (!notificationChannelExists(channelId)) {
            LoggingUtils.error(String.format("Notification channel %s does not exist!", channelId));
            throw new InvalidNotificationChannelException(channelId);
        }

        AlarmManager alarmManager = (AlarmManager) parentActivity.getSystemService(Context.ALARM_SERVICE);

        // TODO does this need parent class?
        Intent intent = new Intent(parentActivity, intentClass);
        intent.putExtras(notificationWrapper.toBundle());

        clearOldLocalNotifications();
        saveLocalNotification(notificationWrapper);

        // Keyed by the notification id like the one-shot path, so cancelLocalNotification with
        // that id also stops this repeating alarm.
        PendingIntent pendingIntent = PendingIntentBuilder.builder()
                .setBroadcast()
                .setContext(parentActivity)
                .setIntent(intent)
                .setId(notificationWrapper.container.getId())
                .build();

        // Since Android 4.4 repeating alarms are inexact, so each repeat may drift from the exact
        // interval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notificationWrapper.container.fireDate, fireInterval, pendingIntent);
    }

    /**
     * Registers the device for receiving remote notifications.
     */
    public void registerForRemoteNotifications() {
        // Passes this service as the callback, so permission answers come back through
        // onPermissionsRequestFinalized.
        remoteNotifications.register(this);
    }

    public void unregisterForRemoteNotifications() {
        remoteNotifications.unregister();
    }

    /**
     * Saves a Local Notification in a SharedPreferences file
     *
     * @param notificationWrapper the notification to save, keyed by its id
     */
    private void saveLocalNotification(NotificationWrapper notificationWrapper) {
        Activity parentActivity = _context.getActivity();
        SharedPreferences settings = parentActivity.getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Stored under the decimal id, the same form cancelLocalNotification removes; e.g. id 42
        // is kept under "42".
        String key = Integer.toString(notificationWrapper.container.getId());

        LoggingUtils.debug("Saving scheduled local notification. id: %s, fire date: %d", key, notificationWrapper.container.fireDate);

        // The stringified form is what NotificationWrapper(String) parses back in the cancel,
        // prune and listing loops.
        editor.putString(key, notificationWrapper.stringify());
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // later reads in this process see the entry.
        editor.apply();
    }

    /**
     * Cancel a previously set local notification with a given localNotificationId
     *
     * @param localNotificationId The id of the local notification
     */
    public void cancelLocalNotification(int localNotificationId) {
        Activity parentActivity = _context.getActivity();
        AlarmManager alarmManager = (AlarmManager) parentActivity.getSystemService(Context.ALARM_SERVICE);
        // Built without extras, since extras play no part in matching the scheduled PendingIntent.
        Intent intent = new Intent(parentActivity, intentClass);

        // Matching relies on the same receiver class and request code as when scheduling, since
        // extras are ignored by PendingIntent equality. The stored SharedPreferences entry goes too.
        PendingIntent pendingIntent = PendingIntentBuilder.builder().setBroadcast().setContext(parentActivity).setIntent(intent).setId(localNotificationId).build();
        alarmManager.cancel(pendingIntent);
        // The stored entry is removed whether or not a matching alarm was found.
        parentActivity.getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION, Context.MODE_PRIVATE).edit().remove(Integer.toString(localNotificationId)).apply();
    }

    /**
     * Cancel all previously set local notifications.
     */
    public void cancelAllLocalNotifications() {
        Activity parentActivity = _context.getActivity();
        SharedPreferences settings = parentActivity.getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        AlarmManager alarmManager = (AlarmManager) parentActivity.getSystemService(Context.ALARM_SERVICE);

        NotificationWrapper notificationWrapper;
        // Alarms are found through the stored entries, so this cancels only ids still present in
        // the file.
        Set<? extends Map.Entry<String, ?>> entries = settings.getAll().entrySet();
        for (Map.Entry<String, ?> entry : entries) {
            // Each value is expected to be a string written by saveLocalNotification; any other
            // type fails the cast.
            notificationWrapper = new NotificationWrapper((String) entry.getValue());

            Intent intent = new Intent(parentActivity, intentClass);

            // Same receiver class and id as when scheduling, so this resolves to the existing
            // PendingIntent that cancel needs.
            PendingIntent pendingIntent = PendingIntentBuilder.builder()
                    .setBroadcast()
                    .setContext(parentActivity)
                    .setIntent(intent)
                    .setId(notificationWrapper.container.getId())
                    .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    .build();
            alarmManager.cancel(pendingIntent);

            LoggingUtils.debug("Cancelling all local notifications, current with key %s", entry.getKey());
            // Removals are collected in the editor and written once by apply after the loop.
            editor.remove(entry.getKey());
        }

        editor.apply();
    }

    public String getRegistrationToken() {
        return remoteNotifications.getDeviceToken();
    }

    /**
     * Returns a wrapper only when the current intent carried userInfo and the wrapper ends up with
     * non-null userInfo; in every other case it returns null, though the pruning and intent
     * cleanup still run.
     */
    public NotificationWrapper getNotification() {
        NotificationWrapper container = null;

        Intent current = _context.getActivity().getIntent();
        String pushId = null;

        if (current.getExtras() != null) {
            // cleanIntent removes "pushid", so a later call does not track the same open again.
            pushId = current.getExtras().getString("pushid");
        }

        // Sends a Track Open Push
        if (pushId != null && !pushId.isEmpty()) {
            // Tracking runs in the background and happens whether or not a wrapper is built below.
            ServerNotification.get().sendPushTracking(_context.getActivity(), pushId, ServerNotification.TRACK_EVENT_CD_OPEN);
        }

        if (current.hasExtra("userInfo")) {
            LoggingUtils.debug(current.getStringExtra("userInfo"));
            // If the notification contains a pushId, we will use it.
            if (pushId != null && NotificationWrapper.canBuildFromIntent(current)) {
                // Push path: needs both a pushid and an intent the wrapper can read, and marks the
                // result as a push.
                container = new NotificationWrapper(current);
                container.container.push = true;
            } else {
                // Local notification path, also taken when a pushid exists but canBuildFromIntent
                // is false.
                container = processLocalNotification(current);
            }
        }

        clearOldLocalNotifications();
        // Stripping the extras keeps the same notification from being returned again while the
        // activity keeps this intent.
        cleanIntent(current);

        // Example: a userInfo extra that yields a wrapper with null userInfo still gives null
        // here.
        return container != null && container.container.userInfo != null ? container : null;
    }

    private NotificationWrapper processLocalNotification(Intent current) {
        // A stringified wrapper in extraData takes precedence over the individual extras.
        if (current.hasExtra("extraData")) {
            return new NotificationWrapper(current.getStringExtra("extraData"));
        } else {
            return new NotificationWrapper(current);
        }
    }

    /**
     * Only names listed in notiExtras are removed; other extras such as extraData stay on the
     * intent.
     */
    private void cleanIntent(Intent current) {
        if (current.getExtras() != null) {
            for (String extra : notiExtras) {
                if (current.hasExtra(extra)) {
                    current.removeExtra(extra);
                }
            }
        }
    }

    public void clearOldLocalNotifications() {
        Activity parentActivity = _context.getActivity();
        SharedPreferences settings = parentActivity.getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Set<? extends Map.Entry<String, ?>> entries = settings.getAll().entrySet();

        Date currentDate = new Date();

        NotificationWrapper wrapper;

        // Remove every stored notification whose fire date has already passed
        for (Map.Entry<String, ?> entry : entries) {
            wrapper = new NotificationWrapper((String) entry.getValue());
            // An entry due exactly now counts as old: with fireDate 1000 and current time 1000 it
            // is removed.
            if (currentDate.getTime() >= wrapper.container.fireDate) {
                LoggingUtils.debug("Removing old local notification with key " + wrapper.container.getId());
                editor.remove(entry.getKey());
            }
        }

        editor.apply();
    }

    public List<?> getScheduledLocalNotifications() {
        // Prunes first so the list holds only notifications still due in the future.
        clearOldLocalNotifications();

        List<Map<String, Object>> queued = new ArrayList<>();

        Activity parentActivity = _context.getActivity();
        SharedPreferences settings = parentActivity.getSharedPreferences(SCHEDULED_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
        Set<? extends Map.Entry<String, ?>> entries = settings.getAll().entrySet();


        for (Map.Entry<String, ?> entry : entries) {
            // No sorting is applied, so the order follows the preferences map rather than fire
            // dates.
            queued.add(new NotificationWrapper((String) entry.getValue()).getMap());
        }

        return queued;
    }

    public void clearShowingNotifications() {
        final NotificationManager manager = getNotificationsManager();
        // Dismisses every notification this app is showing; scheduled alarms and stored entries
        // are untouched.
        manager.cancelAll();
    }

    public void createNotificationChannel(NotificationChannelContainer channel) {
        NotificationManager nm = getNotificationManagerForChannels();
        if(nm == null) {
            return;
        }

        NotificationChannel notificationChannel = channel.generateChannel();
        NotificationChannelGroup group = channel.generateGroup();
        // The group is created before the channel that points to it; creating an existing id again
        // updates its name and description instead of failing.
        if (group != null) {
            notificationChannel.setGroup(group.getId());
            nm.createNotificationChannelGroup(group);
        }
        nm.createNotificationChannel(notificationChannel);
        LoggingUtils.debug("Created channel %s", channel.toJson());
    }

    public void deleteChannel(String id) {
        NotificationManager nm = getNotificationManagerForChannels();
        if(nm == null) {
            return;
        }

        nm.deleteNotificationChannel(id);
        LoggingUtils.debug("Deleted channel with id %s", id);
    }

    public NotificationChannelContainer[] getNotificationChannels() {
        NotificationManager nm = getNotificationManagerForChannels();
        if(nm == null) {
            // Null only when no NotificationManager is available; otherwise the array may be
            // empty.
            return null;
        }

        ArrayList<NotificationChannelContainer> channels = new ArrayList<>();

        for(NotificationChannel ch : nm.getNotificationChannels()) {
            String group = ch.getGroup();
            String groupName = null;
            if (group != null) {
                // Groups are scanned once per channel; groupName stays null when no group with
                // that id is found.
                for (NotificationChannelGroup g : nm.getNotificationChannelGroups()) {
                    if (g.getId().equals(group)) {
                        groupName = g.getName().toString();
                        break;
                    }
                }
            }

            channels.add(new NotificationChannelContainer(ch.getId(), ch.getName().toString(), ch.getDescription(), group, groupName));
        }

        return channels.toArray(new NotificationChannelContainer[channels.size()]);
    }

    public void clearBadgeCount() {
        Notifier.clearBadgeCount(_context.getActivity());
    }

    public boolean notificationsAllowed() {
        NotificationManager notificationManager = getNotificationManagerForChannels();
        if(notificationManager == null) {
            // An unavailable NotificationManager is reported as notifications not allowed.
            return false;
        }

        return notificationManager.areNotificationsEnabled();
    }

    private boolean notificationChannelExists(String channelId) {
        NotificationManager notificationManager = getNotificationManagerForChannels();
        if (notificationManager != null) {
            // Exact, case-sensitive id comparison over all channels of the app.
            for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                if (channel.getId().equals(channelId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private NotificationManager getNotificationManagerForChannels() {
        if(notificationManager == null) {
            // A failed lookup leaves the field null, so the next call tries again.
            notificationManager = _context.getActivity().getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                LoggingUtils.error("Couldn't create a NotificationManager");
                return null;
            }
        }

        return notificationManager;
    }

    public boolean shouldShowRequestPermissionRationale() {
        // Before Android 13 (TIRAMISU) notifications need no runtime permission, so no rationale
        // applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        Activity activity = _context.getActivity();

        return activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
    }

    public void requestNotificationsPermission() {
        // On Android 13 and up the permission activity is started and its answer arrives later;
        // below that the current setting is reported at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Activity activity = _context.getActivity();
            Intent intent = new Intent(activity.getBaseContext(), RequestPermissionActivity.class);
            activity.startActivity(intent);
        } else {
            // For Pre Android 13 we force the already given answer to the compatibility interface.
            // 2 = authorized, 1 = denied
            int answer = this.notificationsAllowed() ? 2 : 1;
            compatibility.onNotificationsPermissionResolved(new NotificationsPermissionResult(answer));
        }
    }

    private NotificationManager getNotificationsManager() {
        // Looked up on each call rather than using the cached field.
        return (NotificationManager) _context.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
