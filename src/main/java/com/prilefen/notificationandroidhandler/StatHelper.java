/*
 * Sends one display-stat row per call on a new background thread, so the caller never waits on the
 * network. For pid "7", event "push_notif_display", count 1, the values a, b, c, d, e and epoch
 * 1000, the row is "7,gplay|push_notif_display,1,a,b,c,d,e,1000". StatsUploader posts the row to
 * the server address plus "/stats/s".
 */
package com.prilefen.notificationandroidhandler;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class StatHelper {
    static String LOG_TAG = "FirebaseNotifService";
    static final String STAT_SERVER_URL_SUFFIX = "/stats/s";
    public static final String STATS_SERVER_ADDRESS = "https://collector.example/V1/30";

    public static void countBG(final String pid, final String event, final int eventCount, final String trackingData,
                               final String path, final String country, final String platform, final String version) {
        Log.d(LOG_TAG, "stats count bg");
        // Each call starts a fresh thread. Errors are printed and dropped, with no retry.
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Whole seconds since the Unix epoch; the milliseconds are truncated.
                long epoch = System.currentTimeMillis() / 1000;
                String row = pid + "," + "gplay" + "|" + event + "," + eventCount + "," + trackingData + "," + path + ","
                        + country + "," + platform + "," + version + "," + String.valueOf(epoch);
                try {
                    Log.d(LOG_TAG, "stats row encoding " + row);
                    // The system property STATS_SERVER_ADDRESS, where set, points the stats elsewhere.
                    StatsUploader.uploadData(row, System.getProperty("STATS_SERVER_ADDRESS", STATS_SERVER_ADDRESS) + STAT_SERVER_URL_SUFFIX);

                } catch (UnsupportedEncodingException e) {
                    Log.d(LOG_TAG, "stats row encoding error ");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }
}
