/*
 * Checks MFMessageListenerService from the point where it is handed an FCM data message or a new
 * token. Before each test the WorkManager initializer provider is set up, the service is created,
 * the game's launcher is installed, and the game's process is listed as cached, so it counts as
 * background unless a test changes that. fcmDelivers calls onMessageReceived and waits until a new
 * MyWorker run finishes. Each test then inspects posted notifications, tap-intent extras,
 * broadcasts, stats posts to a loopback server or the messages Unity got.
 */
package com.prilefen.notificationandroidhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.PushConstants;
import com.google.firebase.messaging.RemoteMessage;
import com.prilefen.Game;
import com.prilefen.StatsServer;
import com.prilefen.UnityMessages;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MFMessageListenerServiceTest {
    private static final String GAME = Game.PACKAGE;
    private Application app;
    private MFMessageListenerService service;

    @Before
    public void androidStartsTheProviderAndFcmTheService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The initializer provider is set up under its authority before the service is built and
        // before any WorkManager.getInstance call.
        Robolectric.setupContentProvider(MyWorkManagerInitializer.class, "com.prilefen.notificationandroidhandler.workmanager-init");
        service = Robolectric.buildService(MFMessageListenerService.class).create().get();
        Game.installLauncher(app, GAME);
        gameRunsWith(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /**
     * Lists a single running process named after the game's package with the given importance.
     * Tests switch between background and foreground only through this value.
     */
    private void gameRunsWith(int importance) {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(GAME, 1, new String[] {GAME});
        game.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** FCM hands the service a data message; then WorkManager runs MyWorker to its end. */
    private void fcmDelivers(Map<String, String> data) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        // Work IDs already under the unique name "MyWorker" are noted first, so a finished run
        // from an earlier delivery in the same test cannot end the wait. Only a new ID in a
        // finished state ends it.
        Set<UUID> earlier = new HashSet<>();
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork("MyWorker").get()) {
            earlier.add(info.getId());
        }
        service.onMessageReceived(new RemoteMessage.Builder("game@fcm.example").setData(data).build());
        // Up to 200 rounds of idling the main looper and sleeping 50 ms, about ten seconds, before
        // failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (WorkInfo info : workManager.getWorkInfosForUniqueWork("MyWorker").get()) {
                if (!earlier.contains(info.getId()) && info.getState().isFinished()) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("MyWorker did not run");
    }

    @Test
    public void setUpMakesTheDefaultChannelAndStoresThePackageName() {
        // After setup the channel "default" exists without any call from the test.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default"));

        MFMessageListenerService.Initialize(GAME);
        // Initialize stores the package name under "packageNameOfApp" in the default shared
        // preferences.
        assertEquals(GAME, PreferenceManager.getDefaultSharedPreferences(app).getString("packageNameOfApp", null));
    }

    @Test
    public void aDataMessageInTheBackgroundIsPostedOpensTheGameAndIsCounted() throws Exception {
        try (StatsServer stats = new StatsServer()) {
            // Here the stats address comes from the STATS_SERVER_ADDRESS system property. It
            // points at the loopback server and is cleared in finally, so later tests see no
            // address.
            System.setProperty("STATS_SERVER_ADDRESS", stats.address());
            fcmDelivers(Map.of("type", "3", "title", "Your turn", "body", "Come back", "param1", "room7",
                    "stats", "{\"pid\":\"42\",\"k\":\"a\",\"p\":\"b\",\"c\":\"c\",\"f\":\"d\",\"g\":\"e\"}"));

            // Type "3" is posted under id 103, just as type "5" is posted under 105 in the next
            // test.
            Notification notification = notifications().getNotification(103);
            assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(GAME, tap.getComponent().getPackageName());
            // The tap intent carries the keys of PN_INTENT_DATA_KEYS. body arrives as text,
            // notifType is "push", a param missing from the data (param2) is "", and isProcessed
            // is "false".
            assertEquals("3", tap.getStringExtra("type"));
            assertEquals("Come back", tap.getStringExtra("text"));
            assertEquals("push", tap.getStringExtra("notifType"));
            assertEquals("room7", tap.getStringExtra("param1"));
            assertEquals("", tap.getStringExtra("param2"));
            assertEquals("false", tap.getStringExtra("isProcessed"));
            // extraData is the stats JSON rewritten. pid, k and g are kept, and k's value is also
            // copied to type. p is renamed path and c is renamed trackingData, while f is dropped.
            // Both sides are reparsed before comparing.
            assertEquals(new JSONObject("{\"pid\":\"42\",\"k\":\"a\",\"g\":\"e\",\"type\":\"a\",\"path\":\"b\",\"trackingData\":\"c\"}").toString(),
                    new JSONObject(tap.getStringExtra("extraData")).toString());

            String post = stats.nextPost(10);
            // The stats line is the pid, then a fixed "gplay|push_notif_display,1" part, then the
            // values of k, p, c, f and g in that order. It ends with trailing digits, which the
            // pattern checks only as digits.
            assertTrue(post, post.matches("/stats/s 42,gplay\\|push_notif_display,1,a,b,c,d,e,\\d+"));
        } finally {
            System.clearProperty("STATS_SERVER_ADDRESS");
        }
    }

    @Test
    public void aV2MessageTakesItsViewFromPnViewInfoAndNeedsATitleOrABody() throws Exception {
        // With pn_v2 set (here "TRUE"), the view comes from pnViewInfo rather than the top-level
        // title and body. expandable "true" puts the body into the big text.
        fcmDelivers(Map.of("type", "5", "pn_v2", "TRUE", "title", "top", "body", "top",
                "pnViewInfo", "{\"title\":\"T2\",\"body\":\"B2\",\"expandable\":\"true\"}"));
        Notification notification = notifications().getNotification(105);
        assertEquals("T2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B2", notification.extras.getString(Notification.EXTRA_BIG_TEXT));

        // Lowercase "true" is also read as v2, so an empty pnViewInfo leaves no title or body, and
        // nothing is posted despite the top-level ones. Type 7 has neither a title nor a body at
        // all.
        fcmDelivers(Map.of("type", "6", "pn_v2", "true", "title", "top", "body", "top", "pnViewInfo", "{}"));
        fcmDelivers(Map.of("type", "7", "param1", "no title, no body"));
        assertNull(notifications().getNotification(106));
        assertNull(notifications().getNotification(107));
    }

    @Test
    public void inTheForegroundThePayloadGoesToTheGameAsABroadcastThatStaysInTheApp() throws Exception {
        // A foreground game gets no notification; the payload travels as a broadcast instead.
        gameRunsWith(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        fcmDelivers(Map.of("type", "3", "title", "Your turn", "body", "Come back"));

        assertEquals(0, notifications().size());
        // If several MOD_NOTIFY broadcasts were sent, the last one is kept.
        Intent broadcast = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.prilefen.mf.unityextendedactivity.MOD_NOTIFY".equals(intent.getAction())) {
                broadcast = intent;
            }
        }
        // The broadcast is limited to the app's own package. It carries "MFSDK",
        // "OnFirebaseMessageService" and the data as JSON holding exactly the three keys sent.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("MFSDK", broadcast.getStringExtra("s1"));
        assertEquals("OnFirebaseMessageService", broadcast.getStringExtra("s2"));
        JSONObject payload = new JSONObject(broadcast.getStringExtra("s3"));
        assertEquals(3, payload.length());
        assertEquals("3", payload.getString("type"));
        assertEquals("Your turn", payload.getString("title"));
        assertEquals("Come back", payload.getString("body"));
    }

    @Test
    public void aCleverTapPayloadGoesToCleverTapsRenderer() throws Exception {
        // With wzrk_pn set, the message goes to CleverTap, which renders its own notification from
        // nt. The plug-in's id 103 stays empty even though type "3" is present.
        CleverTapAPI.changeCredentials("TEST-ACC-1", "TEST-TOKEN");
        CleverTapAPI.getDefaultInstance(app);
        fcmDelivers(Map.of("wzrk_pn", "true", "wzrk_acct_id", "TEST-ACC-1", "nt", "From CleverTap", "nm", "Its body",
                "type", "3", "title", "Your turn", "body", "Come back"));

        // CleverTap's notification may arrive later, so the loop waits up to 100 rounds of 50 ms
        // for any notification.
        for (int i = 0; i < 100 && notifications().size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(notifications().getNotification(103));
        assertEquals(1, notifications().size());
        assertEquals("From CleverTap", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aNewTokenGoesToCleverTapAndToUnity() throws Exception {
        CleverTapAPI.changeCredentials("TEST-ACC-1", "TEST-TOKEN");
        // Unity gets the new token at once through MFSDK.OnFCMTokenUpdate. CleverTap stores it
        // later, so the loop waits up to five seconds for it.
        service.onNewToken("fcm-token-1");
        assertEquals(List.of("MFSDK.OnFCMTokenUpdate(fcm-token-1)"), UnityMessages.received());
        CleverTapAPI cleverTap = CleverTapAPI.getDefaultInstance(app);
        for (int i = 0; i < 100 && cleverTap.getDevicePushToken(PushConstants.PushType.FCM) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("fcm-token-1", cleverTap.getDevicePushToken(PushConstants.PushType.FCM));
    }

    @Test
    public void onlyACachedNonEmptyTokenIsSentToUnity() {
        // An empty cached token sends nothing, and a non-empty one goes to
        // MFSDK.OnFirebaseServiceToken, so Unity gets exactly one message.
        MFMessageListenerService.token = "";
        MFMessageListenerService.SendTokenToUnity();
        MFMessageListenerService.token = "fcm-token-2";
        MFMessageListenerService.SendTokenToUnity();
        assertEquals(List.of("MFSDK.OnFirebaseServiceToken(fcm-token-2)"), UnityMessages.received());
    }
}
