/*
 * Checks the Localytics push code against the Localytics stubs, reading results from Robolectric's
 * ShadowLog. Config logs its initialization and registers for push, and PushHandler, given a push
 * message, logs its receipt and campaign and posts one notification that carries the message text.
 */
package com.soldalix.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.lorletix.cinemaframework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void registerPushReadsTheProjectIdFromTheManifest() {
        // MainActivity is set up before Config runs; the first line logged under Config.TAG must
        // then be Initialization.
        Robolectric.buildActivity(MainActivity.class).setup();
        Config.Initialization();
        Config.RegisterToPush();
        assertEquals("Initialization", ShadowLog.getLogsForTag(Config.TAG).get(0).msg);
        // The Localytics stub writes registerPush(id) to the log, so this line shows which project
        // id was passed.
        assertEquals("registerPush(123456789012)", ShadowLog.getLogsForTag("Localytics").get(0).msg);
    }

    @Test
    public void pushHandlerLogsTheCampaignAndShowsTheNotification() {
        PushHandler handler = Robolectric.setupService(PushHandler.class);
        Bundle data = new Bundle();
        data.putString("message", "New film tonight");
        data.putString("campaign", "c1");
        // The bundle's message key becomes the notification text and its campaign key is expected
        // to show up in the log.
        handler.onMessageReceived("sender", data);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PushHandler");
        assertEquals("Received Push Notification.", logs.get(0).msg);
        // The second log line must contain campaign=c1, the campaign value from the bundle.
        assertTrue(logs.get(1).msg.contains("campaign=c1"));
        NotificationManager manager = (NotificationManager) handler.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification is posted, and its text is the message value.
        assertEquals(1, notifications.size());
        assertEquals("New film tonight", shadowOf(notifications.get(0)).getContentText());
    }
}
