/*
 * Receives Firebase Cloud Messaging callbacks and hands each data message to WorkManager, which
 * runs MyWorker on it. The message's key/value pairs are copied into the work's input data and
 * enqueued as unique work named "MyWorker". New registration tokens go to CleverTap and to the
 * Unity object "MFSDK". Unity can also ask for the current token: it is fetched asynchronously,
 * cached in the static token field, then sent. onCreate stores the application context in a static
 * field and, on Android O and later, registers the "default" notification channel that MyWorker
 * posts to.
 */
package com.prilefen.notificationandroidhandler;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class MFMessageListenerService extends FirebaseMessagingService {
    static String LOG_TAG = "FirebaseNotifService";
    static String FCM_LOG_TAG = "FCM_LOG_TAG";

    /**
     * Bundle key read by getAccountIdFromNotificationBundle to pick the CleverTap account for a
     * message.
     */
    static String WZRK_ACCT_ID_KEY = "wzrk_acct_id";
    static String WORKER_INPUT_MSG_KEY = "mf_msg";
    static String WORKER_FBASE_INPUT_MSG_KEY = "mf_fbase_msg";
    /**
     * Holds the channel most recently built by CreateChannel; each call overwrites it.
     */
    static NotificationChannel channel;
    /**
     * Channel id used both when onCreate registers the channel and when MyWorker builds its
     * notifications, so the two must stay equal.
     */
    public static final String channelName = "default";
    /**
     * Set in onCreate. Initialize reads it, so Initialize needs the service to have been created
     * in this process first.
     */
    private static Context mContext;

    int NOTIFID = 100;
    public static final String packageNameOfApp = "com.prilefen.ludo.club";
    /**
     * Written by SendTokenAsync's success callback and read by SendTokenToUnity; stays null until
     * the first fetch succeeds.
     */
    static String token;

    /**
     * Stores the given name under "packageNameOfApp" in the default shared preferences; commit
     * writes synchronously on the calling thread.
     */
    public static void Initialize(String packageName) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("packageNameOfApp", packageName);
        editor.commit();
    }

    /**
     * WorkManager.getInstance throws when WorkManager is not initialized and cannot initialize
     * itself, so any exception here is read as "not ready".
     */
    private boolean isWorkManagerInitialized() {
        try
        {
            WorkManager.getInstance(getApplicationContext());
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ANR-Watchdog", FCM_LOG_TAG + " onCreate " + Thread.currentThread().getId() + ", n:" + Thread.currentThread().getName() + ", p:" + getProcessName());
        mContext = this.getApplicationContext();

        Log.d(LOG_TAG, FCM_LOG_TAG + "on create notification");

        // Channels exist only from API 26. A failure is logged and swallowed so the service still
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                CreateChannel(mContext, channelName, "title", NotificationManager.IMPORTANCE_DEFAULT);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(LOG_TAG, "channel creation error");
            }
        }

        // Logs the WorkManager instance hash with the thread and process, for matching against
        // MyWorkManagerInitializer's logs.
        Log.i("ANR-Watchdog", FCM_LOG_TAG + " WorkManager.getInstance hash " + WorkManager.getInstance(getApplicationContext()).hashCode() + "t : " + Thread.currentThread().getId() + ", n:" + Thread.currentThread().getName() + ", p:" + getProcessName());
    }

    /**
     * From API 28 this uses Application.getProcessName. Older versions call a hidden static method
     * of ActivityThread through reflection: currentProcessName from API 18, currentPackageName
     * before that. Any reflection failure is rethrown as a RuntimeException.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        // Using reflection since ActivityThread is an internal API
        try {
            final Class<?> activityThread = Class.forName("android.app.ActivityThread");
            final String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? "currentProcessName" : "currentPackageName";
            final Method getProcessName = activityThread.getDeclaredMethod(methodName);
            return (String) getProcessName.invoke(null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }





    /**
     * Only the data map is copied, not the notification part of the RemoteMessage. REPLACE under
     * the fixed name "MyWorker" cancels work that has not finished yet. If two messages arrive
     * before the first one's work starts, only the second reaches MyWorker. A payload too large
     * for Data makes build throw, and the catch below logs it, so that message is dropped.
     */
    private void scheduleJob_onMessageReceived(RemoteMessage remoteMessage)
    {
        try {
            Log.d(LOG_TAG, FCM_LOG_TAG + "scheduleJob_onMessageReceived");

            if(isWorkManagerInitialized())
            {
                Data.Builder dataBuilder = new Data.Builder();
                for( Map.Entry<String, String> entry : remoteMessage.getData().entrySet() )
                {
                    dataBuilder.putString(entry.getKey(), entry.getValue());
                }
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MyWorker.class)
                        .setInputData(dataBuilder.build())
                        .build();


                WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork( "MyWorker" , ExistingWorkPolicy.REPLACE, workRequest);
                Log.d("ANR-Watchdog", FCM_LOG_TAG + " scheduleJob_onMessageReceived " + Thread.currentThread().getId() + ", n:" + Thread.currentThread().getName() + ", p:" + getProcessName());
            }
            else
            {
                //workmanager is a must
                Log.e("ANR-Watchdog", FCM_LOG_TAG + " ERROR NO WORK MANAGER " + Thread.currentThread().getId() + ", n:" + Thread.currentThread().getName() + ", p:" + getProcessName());
            }
        }
        catch (Throwable t) {
            // Every failure is logged and swallowed, so the FCM callback never throws.
            Log.d(LOG_TAG, FCM_LOG_TAG + "Error scheduleJob FCM message inside worker", t);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        // A message whose data map is empty, with only a notification part, is ignored here.
        if (remoteMessage.getData().size() > 0) {
            scheduleJob_onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        try {
            // CleverTap gets the token first. It shares this try with the Unity call, so a
            // CleverTap failure also skips the Unity update.
            CleverTapAPI.getDefaultInstance(getApplicationContext()).pushFcmRegistrationId(s, true);
            Log.d(LOG_TAG, FCM_LOG_TAG + "New token received from FCM - " + s);
            UnityPlayer.UnitySendMessage("MFSDK", "OnFCMTokenUpdate", s);
        } catch (Throwable t) {
            Log.d(LOG_TAG, FCM_LOG_TAG + "Error onNewToken", t);
        }
    }

    /**
     * Sends the cached token to MFSDK.OnFirebaseServiceToken. A null or empty token sends nothing.
     */
    public static void SendTokenToUnity()
    {
        Log.d(LOG_TAG,"SendTokenToUnity:MFSDK:OnFirebaseServiceToken:"+MFMessageListenerService.token);
        if(MFMessageListenerService.token !=null && !MFMessageListenerService.token.equals(""))
        {
            UnityPlayer.UnitySendMessage("MFSDK", "OnFirebaseServiceToken", MFMessageListenerService.token);
        }
    }

    /**
     * Returns the account id string, or "" when the bundle is null or lacks the key.
     */
    public static String getAccountIdFromNotificationBundle(Bundle anExtra) {
        if (anExtra != null) {
            return anExtra.getString(WZRK_ACCT_ID_KEY, "");
        } else {
            return "";
        }
    }

    /**
     * The name and callback are only logged. The token always goes to the fixed MFSDK target,
     * through SendTokenAsync.
     */
    public static void SetOnFirebaseServiceTokenCB(String name, String callback)
    {
        Log.d(LOG_TAG,"SetOnFirebaseServiceTokenCB:" +name+":"+callback);
        SendTokenAsync();

    }

    /**
     * The success listener is scoped to UnityPlayer.currentActivity, so it runs on the main thread
     * and is dropped once that activity stops. No failure listener is attached, so a failed fetch
     * sends nothing.
     */
    public static void SendTokenAsync()
    {
        Log.d(LOG_TAG,"SendTokenAsync");
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(UnityPlayer.currentActivity,  new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        Log.d(LOG_TAG,"SendTokenAsync:token" +newToken);
                        token = newToken;
                        SendTokenToUnity();
                    }
                });
    }
    /**
     * The description is derived from the id: "default" gives "default notifications". Registering
     * an id that already exists only updates its name and description, so the repeated call from
     * each onCreate is harmless.
     */
    public static void CreateChannel(Context context, String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String description = channelId + " notifications";

        // Register the channel with the system
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(description);

        notificationManager.createNotificationChannel(channel);
    }

}
