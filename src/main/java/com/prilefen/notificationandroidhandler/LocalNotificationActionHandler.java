package com.prilefen.notificationandroidhandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Receives a local notification's action button (the intent that createNotification's
 * buildActionIntent makes) and tells Unity which action was pressed. A foreground action also
 * brings the game to the front.
 */
public class LocalNotificationActionHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String gameObject = intent.getStringExtra("gameObject");
        String handlerMethod = intent.getStringExtra("handlerMethod");
        String actionId = intent.getStringExtra("actionId");
        Log.d("MFLocalNotif", "action " + actionId + " for " + gameObject + "." + handlerMethod);
        UnityPlayer.UnitySendMessage(gameObject, handlerMethod, actionId);

        if (intent.getBooleanExtra("foreground", false)) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            }
        }
    }
}
