package com.prilefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.prilefen.deviceInfo.deviceInfo;
import com.prilefen.eventlistener.AndroidInAppUpdates;
import com.prilefen.eventlistener.EventListener;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example, which the ordinary test run leaves out: it does Unity's part and no more. It makes
 * an activity current, calls the plug-in's Unity-facing static methods as Unity's C# would, and
 * prints what comes back, as return values and through UnitySendMessage.
 * Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        System.out.println("deviceInfo.getDeviceInfoArray(true) = " + Arrays.toString(deviceInfo.getDeviceInfoArray(true)));
        EventListener.initialize("NetObj");
        AndroidInAppUpdates.Initialize(activity, activity, "UpdObj");
        AndroidInAppUpdates.CheckForInAppUpdate("FLEXIBLE");
        shadowOf(Looper.getMainLooper()).idle();

        for (String message : UnityMessages.received()) {
            System.out.println("Unity got " + message);
        }
    }
}
