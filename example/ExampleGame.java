/*
 * Runs the plug-ins end to end inside one Robolectric test, with GameContext printing every event,
 * log and callback they send back. play() goes through the identifier store, Storekit on three
 * stores, notifications and DLC downloads, in that order. Steps that Android would take on a
 * device are driven by hand through Robolectric shadows: firing an alarm, starting the permission
 * activity, starting the downloader service. Where a result comes later, a loop idles the main
 * looper against a deadline until it shows up.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.json.JSONSerializable;

import com.belbeza.gs.plugin.storekit.Storekit;
import com.belbeza.notifications.AlarmReceiver;
import com.belbeza.notifications.UnityNotificationManager;
import com.belbeza.notifications.activities.RequestPermissionActivity;
import com.belbeza.notifications.firebase.PushMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lantatra.dlc.DLCData;
import com.lantatra.dlc.DlcServer;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.downloader.Downloader;
import com.lantatra.dlc.service.DownloaderService;
import com.lantatra.dlc.service.ServiceBroadcaster;
import com.lantatra.providermanager.JudiManager;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The game's part: an IPluginContext over an Activity that Robolectric builds, printing all that
 * the plug-ins send back. It asserts nothing; run it with `mvn -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    static class GameContext implements IPluginContext {
        /**
         * setup() runs the activity through create, start and resume; this one activity is shared
         * by every plug-in for the whole test.
         */
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void event(PluginEvent event) {
            // A null payload prints as an empty string, and the message in parentheses is added
            // only when it is non-null.
            System.out.println("event    " + event.name + " " + json(event.payload) + (event.message != null ? " (" + event.message + ")" : ""));
        }

        @Override
        public void log(PluginLog log) {
            System.out.println("log      " + log.severity + " " + log.message + (log.exception != null ? " " + log.exception : ""));
        }

        @Override
        public void callback(PluginCallback callback) {
            System.out.println("callback " + callback.callbackId + " " + json(callback.payload));
        }

        /**
         * Turns a null payload into "" so printing an event or callback without a payload does not
         * throw.
         */
        private static String json(JSONSerializable payload) {
            return payload != null ? payload.toJson() : "";
        }
    }

    @Test
    public void play() throws Exception {
        GameContext game = new GameContext();
        System.out.println("game context is up: " + game.getActivity().getPackageName());

        // Prints the stored value three times: before any put, after putting "judi-42", and after
        // the reset.
        JudiManager judi = new JudiManager(game.getActivity());
        System.out.println("judi     get: " + judi.getJudi());
        judi.putJudi("judi-42");
        System.out.println("judi     after put: " + judi.getJudi());
        judi.resetJudi();
        System.out.println("judi     after reset: " + judi.getJudi());

        // Each store gets a fresh Storekit, so nothing carries over from one store's run to the
        // next.
        for (String store : new String[]{"google", "amazon", "flexion"}) {
            playStore(game, store);
        }

        playNotifications(game);
        playDlc(game.getActivity());
    }

    private void playNotifications(GameContext game) throws Exception {
        System.out.println("--- notifications");
        Activity activity = game.getActivity();
        // The game's launcher activity, which notifications open.
        ComponentName launcher = new ComponentName(activity, "com.example.game.GameActivity");
        // Registers the launcher component and gives it a MAIN/LAUNCHER filter; without this, a
        // launcher lookup on Robolectric's package manager for this package finds nothing.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, launcherFilter);

        UnityNotificationManager notifications = new UnityNotificationManager(game, 42L);
        notifications.setChannelGroup("{\"channelId\":\"news\",\"name\":\"News\",\"groupId\":\"game\",\"groupName\":\"The game\"}");
        notifications.setDefaultChannelGroup("{\"name\":\"Default\"}");
        System.out.println("channels " + notifications.getNotificationChannels());

        // Both calls return ids that are used below to cancel. 7 * 86400000L is 604,800,000, a
        // week counted in milliseconds.
        int daily = notifications.setNotification(1000, "Daily reward", "Come back for your gems", null, "news", null, null, null);
        int weekly = notifications.setNotification(7 * 86400000L, "Weekly chest", "A chest awaits", null, "news", null, null, null);
        System.out.println("scheduled " + daily + " and " + weekly);
        notifications.cancelPendingNotification(weekly);
        // What Android does when the daily alarm goes off.
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // The alarm's operation is a PendingIntent; its shadow exposes the wrapped Intent, which
        // is handed straight to AlarmReceiver the way the system would deliver it when the alarm
        // fires.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(activity, fired);
        NotificationManager shown = activity.getSystemService(NotificationManager.class);
        // Idles the main looper every 10 ms until at least one notification is shown or 10 seconds
        // pass. A single idle could run before the notification is posted, and the deadline keeps
        // the test from hanging.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(shown).size() == 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Notification notification : shadowOf(shown).getAllNotifications()) {
            System.out.println("shown    " + notification.extras.getString(Notification.EXTRA_TITLE));
        }
        // Counts the alarms still registered after the cancel and the delivery above.
        System.out.println("alarms left " + shadowOf(alarms).getScheduledAlarms().size());

        notifications.requestNotificationsPermission();
        // Robolectric records started activities instead of launching them, so the test builds
        // RequestPermissionActivity from the recorded intent itself.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        RequestPermissionActivity permission = Robolectric.buildActivity(RequestPermissionActivity.class, asked).setup().get();
        // Stands in for the user's answer: POST_NOTIFICATIONS granted for request code 1.
        permission.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs any main-thread work queued by the permission result before the token is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("push token " + notifications.getDeviceToken());

        Bundle push = new Bundle();
        push.putString("pushid", "push-1");
        push.putString("version", "1");
        push.putString("title", "Sale");
        push.putString("subtitle", "Everything half price");
        push.putString("userInfo", "{\"offer\":1}");
        // buildService(...).get() gives the service without running onCreate; the Bundle's string
        // entries become the message's data.
        Robolectric.buildService(PushMessagingService.class).get().onMessageReceived(new RemoteMessage(push));
    }

    /** The store stand-ins answer unpaid, so purchases and consumes are refused. */
    private void playStore(GameContext game, String store) throws Exception {
        System.out.println("--- storekit on " + store);
        Storekit storekit = new Storekit(game, store, null, null);
        storekit.setReceiptValidation(false);
        // Products are given as comma-separated "id:type" pairs. The calls below print their
        // outcomes only through GameContext.
        storekit.initialize("gems_100:consumable,no_ads:nonconsumable");
        storekit.purchase("gems_100");
        storekit.consume("gems_100", "a-token-never-bought");
        storekit.refreshPurchases();
        storekit.openStore("com.example.game");
        storekit.isSubscriptionActive("no_ads");
    }

    /** Two DLCs of different priority from a DLC server on this machine. */
    private void playDlc(Activity activity) throws Exception {
        // The server answers each request path with the bytes stored under that path in
        // server.files.
        DlcServer server = new DlcServer();
        serve(server, "extras", "bonus.txt", "a bonus level");
        serve(server, "intro", "level1.txt", "the first level");

        // A one-element array lets the anonymous receiver set a flag that this method reads; a
        // plain local would have to be effectively final.
        boolean[] stopped = {false};
        IntentFilter filter = new IntentFilter();
        // Each short name becomes a full action such as "com.lantatra.dlc.DLC_FINISH".
        for (String action : new String[]{"DLC_MANIFEST_READY", "DLC_MANIFEST_ERROR", "DLC_FILE_READY", "DLC_FILE_ERROR", "DLC_FINISH", "DLC_STOP"}) {
            filter.addAction("com.lantatra.dlc." + action);
        }
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from inside the app.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("dlc      " + intent.getAction() + " " + intent.getStringExtra(ServiceBroadcaster.KEY_DLC_ID)
                        + " " + intent.getStringExtra(ServiceBroadcaster.KEY_RELATIVE_FILENAME));
                // The |= keeps the flag true once any DLC_STOP has arrived, whatever comes after
                // it.
                stopped[0] |= intent.getAction().endsWith("DLC_STOP");
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // Both DLCs share one config whose baseUrl points at the local server.
        String config = new JSONObject().put("baseUrl", server.baseUrl()).toString();
        Downloader downloader = Downloader.createDownloader(activity, new HashMap<>());
        // Each DLCData goes in as its string form. The third argument is 1 for "extras" and 5 for
        // "intro".
        downloader.start(new JSONArray()
                .put(new DLCData("extras", config, 1, false, false).toString())
                .put(new DLCData("intro", config, 5, false, false).toString()));
        // What Android does with the service the downloader starts.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric only records startService, so the service is built from the recorded intent
        // and run through onCreate and then onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(DownloaderService.class, started).create().startCommand(0, 1);
        // Waits up to 20 seconds for DLC_STOP, idling the main looper every 10 ms so queued
        // broadcasts reach the receiver.
        for (long end = System.currentTimeMillis() + 20000; !stopped[0] && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stops the downloader before closing the server; this runs whether the wait ended on
        // DLC_STOP or on the timeout.
        downloader.stop();
        server.close();
    }

    private static void serve(DlcServer server, String id, String name, String content) throws Exception {
        // The checksum and the served body both use the same content.getBytes(), so they describe
        // identical bytes.
        JSONObject file = new JSONObject().put("name", name).put("checksum", Tools.getChecksum(content.getBytes()));
        JSONObject manifest = new JSONObject().put("dlc", new JSONObject().put("files", new JSONArray().put(file)));
        // Example: serve(server, "intro", "level1.txt", ...) stores /1.0/intro/manifest.json,
        // listing one file, and /1.0/intro/level1.txt.
        server.files.put("/1.0/" + id + "/manifest.json", manifest.toString().getBytes());
        server.files.put("/1.0/" + id + "/" + name, content.getBytes());
    }
}
