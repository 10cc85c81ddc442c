/*
 * Stand-in for the Unity engine's UnityPlayer, which the engine hands the plug-in at run time.
 * Only the members that the plug-in calls: the current activity, and UnitySendMessage, which
 * writes each message to the Android log under the tag "Unity" so that a run or a test reads
 * what the game object would get.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }
}
