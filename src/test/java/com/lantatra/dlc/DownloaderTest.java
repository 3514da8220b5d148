/*
 * Robolectric tests that drive Downloader and DownloaderService against a local DlcServer. Each
 * test checks three things: the broadcasts the service sends, the paths the server was asked for,
 * and the files written to the DLC folder. setUp records the eight listed DLC broadcasts into
 * events. start hands DLC data to the downloader and then runs the service command Android would
 * have started. await and awaitHeld idle the main looper until an expected event or a held request
 * arrives. Tests that hold a path use the server's two latches to order their steps.
 */
package com.lantatra.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lantatra.dlc.downloader.Downloader;
import com.lantatra.dlc.service.DownloaderService;
import com.lantatra.dlc.service.ServiceBroadcaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final String PREFIX = "com.lantatra.dlc.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    /**
     * Handed to the downloader at creation and keyed by DLC id, then file name. A test fills it
     * afterwards, before calling updateFilesPriority.
     */
    private final Map<String, Map<String, FileDownloadPriority>> priorities = new HashMap<>();
    private DlcServer server;
    private Downloader downloader;
    /**
     * Built on the first start call and reused by later ones, so a second start delivers its
     * command to the same running service.
     */
    private ServiceController<DownloaderService> service;

    @Before
    public void setUp() throws Exception {
        server = new DlcServer();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DLC_MANIFEST_READY", "DLC_MANIFEST_ERROR", "DLC_FILE_ADDED", "DLC_FILE_READY",
                "DLC_FILE_ERROR", "DLC_FINISH", "DLC_STOP", "DLC_INIT_ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // Receivers get broadcasts on the main looper, which is why await and awaitHeld keep
        // idling it: otherwise events would stay empty.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        downloader = Downloader.createDownloader(app, priorities);
    }

    @After
    public void tearDown() {
        // Releases any request still held, so the server's handler is not left blocked for ten
        // seconds while stopping.
        server.release.countDown();
        server.close();
    }

    /** Serves a DLC's manifest, listing the files with their checksums, and the files. */
    private void serve(String id, String... namesAndContents) throws JSONException {
        JSONArray files = new JSONArray();
        // Names and contents alternate, so serve("p", "a.txt", "alpha") stores /1.0/p/a.txt with
        // "alpha" and lists a.txt with the checksum of "alpha". An odd count of arguments throws
        // at i + 1.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            String content = namesAndContents[i + 1];
            files.put(new JSONObject().put("name", namesAndContents[i]).put("checksum", Tools.getChecksum(content.getBytes())));
            // Serving an id again replaces only the entries it names; files from an earlier call
            // stay served, which is why a later test removes drop.txt itself.
            server.files.put("/1.0/" + id + "/" + namesAndContents[i], content.getBytes());
        }
        server.files.put("/1.0/" + id + "/manifest.json",
                new JSONObject().put("dlc", new JSONObject().put("files", files)).toString().getBytes());
    }

    private String dlc(String id, int priority, boolean forceUpdate, boolean fetchManifestOnly) throws JSONException {
        // Only baseUrl goes into the config. For example, dlc("peek", 9, false, true) asks for a
        // manifest-only DLC at priority 9.
        String config = new JSONObject().put("baseUrl", server.baseUrl()).toString();
        return new DLCData(id, config, priority, forceUpdate, fetchManifestOnly).toString();
    }

    /** Starts the DLCs as the game does, and runs the service Android starts for it. */
    private void start(String... dlcs) {
        // Cleared first so getNextStartedService returns the intent from this call, not one from
        // an earlier start.
        shadowOf(app).clearStartedServices();
        downloader.start(new JSONArray(List.of(dlcs)));
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(DownloaderService.class, intent).create();
        }
        // Runs onStartCommand with flags 0 and start id 1 on the test thread.
        service.withIntent(intent).startCommand(0, 1);
    }

    private void await(String action, int count) throws InterruptedException {
        // Fails after 20 seconds, listing the events with their error-code extras and the paths
        // requested so far.
        long end = System.currentTimeMillis() + 20000;
        while (actions(action).size() < count) {
            if (System.currentTimeMillis() > end) {
                fail("no " + action + " in " + eventNames(ServiceBroadcaster.KEY_ERROR_CODE) + " " + server.requests);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void awaitHeld() throws InterruptedException {
        // Polls every 10 ms, idling the main looper in between, with no time limit of its own.
        while (!server.held.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> actions(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : events) {
            // A null action matches every event.
            if (action == null || intent.getAction().equals(PREFIX + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> eventNames(String key) {
        List<String> names = new ArrayList<>();
        for (Intent intent : events) {
            // Strips the prefix and, when a key is given, appends ":" and that extra read as a
            // string.
            names.add(intent.getAction().substring(PREFIX.length()) + (key != null ? ":" + intent.getStringExtra(key) : ""));
        }
        return names;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Tools.getExternalDLCPath(app), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startDownloadsTheManifestAndEveryFileThenStops() throws Exception {
        serve("pack", "a.txt", "alpha", "sub/b.txt", "beta");
        start(dlc("pack", 0, false, false));
        await("DLC_STOP", 1);

        // The DLC itself is added before its manifest is ready, then each file is added and made
        // ready in manifest order, then FINISH and STOP follow.
        assertEquals(List.of("DLC_FILE_ADDED", "DLC_MANIFEST_READY", "DLC_FILE_ADDED", "DLC_FILE_READY", "DLC_FILE_ADDED", "DLC_FILE_READY",
                "DLC_FINISH", "DLC_STOP"), eventNames(null));
        assertEquals("sub/b.txt", actions("DLC_FILE_READY").get(1).getStringExtra(ServiceBroadcaster.KEY_RELATIVE_FILENAME));
        assertEquals("alpha", read("a.txt"));
        assertEquals("beta", read("sub/b.txt"));
        // The service stops itself once no DLC is left.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        downloader.stop();
        // After stop, the one connection the downloader bound is reported as unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void missingManifestIsReportedAndEndsTheDlc() throws Exception {
        start(dlc("nothing", 0, false, false));
        await("DLC_STOP", 1);

        Intent error = actions("DLC_MANIFEST_ERROR").get(0);
        // Nothing is served for this id, so the manifest request gets a 404. That gives -13, the
        // same code as a missing file below, and no further request is made.
        assertEquals(-13, error.getIntExtra(ServiceBroadcaster.KEY_ERROR_CODE, 0));
        assertEquals("Manifest for dlc nothing cannot be found", error.getStringExtra(ServiceBroadcaster.KEY_ERROR_MESSAGE));
        assertEquals(1, server.requests.size());
        assertEquals(1, actions("DLC_FINISH").size());
    }

    @Test
    public void missingFileIsReportedAtOnceAndWrongChecksumAfterItsRetries() throws Exception {
        serve("pack", "gone.txt", "x", "bad.txt", "expected", "good.txt", "fine");
        // gone.txt is listed but answers 404; bad.txt is served with content whose checksum
        // differs from the listed one.
        server.files.remove("/1.0/pack/gone.txt");
        server.files.put("/1.0/pack/bad.txt", "corrupted".getBytes());
        start(dlc("pack", 0, false, false));
        await("DLC_STOP", 1);

        assertEquals(List.of("DLC_FILE_ADDED", "DLC_MANIFEST_READY", "DLC_FILE_ERROR", "DLC_FILE_ERROR",
                "DLC_FILE_ADDED", "DLC_FILE_READY", "DLC_FINISH", "DLC_STOP"), eventNames(null));
        assertEquals("gone.txt", actions("DLC_FILE_ERROR").get(0).getStringExtra(ServiceBroadcaster.KEY_RELATIVE_FILENAME));
        assertEquals("bad.txt", actions("DLC_FILE_ERROR").get(1).getStringExtra(ServiceBroadcaster.KEY_RELATIVE_FILENAME));
        assertEquals(-13, actions("DLC_FILE_ERROR").get(0).getIntExtra(ServiceBroadcaster.KEY_ERROR_CODE, 0));
        assertEquals(-12, actions("DLC_FILE_ERROR").get(1).getIntExtra(ServiceBroadcaster.KEY_ERROR_CODE, 0));
        // A 404 is fetched once with no retry. A checksum mismatch (-12) is fetched once plus
        // ALLOWED_FILES_RETRIES times, and the bad copy is not left on disk.
        assertEquals(1, server.requests.stream().filter(p -> p.endsWith("gone.txt")).count());
        assertEquals(1 + DLCElementsHandler.ALLOWED_FILES_RETRIES, server.requests.stream().filter(p -> p.endsWith("bad.txt")).count());
        assertFalse(new File(Tools.getExternalDLCPath(app), "bad.txt").exists());
    }

    @Test
    public void badDlcDataIsAnInitError() {
        // DLC data holding only an id fails before any request is made.
        start("{\"id\":\"broken\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("DLC_INIT_ERROR"), eventNames(null));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void higherPriorityDlcPausesTheActiveOneAndGoesFirst() throws Exception {
        serve("low", "low.txt", "l");
        serve("high", "high.txt", "h");
        serve("peek", "peek.txt", "p");
        // Holding low's only file keeps low mid-download when high (priority 5) and peek (priority
        // 9, manifest only) arrive in one start call.
        server.holdPath = "/1.0/low/low.txt";
        start(dlc("low", 0, false, false));
        awaitHeld();

        start(dlc("high", 5, false, false), dlc("peek", 9, false, true));
        // Three manifests (low, high, peek) are ready while low's file is still held.
        await("DLC_MANIFEST_READY", 3);
        server.release.countDown();
        await("DLC_STOP", 1);

        List<String> finished = new ArrayList<>();
        for (Intent intent : actions("DLC_FINISH")) {
            finished.add(intent.getStringExtra(ServiceBroadcaster.KEY_DLC_ID));
        }
        // The higher number goes first: peek finishes, then high, and low resumes only after both.
        // peek's file is never requested because it is manifest only.
        assertEquals(List.of("peek", "high", "low"), finished);
        assertFalse(server.requests.contains("/1.0/peek/peek.txt"));
        assertEquals("l", read("low.txt"));
    }

    @Test
    public void filePrioritiesSentByTheGameReorderTheWaitingFiles() throws Exception {
        serve("pack", "a.txt", "1", "b.txt", "2", "c.txt", "3");
        // Binding returns this service's binder, so the connection the downloader binds reaches
        // the same service that start then feeds. start reuses this service because the field is
        // already set.
        service = Robolectric.buildService(DownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloaderService.class), service.get().onBind(null));
        // With c.txt at -1 and the other files having no entry, the expected order below puts
        // c.txt ahead of a.txt and b.txt.
        priorities.put("pack", new HashMap<>(Map.of("c.txt", FileDownloadPriority.create("c.txt", -1))));
        // Holding the manifest keeps any file from being queued until the priority update has been
        // handled on the main looper by the idle after awaitHeld.
        server.holdPath = "/1.0/pack/manifest.json";
        start(dlc("pack", 0, false, false));
        downloader.updateFilesPriority();
        awaitHeld();
        shadowOf(Looper.getMainLooper()).idle();
        server.release.countDown();
        await("DLC_STOP", 1);

        // Without the update, files would follow manifest order a, b, c.
        assertEquals(List.of("/1.0/pack/manifest.json", "/1.0/pack/c.txt", "/1.0/pack/a.txt", "/1.0/pack/b.txt"), server.requests);
    }

    @Test
    public void losingTheNetworkPausesTheDlcAndItsReturnResumesIt() throws Exception {
        serve("pack", "a.txt", "1", "b.txt", "2");
        server.holdPath = "/1.0/pack/a.txt";
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(77);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        start(dlc("pack", 0, false, false));
        // Takes the first network callback registered, which start must have caused; the test then
        // calls it directly to stage wifi coming and going.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // The shadow's default networks are cleared and a connected wifi with the wifi transport
        // is added, so whatever the service checks on onAvailable sees wifi.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        callback.onAvailable(wifi);
        awaitHeld();

        // With the network lost while a.txt is held, a.txt still completes.
        shadowOf(connectivity).clearAllNetworks();
        callback.onLost(wifi);
        server.release.countDown();
        await("DLC_FILE_READY", 1);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // During the 500 ms wait b.txt is not requested, so the DLC has paused between files.
        assertFalse(server.requests.contains("/1.0/pack/b.txt"));

        // Wifi returns and the paused DLC fetches b.txt and finishes.
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        callback.onAvailable(wifi);
        await("DLC_STOP", 1);
        assertEquals("2", read("b.txt"));
    }

    @Test
    public void nextRunKeepsVerifiedFilesRemovesDroppedOnesAndStaysInsideTheDlcFolder() throws Exception {
        serve("pack", "keep.txt", "k", "drop.txt", "d");
        start(dlc("pack", 0, false, false));
        await("DLC_STOP", 1);
        server.requests.clear();

        // The second manifest keeps keep.txt, drops drop.txt and adds a name that climbs out of
        // the DLC folder; forceUpdate is true for this run.
        serve("pack", "keep.txt", "k", "../outside.txt", "o");
        server.files.remove("/1.0/pack/drop.txt");
        start(dlc("pack", 0, true, false));
        await("DLC_STOP", 2);

        // Only the manifest is fetched: keep.txt matches its checksum and is kept, and
        // ../outside.txt is neither requested nor written above the DLC folder.
        assertEquals(List.of("/1.0/pack/manifest.json"), server.requests);
        assertTrue(new File(Tools.getExternalDLCPath(app), "keep.txt").exists());
        assertFalse(new File(Tools.getExternalDLCPath(app), "drop.txt").exists());
        assertFalse(new File(Tools.getExternalDLCBasePath(app), "outside.txt").exists());
    }

    @Test
    public void serviceMovesDlcFilesToExternalStorageWhenMigrationToolSaysSo() throws Exception {
        // Three things let service creation move dlc/old.txt to the same relative path on external
        // storage: a file in the internal dlc folder, the preference value, and the granted
        // permission with an existing external folder.
        File internal = new File(app.getFilesDir(), "dlc/old.txt");
        internal.getParentFile().mkdirs();
        Files.write(internal.toPath(), "old".getBytes());
        app.getSharedPreferences("dlc-preferences", Context.MODE_PRIVATE).edit().putString("mSOV", "18").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Tools.getExternalStorage(app).getParentFile().mkdirs();

        Robolectric.buildService(DownloaderService.class).create();

        assertFalse(internal.exists());
        assertEquals("old", new String(Files.readAllBytes(new File(Tools.getExternalStorage(app), "dlc/old.txt").toPath())));
    }
}
