/*
 * Covers the DLC helpers one at a time. DLCData serialization is checked for its defaults and for
 * how it rejects bad input. The broadcaster's fatal-error path is run with a null message.
 * DLCManifest must build its download URL when the app has no meta-data. SharedDelayHandler's
 * per-kind backoff keeps static state, so its test resets both kinds before checking.
 */
package com.lantatra.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.lantatra.dlc.exceptions.DLCDataDeserializationException;
import com.lantatra.dlc.service.DownloaderService;
import com.lantatra.dlc.service.ServiceBroadcaster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DLCRulesTest {

    @Test
    public void dlcDataRoundTripsAndRefusesBadInput() throws Exception {
        // A null id and config fall back to DEFAULT_ID and an empty JSON object. Priority and
        // force-update must survive the trip through toString.
        DLCData data = DLCData.deserialize(new DLCData(null, null, 3, true, false).toString());
        assertEquals(DLCData.DEFAULT_ID, data.getId());
        assertEquals("{}", data.getConfig());
        assertEquals(3, data.getPriority());
        assertTrue(data.mustForceUpdate());

        // A priority given as the string "high" instead of a number is wrapped in the library's
        // exception, with a message starting "While de-serializing". Text that is not JSON is
        // refused the same way.
        DLCDataDeserializationException error = assertThrows(DLCDataDeserializationException.class,
                () -> DLCData.deserialize("{\"id\":\"x\",\"c\":\"{}\",\"p\":\"high\",\"fU\":true,\"fMO\":false}"));
        assertTrue(error.getMessage().startsWith("While de-serializing"));
        assertThrows(DLCDataDeserializationException.class, () -> DLCData.deserialize("not json"));
    }

    @Test
    public void fatalErrorWithoutAMessageIsLoggedAndBroadcast() {
        DownloaderService service = Robolectric.buildService(DownloaderService.class).get();
        // A null message is logged under the GS-Plugin tag as the text "null", and the broadcast
        // still carries the DLC id.
        new ServiceBroadcaster(service).fatalError("com.lantatra.dlc.DLC_MANIFEST_ERROR", null, -1, "pack");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GS-Plugin");
        assertEquals("null", logs.get(logs.size() - 1).msg);
        assertEquals("pack", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getStringExtra(ServiceBroadcaster.KEY_DLC_ID));
    }

    @Test
    public void manifestTakesItsServerFromConfigWithoutMetaDataAndKeepsAVersionWithoutADot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "7";
        info.applicationInfo.metaData = null;
        DownloaderService service = Robolectric.buildService(DownloaderService.class).get();
        DLCManifest manifest = new DLCManifest(app, new ServiceBroadcaster(service), "pack",
                new JSONObject().put("baseUrl", "http://localhost/dlc/"), true, null);
        assertEquals("http://localhost/dlc/7/pack/", manifest.getDLCUrl());
    }

    @Test
    public void sharedDelayBacksOffPerKindUntilReset() {
        // Both kinds are reset first because the state is static. After a reset, FILES returns 0,
        // then BASE_DELAY, then twice BASE_DELAY, while MANIFEST keeps its own count and still
        // starts at 0.
        SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
        SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
        assertEquals(0, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
        assertEquals(SharedDelayHandler.BASE_DELAY, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
        assertEquals(2 * SharedDelayHandler.BASE_DELAY, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
        assertEquals(0, SharedDelayHandler.getNextDelay(SharedDelayHandler.MANIFEST));
        // Twenty more calls push FILES past its cap, so the next delay is clamped at MAX_DELAY.
        for (int i = 0; i < 20; i++) {
            SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES);
        }
        assertEquals(SharedDelayHandler.MAX_DELAY, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));

        // A reset brings FILES back to a first delay of 0.
        SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
        assertEquals(0, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
    }
}
