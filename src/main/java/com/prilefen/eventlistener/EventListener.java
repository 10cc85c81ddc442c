/*
 * Reports network connectivity to a Unity game object as "1" or "0" through its
 * "EventListenerCallback" method. initialize creates one receiver and registers it with the
 * current Unity activity for connectivity broadcasts. On Android N and later, the first broadcast
 * hands reporting over to a default-network callback. On older versions, each broadcast is checked
 * against the active network.
 */
package com.prilefen.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class EventListener extends BroadcastReceiver {

    /**
     * Held statically so initialize registers at most one receiver, however often it is called.
     */
    private static EventListener instance;
    private static String gameObj;

    private EventListener(final String gameObject)
    {
        gameObj = gameObject;
    }

    private final String JobTag = "MFEventListener";
    private ConnectivityManager.NetworkCallback networkCallback;

    public static void initialize(final String gameObject)throws Exception
    {
        Log.d("MFEventListener","Inside initialize");
        if(instance == null)
        {
            instance = new EventListener(gameObject);
            UnityPlayer.currentActivity.registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts without extras are skipped, since the older path reads EXTRA_NO_CONNECTIVITY
        // from them.
        if(intent == null || intent.getExtras() == null)
        {
            return;
        }

        // Captured at this point, so the callback built below keeps sending to the object name
        // known when it was created.
        final String _gameObj = gameObj;
        final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            // The first broadcast registers one callback that follows the default network from then
            // on: "1" whenever a default network becomes available, "0" when it is lost with none
            // to take its place.
            if(networkCallback == null)
            {
                networkCallback = new ConnectivityManager.NetworkCallback(){
                    @Override
                    public void onAvailable(Network network) {
                        UnityPlayer.UnitySendMessage(_gameObj, "EventListenerCallback", "1");
                        Log.d(JobTag,"Present Network State");
                    }

                    @Override
                    public void onLost(Network network) {
                        UnityPlayer.UnitySendMessage(_gameObj, "EventListenerCallback", "0");
                        Log.d(JobTag,"Not Network State");
                    }
                };
                // Later broadcasts on these versions find networkCallback already set and do
                // nothing; all reports then come from the callback.
                connMgr.registerDefaultNetworkCallback(networkCallback);
            }
        }
        else
        {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // If the active network is connected, this sends "1". Otherwise "0" is sent only when
            // the broadcast reports no connectivity at all. A connecting network with
            // EXTRA_NO_CONNECTIVITY false sends nothing.
            if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                UnityPlayer.UnitySendMessage(gameObj, "EventListenerCallback", "1");
                Log.d(JobTag,"Present Network State");
            }
            else
            {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
                if(noConnectivity)
                {
                    UnityPlayer.UnitySendMessage(gameObj, "EventListenerCallback", "0");
                    Log.d(JobTag,"Not Network State");
                }
            }
        }
    }

    /**
     * Returns the object name stored by initialize, or null if initialize has not yet run.
     */
    public static String GetGameObj()
    {
        return gameObj;
    }
}
