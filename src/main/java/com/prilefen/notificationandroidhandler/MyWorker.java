/*
 * Handles each FCM data message that MFMessageListenerService schedules through WorkManager.
 * doWork rebuilds the string map from the input data and routes it. CleverTap pushes are rendered
 * by CleverTap. Other messages go to Unity as an in-app broadcast when the app is in the
 * foreground; otherwise they become a system notification built from the payload, and a display
 * stat is sent through StatHelper. The notification's launch intent carries the payload keys
 * listed in CONSTANTS.PN_INTENT_DATA_KEYS. Its id comes from NOTIFID plus the message's "type".
 */
package com.prilefen.notificationandroidhandler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.clevertap.android.sdk.CleverTapAPI;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWorker extends Worker {
    private static final String LOG_TAG = "MyMFMLSWorker";
    static String FCM_LOG_TAG = "FCM_LOG_TAG";

    static NotificationChannel channel;

    public MyWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);

    }


    /**
     * Each value is cast to String, which holds for the input MFMessageListenerService builds.
     * Handling errors are caught in doOnMessageReceivedInWorker, so this always returns success
     * and WorkManager never retries a message.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.d(LOG_TAG, "Performing long running task in scheduled job");

        Data inputData = getInputData();
        Map<String, Object> inputValues = inputData.getKeyValueMap();

        Map<String, String> messageData = new HashMap<>();
        for (Map.Entry<String, Object> entry : inputValues.entrySet()) {
            messageData.put(entry.getKey(), (String) entry.getValue());
        }
        doOnMessageReceivedInWorker(messageData);

        return Result.success();
    }

    /**
     * Sent as a broadcast instead of a direct Unity call, kept inside this app. The receiver must
     * listen for this exact action and read the extras "s1" to "s3".
     */
    public void Modified_UnitySendMessage(String s1, String s2, String s3) {
        Intent intent = new Intent("com.prilefen.mf.unityextendedactivity.MOD_NOTIFY");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("s1", s1);
        intent.putExtra("s2", s2);
        intent.putExtra("s3", s3);
        getApplicationContext().sendBroadcast(intent);

    }

    private void doOnMessageReceivedInWorker(Map<String, String> messageData) {
        Context context;
        Log.d(LOG_TAG, FCM_LOG_TAG + "recieved notification");

        try {

            // An empty map does nothing.
            if (messageData.size() > 0) {
                Bundle extras = new Bundle();
                for (String key : messageData.keySet()) {
                    extras.putString(key, messageData.get(key));
                }

                context = getApplicationContext();
                // The account id comes from the payload's wzrk_acct_id, or "" when that key is
                // absent. Whether the instance is null only changes the log line below.
                CleverTapAPI instance = CleverTapAPI.getGlobalInstance(context, MFMessageListenerService.getAccountIdFromNotificationBundle(extras));
                // getNotificationInfo inspects the bundle to decide whether this is a CleverTap
                // push. Such pushes are rendered by CleverTapAPI.createNotification even when the
                // instance is null.
                if (CleverTapAPI.getNotificationInfo(extras).fromCleverTap) {
                    if (instance != null) {
                        Log.d(LOG_TAG, FCM_LOG_TAG + " API not null: " + "received notification from CleverTap: " +  extras.toString());
                    } else {
                        Log.d(LOG_TAG, FCM_LOG_TAG + "API null: " + "received notification from CleverTap: " + extras.toString());
                    }
                    CleverTapAPI.createNotification(context, extras);
                } else {
                    Log.d(LOG_TAG, FCM_LOG_TAG + "recieved notification for Firebase" + extras.toString());

                    // The foreground check uses the fixed packageNameOfApp constant, not the name
                    // Initialize stores in preferences.
                    boolean isUnityVisible = Utils.isInForground(context, MFMessageListenerService.packageNameOfApp);
                    if (isUnityVisible) {
                        // The whole map is sent as one JSON string: {"title":"Hi","body":"x"}
                        // arrives as extra "s3". No system notification is posted while the app is
                        // in the foreground.
                        Modified_UnitySendMessage("MFSDK", "OnFirebaseMessageService", new JSONObject(messageData).toString());
                    } else {
                        // create notification here as app in background
                        onMessageReceivedInBG(messageData);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure is logged only, and doWork still reports success.
            Log.d(LOG_TAG, FCM_LOG_TAG + "Error parsing FCM message", t);
        }

    }

    static void TestFunc(Context context) {
        Log.d(LOG_TAG, FCM_LOG_TAG + "TestFunc received notification data. p:" + MFMessageListenerService.getProcessName());
    }

    /**
     * WorkManager builds a new Worker for each run, so this starts at 100 for every message. The
     * id therefore depends only on "type": "3" gives 103 and a missing type gives 100. Two
     * messages with the same type replace each other's notification.
     */
    int NOTIFID = 100;

    /**
     * Posts UnitySendMessage onto the main looper instead of calling it from the worker thread.
     */
    void RunInUnity(String s1, String s2, String s3) {
        Context appContext = getApplicationContext();
        Handler handler = new Handler(appContext.getMainLooper());

        // Post the Runnable to the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This code runs on the main thread

                UnityPlayer.UnitySendMessage(s1, s2, s3);
            }
        });
    }


    /**
     * The stats step runs after the notification step even when no notification was posted, for
     * example when title and body are both empty.
     */
    private void onMessageReceivedInBG(Map<String, String> messageData) {
        JSONObject pnJson = new JSONObject(messageData);
        Log.d(LOG_TAG, "JSON_OBJECT " + pnJson);
        createNotificationForData(pnJson);
        statsFromPnData(pnJson);

    }

    /**
     * "stats" holds a JSON string. Its keys map as pid→pid (default "404"), k→trackingData,
     * p→path, c→country, f→platform and g→version. The event is fixed as push_notif_display with a
     * count of 1. An empty string returns early, and malformed JSON is printed and skipped.
     */
    private void statsFromPnData(JSONObject pnJson) {
        if (pnJson.has("stats")) {
            String statsText = pnJson.optString("stats", "");
            if (statsText.equals("")) {
                return;
            }
            try {
                JSONObject pnStats = new JSONObject(statsText);

                String pid, type, trackingData, path, country, platform, version;

                pid = pnStats.optString("pid", "404");
                type = "push_notif_display";
                trackingData = pnStats.optString("k", "");
                path = pnStats.optString("p", "");
                country = pnStats.optString("c", "");
                platform = pnStats.optString("f", "");
                version = pnStats.optString("g", "");
                int count = 1;

                StatHelper.countBG(pid, type, count, trackingData, path, country, platform, version);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void createNotificationForData(JSONObject json) {
        // optString returns "" for missing params, so this log never throws.
        Log.d(LOG_TAG, "JSON_OBJECT " + json.optString("param1") + ":" + json.optString("param2") + ":" + json.optString("param3") + ":" + json.optString("param4") + ":" + json.optString("param5"));
        try {
            Log.d(LOG_TAG, "JSON_OBJECT " + json);
            Context context = getApplicationContext();


            boolean isV2Pn, hasLargeIcon, hasPic, isBigText;
            JSONObject pnView;

            // A non-numeric type makes parseInt throw. The catch at the end then logs it, and no
            // notification is posted.
            if (json.has("type")) {
                NOTIFID += Integer.parseInt(json.getString("type"));
            }

            pnView = new JSONObject();

            // Boolean.parseBoolean accepts "true" in any case. In v2 mode, title, body and
            // expandable are read from the JSON string in pnViewInfo; otherwise they are read from
            // the top level.
            isV2Pn = (json.has("pn_v2") && Boolean.parseBoolean(json.getString("pn_v2")));

            // A v2 message without pnViewInfo leaves pnView empty. Title and body then stay "",
            // and the method returns without notifying.
            if (isV2Pn && json.has("pnViewInfo")) {
                pnView = new JSONObject(json.getString("pnViewInfo"));
            }
            String largeIconUrl = "";
            hasLargeIcon = (json.has("icon_url"));

            if (hasLargeIcon) {
                largeIconUrl = json.getString("icon_url");
            }

            String title = "";
            String text = "";

            if (isV2Pn && pnView.has("title")) {
                title = pnView.getString("title");
            } else if (!isV2Pn && json.has("title")) {
                title = json.getString("title");
            }

            if (isV2Pn && pnView.has("body")) {
                text = pnView.getString("body");
            } else if (!isV2Pn && json.has("body")) {
                text = json.getString("body");
            }

            // A message with neither a title nor a body posts nothing.
            if (title.equals("") && text.equals("")) {
                return;
            }

            String message_pic_url = "";
            hasPic = false;

            // pic_url is read only from pnView, so only v2 messages can get a big picture.
            if (pnView.has("pic_url")) {
                message_pic_url = pnView.getString("pic_url");
                Log.d(LOG_TAG, "Notification with big style at " + message_pic_url);
                hasPic = true;
            }

            isBigText = false;

            // Unlike pn_v2, expandable must be exactly "true"; "True" leaves big text off.
            if (isV2Pn && pnView.has("expandable")) {
                if (pnView.getString("expandable").equals("true")) {
                    Log.d(LOG_TAG, "Notification with big text1");
                    isBigText = true;
                }
            } else if (!isV2Pn && json.has("expandable")) {
                if (json.getString("expandable").equals("true")) {
                    Log.d(LOG_TAG, "Notification with big text2");
                    isBigText = true;
                }
            }

            //big picture or big text
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                hasPic = false;
                isBigText = false;
            }

            String packageNameOfApp = MFMessageListenerService.packageNameOfApp;
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageNameOfApp);
            // title, text and notifType are written back into json so that PN_INTENT_DATA_KEYS can
            // pick them up. Any listed key that is absent becomes an empty extra.
            json.put("title", title);
            json.put("text", text);
            json.put("notifType", "push");//for unity what type of notif is this
            // The flag is the string "false", not a boolean extra.
            launchIntent.putExtra("isProcessed", "false");
            for (int i = 0; i < CONSTANTS.PN_INTENT_DATA_KEYS.length; i++) {
                launchIntent.putExtra(CONSTANTS.PN_INTENT_DATA_KEYS[i], json.optString(CONSTANTS.PN_INTENT_DATA_KEYS[i], ""));
            }
            // The stats object is renamed before it is attached. For
            // {"pid":"7","k":"a","p":"b","c":"x","f":"y","g":"1"} the extra becomes
            // {"pid":"7","k":"a","g":"1","type":"a","path":"b","trackingData":"x"}: k stays and
            // gains a copy in type, and p, c and f are dropped.
            JSONObject statsJson = Utils.getJSONObject(json, "stats");
            if (statsJson != null) {
                statsJson.put("type", statsJson.optString("k", ""));
                statsJson.put("path", statsJson.optString("p", ""));
                statsJson.put("trackingData", statsJson.optString("c", ""));
                statsJson.remove("p");
                statsJson.remove("c");
                statsJson.remove("f");
                launchIntent.putExtra("extraData", statsJson.toString());
            }

            // This channel id must match the channel registered in
            // MFMessageListenerService.onCreate, or Android O and later will not show the
            // notification.
            NotificationCompat.Builder notfBuilder = new NotificationCompat.Builder(getApplicationContext(), MFMessageListenerService.channelName);

            PendingIntent pIntent = null;
            // FLAG_IMMUTABLE needs API 23. Below M there is no content intent. The request code is
            // the notification id, so with FLAG_UPDATE_CURRENT a notification that replaces another
            // takes over its intent, while notifications shown side by side keep their own extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pIntent = PendingIntent.getActivity(
                        context, NOTIFID, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notif;

            notfBuilder.setContentIntent(pIntent)
                    .setSmallIcon(Utils.getNotificationIcon())
                    .setContentTitle(title)
                    .setContentText(text);

            // Only one style applies, in this order: large icon, then big picture, then big text.
            // When icon_url is present, pic_url and expandable are ignored. The icon is downloaded
            // synchronously on the worker thread. A failed download still posts the notification,
            // just without the icon.
            if (hasLargeIcon) {
                try {
                    Log.d(LOG_TAG, "largeIconUrl url " + largeIconUrl);
                    try {
                        URL inputURL = new URL(largeIconUrl);

                        // The content is cast to InputStream, which is what HTTP responses return.
                        // Any other type throws a ClassCastException, which the catch below
                        // absorbs.
                        try (InputStream iconStream = (InputStream) inputURL.getContent()) {
                            Bitmap largeIcon = BitmapFactory.decodeStream(iconStream);
                            notfBuilder.setLargeIcon(largeIcon);
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();

                        }
                    } catch (MalformedURLException urlnotfEx) {
                        urlnotfEx.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                notif = notfBuilder.setAutoCancel(true).build();
            } else if (hasPic) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(title)
                        .setSummaryText(text);

                Log.d(LOG_TAG, "pic url " + message_pic_url);

                // If the picture cannot be fetched, the notification is still posted with the
                // big-picture style but without a picture.
                URL inputURL = null;
                try {
                    inputURL = new URL(message_pic_url);
                    Bitmap bmp = null;
                    try (InputStream picStream = (InputStream) inputURL.getContent()) {
                        bmp = BitmapFactory.decodeStream(picStream);
                        bigPictureStyle.bigPicture(bmp);
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                notif = notfBuilder.setAutoCancel(true)
                        .setStyle(bigPictureStyle)
                        .build();
            } else if (isBigText) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

                notif = notfBuilder.setAutoCancel(true)
                        .setStyle(bigTextStyle.bigText(text).setBigContentTitle(title))
                        .build();
            } else {
                notif = notfBuilder.setAutoCancel(true)
                        .build();
            }


            Log.d(LOG_TAG, "notify is called");
            // Reusing an id already on screen replaces that notification.
            notificationManager.notify(NOTIFID, notif);
        } catch (Exception ex) {
            // On any failure only the payload is logged, and nothing is posted.
            Log.e(LOG_TAG, "Error while creating notif " + json);
        }
    }


}
