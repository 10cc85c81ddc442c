/*
 * An AsyncTask that downloads the image at params[0] in the background, then on the main thread
 * builds and posts a notification from the extras of the intent given at construction. Before
 * posting, onPostExecute starts a thread that sends the "statDisplay" stat from the notification
 * metadata, using session values from the "MyPrefs" preferences. The notification opens the bundle
 * package's launch activity with the message and metadata attached. Each action becomes a
 * broadcast PendingIntent built by buildActionIntent.
 */
package com.prilefen.notificationandroidhandler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class createNotification extends AsyncTask<String, Void, Bitmap> {

    /**
     * Carries every notification setting as extras; when it is null, onPostExecute posts nothing.
     */
    private Intent mIntent;
    private Context mContext;

    private String title;
    private String message;
    private String imageUrl;
    private int id;

    public createNotification(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    /**
     * Returns null when no URL is given, the download fails, or the data can't be decoded, in
     * which case decodeStream itself yields null.
     */
    @Override
    protected Bitmap doInBackground(String... params) {

        // execute must be called with at least one argument, since params[0] is read
        // unconditionally.
        if(params[0]!=null && params[0]!="") {

            URL url = null;
            try {
                url = new URL(params[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // The stream is closed before the finally block disconnects.
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return  null;
    }

    @Override
    protected void onPostExecute(Bitmap myBitmap) {

        super.onPostExecute(myBitmap);

        if(mIntent==null)
            return;

        // Defaults to 0; posting with an id already in use replaces that notification.
        int id = mIntent.getIntExtra("id", 0);
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        String ticker = mIntent.getStringExtra("ticker");
        String title = mIntent.getStringExtra("title");
        String message = mIntent.getStringExtra("message");
        String smallIcon = mIntent.getStringExtra("s_icon");
        String largeIcon = mIntent.getStringExtra("l_icon");
        String largeIconUrl = mIntent.getStringExtra("l_icon_url");
        int color = mIntent.getIntExtra("color", 0);
        String bundle = mIntent.getStringExtra("bundle");
        boolean sound = mIntent.getBooleanExtra("sound", false);
        String soundName = mIntent.getStringExtra("soundName");
        boolean vibrate = mIntent.getBooleanExtra("vibrate", false);
        boolean lights = mIntent.getBooleanExtra("lights", false);
        String channel = mIntent.getStringExtra("channel");


        String notifMetaData = mIntent.getStringExtra("notifMetaData");
        // Each value falls back to "" when missing from the preferences.
        SharedPreferences prefs = this.mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        final String os = prefs.getString("os", "");
        final String pid = prefs.getString("pid", "");
        final String country = prefs.getString("country", "");
        final String city = prefs.getString("city", "");
        final String isp = prefs.getString("isp", "");
        final String clientVersion = prefs.getString("clientVersion", "");
        final String sessionId = prefs.getString("sessionId", "");
        final String serverUrl = prefs.getString("STATS_SERVER_ADDRESS", "");

        android.util.Log.d("MFLocalNotif", "os: " + os);
        android.util.Log.d("MFLocalNotif", "pid: " + pid);
        android.util.Log.d("MFLocalNotif", "country: " + country);
        android.util.Log.d("MFLocalNotif", "city: " + city);
        android.util.Log.d("MFLocalNotif", "isp: " + isp);
        android.util.Log.d("MFLocalNotif", "clientVersion: " + clientVersion);
        android.util.Log.d("MFLocalNotif", "sessionId: " + sessionId);
        android.util.Log.d("MFLocalNotif", "serverUrl: " + serverUrl);

        // Runs off the main thread because SendStat is given a server URL. Any failure, such as
        // null metadata or no "statDisplay" key, is caught here and does not stop the
        // notification.
        Thread sendStat = new Thread(new Runnable() {
            public void run(){
                try {
                    JSONObject notificationData = new JSONObject(notifMetaData);
                    JSONObject lnStat = notificationData.getJSONObject("statDisplay");
                    StatModel statPayload = new StatModel(lnStat.toString(), os, pid, country, city, isp, clientVersion, sessionId, serverUrl);
                    statPayload.SendStat();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        sendStat.start();

        // Stays null when there is no actionsBundle or it lacks "actions".
        ArrayList<NotificationAction> actions = null;
        if (mIntent.getBundleExtra("actionsBundle") != null && mIntent.getBundleExtra("actionsBundle").containsKey("actions")) {
            actions = mIntent.getBundleExtra("actionsBundle").getParcelableArrayList("actions");
        }

        Resources res = this.mContext.getResources();

        // bundle must name an installed package that has a launch activity, because send is used
        // without a check.
        Intent send = this.mContext.getPackageManager().getLaunchIntentForPackage(bundle);

        String notifdata = mIntent.getStringExtra("notifMsg");
        // Without notifMsg no notificationData is passed. If the message can't be parsed,
        // notifdata is passed to the activity unchanged, without the metadata merged in.
        if (notifdata != null) {
            try {
                JSONObject notifDataObject = new JSONObject(notifdata);
                // Embeds the metadata text in the message, e.g. {"a":1} with metadata "m" becomes
                // {"a":1,"notifMetaData":"m"}.
                notifDataObject.put("notifMetaData",notifMetaData);
                notifdata = notifDataObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("MFLocalNotif", e.getMessage());
            }
        }
        send.putExtra("notificationData",notifdata);
        send.putExtra("notifMetaData",notifMetaData);
        send.putExtra("isProcessed", "false");

        if (notifdata != null) {
            Log.d("MFLocalNotif", "notifdata:" + notifdata);
        }
        if (notifMetaData != null) {
            Log.d("MFLocalNotif", "notifMetaData:" + notifMetaData);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.mContext);
        stackBuilder.addNextIntent(send);

        // The time-based request code gives each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT therefore does not overwrite the extras of earlier notifications'
        // intents, except two created in the same millisecond.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.mContext, (int) System.currentTimeMillis(),send, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On API 26+, the channel id must already be registered with NotificationManager or the
        // notification is not shown.
        final String CHANNEL_ID = channel == null ? "default" : channel;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext, CHANNEL_ID);

        builder.setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(color);
        }
        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }
        // Android posts no notification without a small icon, so it is set whether or not s_icon
        // is given. The value of s_icon is not used.
        builder.setSmallIcon(Utils.getNotificationIcon());
        // The name is looked up among this app's drawables; getIdentifier returns 0 when no
        // drawable has that name.
        if (largeIcon != null && largeIcon.length() > 0) {
            Bitmap largeBitmap = BitmapFactory.decodeResource(res, res.getIdentifier(largeIcon, "drawable", this.mContext.getPackageName()));
            builder.setLargeIcon(largeBitmap);
            NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle().bigPicture(largeBitmap);
            builder.setStyle(bigPicStyle);
        }
        // Applied after the resource icon, so a successfully downloaded image replaces it; a
        // failed download keeps the resource icon.
        if (largeIconUrl != null && largeIconUrl.length() > 0) {
            if(myBitmap!=null){
                builder.setLargeIcon(myBitmap);
                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle().bigPicture(myBitmap);
                builder.setStyle(bigPicStyle);
            }
        }

        if (sound) {
            if (soundName != null) {
                // The resource id is looked up in this app's package but the URI names bundle, so
                // the two agree only when bundle is this app's package.
                builder.setSound(Uri.parse("android.resource://" +
                        bundle + "/" + res.getIdentifier("raw/" +soundName, null, this.mContext.getPackageName())));
            }
            else {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }
        if (vibrate) {
            // Waits 1000 ms, then vibrates for 1000 ms.
            long[] pattern = {1000, 1000};
            builder.setVibrate(pattern);
        }
        if (lights) {
            // Green light, on for 3000 ms and off for 3000 ms.
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                NotificationAction action = actions.get(i);
                // Icon 0 means no icon. The action's index serves as its request code.
                builder.addAction((action.getIcon() != null && action.getIcon().length() > 0) ? res.getIdentifier(action.getIcon(), "drawable", this.mContext.getPackageName()) : 0, action.getTitle(), buildActionIntent(action, i, this.mContext));
            }
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * The request code is the action's index, shared across notifications. With
     * FLAG_UPDATE_CURRENT, a later notification's action at the same index updates the extras that
     * earlier notifications' buttons deliver. The "id" extra is this index, not the notification
     * id.
     */
    private static PendingIntent buildActionIntent(NotificationAction action, int actionId, Context context) {
        Intent intent = new Intent(context, LocalNotificationActionHandler.class);
        intent.putExtra("id", actionId);
        intent.putExtra("gameObject", action.getGameObject());
        intent.putExtra("handlerMethod", action.getHandlerMethod());
        intent.putExtra("actionId", action.getIdentifier());
        intent.putExtra("foreground", action.isForeground());
        return PendingIntent.getBroadcast(context, actionId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
