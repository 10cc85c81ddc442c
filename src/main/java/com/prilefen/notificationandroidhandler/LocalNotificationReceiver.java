package com.prilefen.notificationandroidhandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a local notification that the game scheduled (for instance with AlarmManager): the
 * intent's extras are what createNotification reads, and its optional image comes from l_icon_url.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new createNotification(context, intent).execute(intent.getStringExtra("l_icon_url"));
    }
}
