/*
 * Runs the notification manager end to end under Robolectric. Scheduling puts a PendingIntent on
 * the shadow AlarmManager and stores an entry in the scheduledLocalNotifications preferences.
 * Tests then hand the saved alarm intent to a receiver by hand to act as the alarm firing. Posting
 * is checked by polling: awaitPosted idles the main looper and scans the shadow
 * NotificationManager until a title matches. setUp registers a launcher activity and creates the
 * news channel before every test, and scheduling on an unknown channel throws. Other tests cover
 * channel listing and deletion, the permission activity, push token registration, push delivery in
 * background and foreground, and the launch notification.
 */
package com.belbeza.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.belbeza.gs.plugin.storekit.GameContext;
import com.belbeza.notifications.activities.RequestPermissionActivity;
import com.belbeza.notifications.container.NotificationContainer;
import com.belbeza.notifications.container.NotificationsPermissionResult;
import com.belbeza.notifications.error.InvalidNotificationChannelException;
import com.belbeza.notifications.firebase.PushMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import standin.ShadowFirebaseMessaging;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest {

    /**
     * Channel JSON with a group. Its groupName must appear in getNotificationChannels, and its
     * channelId is the one the scheduling calls name.
     */
    private static final String CHANNEL = "{\"channelId\":\"news\",\"name\":\"News\",\"description\":\"Game news\",\"groupId\":\"game\",\"groupName\":\"The game\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private GameContext game;
    private UnityNotificationManager manager;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The game declares its launcher activity.
        ComponentName launcher = new ComponentName(app, "com.example.game.GameActivity");
        // Registers a component that answers a MAIN plus LAUNCHER query, the way an installed
        // game's entry activity would.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        game = new GameContext();
        // 7L is the callback id; the tests that route a notification to the game expect callbacks
        // to carry it.
        manager = new UnityNotificationManager(game, 7L);
        manager.setChannelGroup(CHANNEL);
        alarms = app.getSystemService(AlarmManager.class);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // Resets the Firebase messaging shadow after each test so token state from one test does
        // not carry into the next.
        ShadowFirebaseMessaging.reset();
    }

    private Intent firedIntent() {
        // Takes the alarm the shadow reports as next and returns the intent saved in its
        // PendingIntent, which is what the receiver would get when the alarm fires.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private Notification awaitPosted(String title) throws InterruptedException {
        // Polls for up to ten seconds in 10 ms steps, idling the main looper each round so queued
        // work runs, and matches on the title extra. On timeout it throws AssertionError instead
        // of returning null.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                if (title.equals(posted.extras.getString(Notification.EXTRA_TITLE))) {
                    return posted;
                }
            }
        }
        throw new AssertionError("no notification posted: " + title);
    }

    @Test
    public void setNotificationSchedulesAndStoresItOnAnExistingChannelOnly() {
        // A 60000 ms delay must give a trigger time about one minute from now. The 5 second slack
        // covers time spent between scheduling and the check.
        int id = manager.setNotification(60000, "Title", "Body", null, "news", null, null, null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(Math.abs(System.currentTimeMillis() + 60000 - alarm.triggerAtTime) < 5000);
        // The alarm intent carries the returned id and the channel id. The same id, as a string,
        // is the key of the stored entry.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(id, intent.getIntExtra("id", 0));
        assertEquals("news", intent.getStringExtra(NotificationWrapper.CHANNEL_ID));
        assertTrue(app.getSharedPreferences("scheduledLocalNotifications", 0).contains(Integer.toString(id)));

        // For a repeating notification, 3600000 ms (one hour) must become the alarm's interval.
        manager.setRepeatingNotification(1000, "Again", "Body", null, 3600000, "news", null, null, null);
        assertEquals(3600000, shadowOf(alarms).getNextScheduledAlarm().interval);

        // Naming a channel that was never created throws instead of scheduling.
        assertThrows(InvalidNotificationChannelException.class,
                () -> manager.setNotification(1000, "Title", "Body", null, "no-such-channel", null, null, null));
    }

    @Test
    public void firedAlarmPostsAPlainNotificationOrHandsItToTheGame() throws Exception {
        // The extras JSON gives the badge as the string "3" and a hex color. These must become
        // Notification.number 3 and color 0xFF3366FF, the same color with full alpha.
        manager.setNotification(1000, "Title", "A long body", null, "news", null, "{\"badgeCount\":\"3\",\"color\":\"#3366FF\"}", null);
        // Calls the receiver directly with the saved intent, as the system would when the alarm
        // fires.
        new AlarmReceiver().onReceive(app, firedIntent());
        Notification posted = awaitPosted("Title");
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A long body", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("news", posted.getChannelId());
        assertEquals(3, posted.number);
        assertEquals(0xFF3366FF, posted.color);

        // This notification carries userInfo. The assertions below expect it to reach the game as
        // a callback instead of being shown, so the shown count stays at 1.
        manager.setNotification(2000, "Yours", "Body", "{\"reward\":5}", "news", null, null, null);
        new AlarmReceiver().onReceive(app, firedIntent());
        // Waits up to ten seconds for the first game callback, idling the main looper each round.
        for (long end = System.currentTimeMillis() + 10000; game.callbacks.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7L, game.callbacks.get(0).callbackId);
        assertEquals("{\"reward\":5}", ((NotificationContainer) game.callbacks.get(0).payload).userInfo);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void firedAlarmFetchesItsPictureOrAppliesItsCustomLayout() throws Exception {
        // Serves an 8x8 PNG from a local HTTP server on a free port (port 0), so the picture
        // download needs no outside network.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png";
            // The largeImage URL in extras must yield both a big picture and a large icon on the
            // posted notification.
            manager.setNotification(1000, "Picture", "Body", null, "news", null, "{\"largeImage\":\"" + url + "\"}", null);
            new AlarmReceiver().onReceive(app, firedIntent());
            Notification posted = awaitPosted("Picture");
            assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertNotNull(posted.getLargeIcon());
        } finally {
            // Stops the server even when an assertion fails, so the port is released.
            server.stop(0);
        }

        // Custom layout JSON with collapsed and expanded parts. Each part must produce its own
        // view: contentView and bigContentView.
        manager.setNotification(2000, "Custom", "Body", null, "news", null, null,
                "{\"collapsed\":[{\"id\":\"background\",\"value\":\"#000000\"}],\"expanded\":[{\"id\":\"text_1\",\"value\":\"Big\"}]}");
        new AlarmReceiver().onReceive(app, firedIntent());
        Notification custom = awaitPosted("Custom");
        assertNotNull(custom.contentView);
        assertNotNull(custom.bigContentView);
    }

    @Test
    public void amazonReceiverPostsThroughNotificationManager() throws Exception {
        manager.setNotification(1000, "Amazon", "Body", null, "news", null, null, null);
        // The second receiver class handles the same saved intent. Its posted notification must
        // have an LED on-time of 200 ms.
        new AmazonAlarmReceiver().onReceive(app, firedIntent());
        Notification posted = awaitPosted("Amazon");
        assertEquals("Amazon", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(200, posted.ledOnMS);
    }

    @Test
    public void cancelAndClearRemoveAlarmsStoredEntriesAndShownNotifications() throws Exception {
        int first = manager.setNotification(60000, "One", "Body", null, "news", null, null, null);
        manager.setNotification(120000, "Two", "Body", null, "news", null, null, null);
        // Both alarms are pending here. Cancelling one removes its alarm and its stored entry, and
        // cancelAllNotifications empties both.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        manager.cancelPendingNotification(first);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(1, app.getSharedPreferences("scheduledLocalNotifications", 0).getAll().size());
        manager.cancelAllNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(app.getSharedPreferences("scheduledLocalNotifications", 0).getAll().isEmpty());

        // Posted directly, not through the manager. After clearShowingNotifications and
        // clearBadgeCount, nothing may remain shown.
        notifications.notify(1, new Notification.Builder(app, "news").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        manager.clearShowingNotifications();
        manager.clearBadgeCount();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void channelsAreMadeListedWithTheirGroupAndDeleted() throws Exception {
        // The channelId passed here is not used. The listing shows default-channel next to news,
        // two channels in all.
        manager.setDefaultChannelGroup("{\"channelId\":\"ignored\",\"name\":\"Default\"}");
        JSONObject listed = new JSONObject(manager.getNotificationChannels());
        assertEquals(2, listed.getJSONArray("channels").length());
        String json = listed.toString();
        assertTrue(json.contains("\"groupName\":\"The game\""));
        assertTrue(json.contains("\"channelId\":\"default-channel\""));

        // Calling deleteChannelGroup with the news id leaves one channel listed.
        manager.deleteChannelGroup("news");
        assertEquals(1, new JSONObject(manager.getNotificationChannels()).getJSONArray("channels").length());
    }

    @Test
    public void permissionIsAskedThroughItsActivityAndAGrantRegistersForPush() {
        // Allowed before any channel call too.
        manager = new UnityNotificationManager(game, 7L);
        // A freshly built manager reports notifications as allowed and needs no rationale.
        assertTrue(manager.notificationsAllowed());
        assertFalse(manager.shouldShowRequestNotificationsPermissionRationale());

        // The request must start RequestPermissionActivity from the game's activity. Building that
        // activity from the captured intent makes it ask for POST_NOTIFICATIONS.
        manager.requestNotificationsPermission();
        Intent asked = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), asked.getComponent().getClassName());
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, asked).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A grant fed back with request code 1 leads, once the main looper runs, to two results: a
        // PERMISSION_REQ_FINALIZED callback with status 2, and push registration, seen as a
        // non-null device token.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((NotificationsPermissionResult) game.last("PERMISSION_REQ_FINALIZED").payload).status);
        assertNotNull(manager.getDeviceToken());

        // A status passed straight to the resolver, here 1, must arrive unchanged as the latest
        // PERMISSION_REQ_FINALIZED payload.
        manager.onNotificationsPermissionResolved(new NotificationsPermissionResult(1));
        assertEquals(1, ((NotificationsPermissionResult) game.last("PERMISSION_REQ_FINALIZED").payload).status);
    }

    @Test
    public void remoteRegistrationKeepsATokenUntilUnregistered() {
        // Registration finishes only after the main looper runs, hence the idle before reading the
        // token.
        manager.registerForRemoteNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        String token = manager.getDeviceToken();
        assertNotNull(token);
        // Unregistering clears the token. Registering again must produce a different token.
        manager.unregisterForRemoteNotifications();
        assertNull(manager.getDeviceToken());
        manager.registerForRemoteNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(token.equals(manager.getDeviceToken()));
    }

    @Test
    public void pushIsShownWithItsLinkInTheBackgroundAndGoesToTheGameInTheForeground() throws Exception {
        // Push data holds only strings, including version "1", as remote message data does. The
        // channel key must name an existing channel.
        Bundle data = new Bundle();
        data.putString("pushid", "push-1");
        data.putString("version", "1");
        data.putString("title", "Sale");
        data.putString("subtitle", "Everything half price");
        data.putString("userInfo", "{\"offer\":1}");
        data.putString("bundle", "https://example.com/sale");
        data.putString("channel", "news");
        data.putString("color", "#3366FF");
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).get();

        // An empty process list means the app is not in the foreground, so the push must be posted
        // as a notification.
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(List.of());
        service.onMessageReceived(new RemoteMessage(data));
        Notification posted = awaitPosted("Sale");
        assertEquals("Sale", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0xFF3366FF, posted.color);
        // Tapping opens OpenPushActivity, with the bundle value passed as url and the pushid
        // passed along.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(OpenPushActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://example.com/sale", open.getStringExtra("url"));
        assertEquals("push-1", open.getStringExtra("pushid"));

        // Listing the app's package with foreground importance makes the same push go to the game
        // as a callback flagged push. No second notification is posted, and no looper idle is
        // needed first.
        android.app.ActivityManager.RunningAppProcessInfo foreground = new android.app.ActivityManager.RunningAppProcessInfo();
        foreground.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        foreground.pkgList = new String[]{app.getPackageName()};
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(List.of(foreground));
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(((NotificationContainer) game.callbacks.get(0).payload).push);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void getNotificationReturnsWhatOpenedTheGameOnce() throws Exception {
        // Extras on the game activity's launch intent make it look opened from a push
        // notification. Version 1 makes title the key that is read.
        Intent launch = game.activity.getIntent();
        launch.putExtra("userInfo", "{\"gift\":2}");
        launch.putExtra("pushid", "push-9");
        launch.putExtra("notification", true);
        launch.putExtra("version", 1);
        launch.putExtra("title", "Gift");

        // The first read returns the payload and strips userInfo from the launch intent, so a
        // second read returns null.
        JSONObject opened = new JSONObject(manager.getNotification());
        assertEquals("{\"gift\":2}", opened.getString("userInfo"));
        assertTrue(opened.getBoolean("push"));
        assertEquals("Gift", opened.getString("title"));
        assertFalse(launch.hasExtra("userInfo"));
        assertNull(manager.getNotification());
    }
}
