/*
 * Checks the scheduled local-notification path. Each test broadcasts an intent straight to
 * LocalNotificationReceiver, waits for the notification it posts, and then inspects title, text,
 * icon, tap intent and action buttons. Before each test the game's launcher is installed, a
 * loopback StatsServer is started, and MyPrefs is filled with the player details and the
 * STATS_SERVER_ADDRESS that StatModel's upload uses. After each test the server is stopped. Stats
 * are checked by waiting on the server for a post.
 */
package com.prilefen.notificationandroidhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.prilefen.Game;
import com.prilefen.StatsServer;
import com.prilefen.UnityMessages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private StatsServer stats;

    @Before
    public void theGameIsInstalledAndHasWrittenItsPrefs() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Game.installLauncher(app, Game.PACKAGE);
        stats = new StatsServer();
        // The keys match the fields StatModel adds to statDisplay, and STATS_SERVER_ADDRESS points
        // the upload at this test's server. commit writes synchronously, so the values are stored
        // before any broadcast is sent.
        app.getSharedPreferences("MyPrefs", 0).edit()
                .putString("os", "android").putString("pid", "42").putString("country", "IN")
                .putString("city", "Pune").putString("isp", "net").putString("clientVersion", "1.2")
                .putString("sessionId", "s9").putString("STATS_SERVER_ADDRESS", stats.address()).commit();
    }

    @After
    public void stopTheStatsServer() {
        // Each test starts its own server on a fresh loopback port, so this one is stopped here.
        stats.close();
    }

    /** The game's scheduled intent reaches the receiver; its notification is posted on the main looper. */
    private Notification theGameSchedules(Intent intent, int id) throws Exception {
        // An explicit component delivers the broadcast to the receiver without any intent filter.
        app.sendBroadcast(intent.setComponent(new ComponentName(app, LocalNotificationReceiver.class)));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted only after createNotification's execute finishes. The loop
        // therefore idles the main looper and sleeps 25 ms up to 200 times, about five seconds,
        // before failing, looking the notification up by the intent's id.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(notifications).getNotification(id);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(25);
        }
        fail("notification " + id + " was not posted");
        // This line is never reached because fail throws; the return only satisfies the method's
        // type.
        return null;
    }

    @Test
    public void aScheduledNotificationIsPostedCountedAndItsActionsReachUnity() throws Exception {
        // A launcher in the app's own package is what the foreground action brings up, checked at
        // the end.
        ComponentName gameActivity = Game.installLauncher(app, app.getPackageName());
        ArrayList<NotificationAction> actions = new ArrayList<>();
        // One foreground action and one background action, both aimed at
        // NotifObj.OnNotificationAction.
        actions.add(new NotificationAction("play", "Play", "", true, "NotifObj", "OnNotificationAction"));
        actions.add(new NotificationAction("later", "Later", "", false, "NotifObj", "OnNotificationAction"));
        Bundle actionsBundle = new Bundle();
        // The list goes under "actions" inside the "actionsBundle" extra, and NotificationAction's
        // CREATOR rebuilds it on the reading side.
        actionsBundle.putParcelableArrayList("actions", actions);

        Notification notification = theGameSchedules(new Intent()
                .putExtra("id", 7).putExtra("title", "Daily bonus").putExtra("message", "Collect your coins")
                .putExtra("s_icon", "notification_icon").putExtra("bundle", Game.PACKAGE)
                .putExtra("notifMsg", "{\"reward\":\"coins\"}")
                .putExtra("notifMetaData", "{\"statDisplay\":{\"k\":\"daily\"}}")
                .putExtra("actionsBundle", actionsBundle), 7);

        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Collect your coins", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap opens the package named in "bundle". notificationData is notifMsg's JSON with
        // the whole notifMetaData string added under "notifMetaData".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Game.PACKAGE, tap.getComponent().getPackageName());
        JSONObject notificationData = new JSONObject(tap.getStringExtra("notificationData"));
        assertEquals("coins", notificationData.getString("reward"));
        assertEquals("{\"statDisplay\":{\"k\":\"daily\"}}", notificationData.getString("notifMetaData"));

        // statDisplay's single key k comes first, followed by the seven prefs in the order
        // SendStat puts them, posted under the path /stats/s of the test server. nextPost waits up
        // to ten seconds.
        assertEquals("/stats/s {\"k\":\"daily\",\"os\":\"android\",\"pid\":\"42\",\"country\":\"IN\",\"city\":\"Pune\","
                + "\"isp\":\"net\",\"clientVersion\":\"1.2\",\"sessionId\":\"s9\"}", stats.nextPost(10));

        assertEquals(2, notification.actions.length);
        assertEquals("Play", notification.actions[0].title.toString());
        // Each action intent reaches LocalNotificationActionHandler, which messages Unity with the
        // action's identifier; the order of sends is the order of messages.
        notification.actions[0].actionIntent.send();
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("NotifObj.OnNotificationAction(play)", "NotifObj.OnNotificationAction(later)"),
                UnityMessages.received());
        // Only the foreground action starts an activity, so exactly one start is recorded and the
        // next lookup is null.
        assertEquals(gameActivity, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutStatDisplayNoStatIsSentAndAMessageThatIsNotJsonIsHandedOnUnchanged() throws Exception {
        Notification notification = theGameSchedules(new Intent()
                .putExtra("id", 8).putExtra("title", "Hi").putExtra("message", "There")
                .putExtra("s_icon", "notification_icon").putExtra("bundle", Game.PACKAGE)
                .putExtra("notifMsg", "plain words").putExtra("notifMetaData", "{\"other\":1}"), 8);

        // notifMsg is not JSON, so it is handed on as notificationData unchanged. notifMetaData
        // has no statDisplay, so the server receives nothing in the two seconds waited.
        assertEquals("plain words", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notificationData"));
        assertNull(stats.nextPost(2));
    }

    @Test
    public void withoutSIconOrNotifMsgTheNotificationIsStillPostedWithThePluginsIcon() throws Exception {
        Notification notification = theGameSchedules(new Intent()
                .putExtra("id", 9).putExtra("title", "Hi").putExtra("message", "There")
                .putExtra("bundle", Game.PACKAGE).putExtra("notifMetaData", "{}"), 9);

        // With no s_icon, the small icon falls back to the plug-in's notification_icon drawable.
        // With no notifMsg, the tap intent has no notificationData extra.
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notificationData"));
    }
}
