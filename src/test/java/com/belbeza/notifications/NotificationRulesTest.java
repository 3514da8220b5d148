/*
 * Checks the notification data rules. The wrapper chooses its title and body keys from a version
 * marker and a local flag. A built notification must survive both an intent bundle and stored
 * JSON. Reading the launch notification prunes expired entries from the
 * scheduledLocalNotifications preferences. Customization JSON must round-trip, and it counts as
 * simple only when it holds just layout and background entries. Each test builds its own objects,
 * and only the pruning test goes through the manager and the application's preferences.
 */
package com.belbeza.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.belbeza.gs.plugin.storekit.GameContext;
import com.belbeza.notifications.container.ExtraParams;
import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.notifications.customization.CustomizationParams;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    /**
     * Customization JSON shared by two tests. It has two collapsed entries (layout and background)
     * and one expanded text entry, so getSize is expected to be 3. The extra text entry is why it
     * is not a simple customization.
     */
    private static final String CUSTOM = "{\"collapsed\":[{\"id\":\"layout\",\"type\":\"layout\",\"value\":\"jc_cnlc\"},"
            + "{\"id\":\"background\",\"type\":\"text\",\"value\":\"#000000\"}],"
            + "\"expanded\":[{\"id\":\"text_1\",\"type\":\"text\",\"value\":\"Hi\",\"color\":\"#ff0000\"}]}";

    @Test
    public void wrapperReadsVersionedKeysForVersionOneOrLocalNotificationsOnly() {
        // With version 1 the wrapper fills alertTitle from the title key, so the stale alertTitle
        // value "old" is ignored.
        Map<String, Object> versioned = new HashMap<>(Map.of("version", 1, "title", "T", "subtitle", "S", "alertTitle", "old"));
        assertEquals("T", new NotificationWrapper(versioned, false).container.alertTitle);
        // Without a version the legacy alertTitle and alertBody keys win over title when the local
        // flag is false.
        Map<String, Object> legacy = new HashMap<>(Map.of("title", "T", "alertTitle", "A", "alertBody", "B"));
        assertEquals("A", new NotificationWrapper(legacy, false).container.alertTitle);
        assertEquals("B", new NotificationWrapper(legacy, false).container.alertBody);
        // Passing true as the second argument makes the wrapper read title even though no version
        // is present.
        assertEquals("T", new NotificationWrapper(legacy, true).container.alertTitle);

        // The same rule holds for intent extras: alertTitle wins until a version is added.
        Intent intent = new Intent().putExtra("title", "T").putExtra("alertTitle", "A");
        assertEquals("A", new NotificationWrapper(intent).container.alertTitle);
        // putExtra returns the same intent, so this adds version 1 to the intent used above, and
        // the wrapper switches to reading title.
        assertEquals("T", new NotificationWrapper(intent.putExtra("version", 1)).container.alertTitle);
    }

    @Test
    public void notificationKeepsItsIdAndContentThroughBundleAndStoredJson() {
        ExtraParams extras = new ExtraParams();
        // The badge count is given as the string "4" and must come back as the integer 4 from both
        // copies.
        extras.badgeCount = "4";
        NotificationWrapper built = new NotificationWrapper("Title", "Body", "news", 123456789L, "{\"a\":1}", "bundle", extras,
                CustomizationParams.deserialize(JsonParser.parseString(CUSTOM)));

        // One copy travels through toBundle into intent extras, the other through stringify and
        // the String constructor. Both must keep the id, fire date, user info, badge and
        // customization.
        NotificationModel fromBundle = new NotificationWrapper(new Intent().putExtras(built.toBundle())).container;
        NotificationModel fromJson = new NotificationWrapper(built.stringify()).container;
        for (NotificationModel copy : new NotificationModel[]{fromBundle, fromJson}) {
            assertEquals(built.container.getId(), copy.getId());
            assertEquals("Title", copy.alertTitle);
            assertEquals("Body", copy.alertBody);
            assertEquals(123456789L, copy.fireDate);
            assertEquals("{\"a\":1}", copy.userInfo);
            assertEquals(4, copy.badgeCount);
            assertTrue(copy.isCustomized());
        }
        // Only the bundle copy is checked for its channel id.
        assertEquals("news", fromBundle.channelId);
    }

    @Test
    public void expiredStoredNotificationsArePruned() {
        Application app = RuntimeEnvironment.getApplication();
        UnityNotificationManager manager = new UnityNotificationManager(new GameContext(), 1L);
        manager.setChannelGroup("{\"channelId\":\"news\",\"name\":\"News\"}");
        // A delay of -1000 ms puts this fire time one second in the past, while 60000 puts the
        // next one a minute ahead.
        int old = manager.setNotification(-1000, "Old", "Body", null, "news", null, null, null);
        int fresh = manager.setNotification(60000, "New", "Body", null, "news", null, null, null);
        // The test expects this read of the launch notification to drop the expired entry from
        // storage and keep the future one.
        manager.getNotification();

        Map<String, ?> stored = app.getSharedPreferences("scheduledLocalNotifications", 0).getAll();
        assertFalse(stored.containsKey(Integer.toString(old)));
        assertTrue(stored.containsKey(Integer.toString(fresh)));
    }

    @Test
    public void customizationRoundTripsAndIsSimpleWithOnlyLayoutAndBackground() {
        CustomizationParams params = CustomizationParams.deserialize(JsonParser.parseString(CUSTOM));
        // The comparison is between parsed Gson elements rather than strings, so whitespace in
        // CUSTOM does not affect it.
        assertEquals(JsonParser.parseString(CUSTOM), params.serialize());
        assertEquals(3, params.getSize());
        assertFalse(params.definesSimpleCustomization());

        // Holds only layout and background, with an empty expanded list. The background entry has
        // no type, and this still counts as simple.
        String simple = "{\"collapsed\":[{\"id\":\"layout\",\"type\":\"layout\",\"value\":\"jc_cnlc\"},{\"id\":\"background\",\"value\":\"#000\"}],"
                + "\"expanded\":[]}";
        assertTrue(CustomizationParams.deserialize(JsonParser.parseString(simple)).definesSimpleCustomization());
    }
}
