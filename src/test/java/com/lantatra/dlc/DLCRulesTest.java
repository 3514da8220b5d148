package com.lantatra.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lantatra.dlc.exceptions.DLCDataDeserializationException;
import com.lantatra.dlc.service.DownloaderService;
import com.lantatra.dlc.service.ServiceBroadcaster;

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
        DLCData data = DLCData.deserialize(new DLCData(null, null, 3, true, false).toString());
        assertEquals(DLCData.DEFAULT_ID, data.getId());
        assertEquals("{}", data.getConfig());
        assertEquals(3, data.getPriority());
        assertTrue(data.mustForceUpdate());

        DLCDataDeserializationException error = assertThrows(DLCDataDeserializationException.class,
                () -> DLCData.deserialize("{\"id\":\"x\",\"c\":\"{}\",\"p\":\"high\",\"fU\":true,\"fMO\":false}"));
        assertTrue(error.getMessage().startsWith("While de-serializing"));
        assertThrows(DLCDataDeserializationException.class, () -> DLCData.deserialize("not json"));
    }

    @Test
    public void fatalErrorWithoutAMessageIsLoggedAndBroadcast() {
        DownloaderService service = Robolectric.buildService(DownloaderService.class).get();
        new ServiceBroadcaster(service).fatalError("com.lantatra.dlc.DLC_MANIFEST_ERROR", null, -1, "pack");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GS-Plugin");
        assertEquals("null", logs.get(logs.size() - 1).msg);
        assertEquals("pack", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getStringExtra(ServiceBroadcaster.KEY_DLC_ID));
    }

    @Test
    public void sharedDelayBacksOffPerKindUntilReset() {
        SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
        SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
        assertEquals(0, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
        assertEquals(SharedDelayHandler.BASE_DELAY, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
        assertEquals(2 * SharedDelayHandler.BASE_DELAY, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
        assertEquals(0, SharedDelayHandler.getNextDelay(SharedDelayHandler.MANIFEST));
        for (int i = 0; i < 20; i++) {
            SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES);
        }
        assertEquals(SharedDelayHandler.MAX_DELAY, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));

        SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
        assertEquals(0, SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES));
    }
}
