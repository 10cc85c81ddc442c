/*
 * Checks EventListener's connectivity path after initialize("NetObj"). A CONNECTIVITY_ACTION
 * broadcast without extras registers no network callback. One with the no-connectivity extra set
 * to false registers exactly one, and one with it set to true adds none. That callback reports 1
 * on available and 0 on lost to NetObj.EventListenerCallback.
 */
package com.prilefen.eventlistener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.prilefen.UnityMessages;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class EventListenerTest {

    @Test
    public void aConnectivityBroadcastWithExtrasMakesUnityGetOneWhenANetworkIsAvailableAndZeroWhenItIsLost() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadowConnectivity = shadowOf(connectivity);

        EventListener.initialize("NetObj");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so it is idled before each count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowConnectivity.getNetworkCallbacks().size());

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(Looper.getMainLooper()).idle();
        // EXTRA_NO_CONNECTIVITY false takes the count from zero to one.
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        // With true the count stays at one, so no second callback is added.
        assertEquals(1, shadowConnectivity.getNetworkCallbacks().size());

        // The callbacks are driven by hand, available then lost, and Unity gets this as 1 then 0.
        for (ConnectivityManager.NetworkCallback callback : shadowConnectivity.getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
            callback.onLost(connectivity.getActiveNetwork());
        }
        assertEquals(List.of("NetObj.EventListenerCallback(1)", "NetObj.EventListenerCallback(0)"), UnityMessages.received());
    }
}
