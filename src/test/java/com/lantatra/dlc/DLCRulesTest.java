package com.lantatra.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lantatra.dlc.exceptions.DLCDataDeserializationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
