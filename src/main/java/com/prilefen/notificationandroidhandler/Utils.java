/*
 * Static helpers for the notification code that share only the log tag. postRequest sends a string
 * body as an HTTP POST and wraps the status and body in an HttpResponse. isInForground checks the
 * running processes for a named one in the foreground. getJSONObject parses an object stored as
 * text under a key, and getNotificationIcon picks the small-icon drawable by SDK level.
 */
package com.prilefen.notificationandroidhandler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "MFLocalNotif";

    /**
     * Status reported in place of a server code whenever postRequest catches an IOException.
     */
    public static final int IO_EXCEPTION_STATUSCODE = 123;

    /**
     * Returns the status and the body, with every line ending in "\n", so "a\nb" becomes "a\nb\n".
     * Returns status 123 with the exception message on I/O failure, and null on any other
     * exception. HttpURLConnection.getInputStream throws for 4xx/5xx statuses, so those responses
     * also come back as 123.
     */
    public static HttpResponse postRequest(String requestURL, String postData) {

        URL url;
        HttpResponse response = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(requestURL);

            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The declared length is the character count, so the body must encode to one byte per
            // character (e.g. ASCII) for the bytes written to match it.
            connection.setFixedLengthStreamingMode(postData.length());
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestMethod("POST");

            // The body must be fully written and the writer closed before getResponseCode, which
            // completes the request.
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
            wr.write(postData);
            wr.flush();
            wr.close();

            StringBuilder sb = new StringBuilder();
            int statusCode = connection.getResponseCode();

            // Get Response
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();

            response = new HttpResponse(statusCode, sb.toString());
        } catch (IOException ex) {
            Log.d(TAG, "In postHTTP io_exception : " + ex.getMessage());
            ex.printStackTrace();
            response = new HttpResponse(IO_EXCEPTION_STATUSCODE, ex.getMessage());
        } catch (Exception ex) {
            Log.d(TAG, "In postHTTP exception : " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                Log.d(TAG, "In postHTTP closing connection" );
                connection.disconnect();
            }
        }

        return response;
    }


    /**
     * Only the first process that is foreground or named bundle is examined. For [other app
     * foreground, bundle in background] the result is false, because the other app comes first.
     */
    public static Boolean isInForground(Context context, String bundle) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            Boolean isForeground = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            // Case-insensitive match against the process name, so bundle must be the process name
            // (the package name for the default process).
            Boolean isAppProcess = appProcess.processName.equalsIgnoreCase(bundle);
            Log.d("FirebaseNotifService", "isInForeground:" + appProcess.importance + ":" + appProcess.processName + ":"+isForeground + ":"+isAppProcess+":"+bundle);


            // The first process that is either in the foreground or matches the bundle decides the result
            if ((isForeground || isAppProcess) ) {
                return isForeground && isAppProcess;
            }
        }
        return false;
    }

    /**
     * Returns null when the key is absent, its value is empty, or the text is not a valid object.
     * optString turns a nested object into its text, so a value that is already an object parses
     * too.
     */
    public static JSONObject getJSONObject(JSONObject jsonData, String key) {
        JSONObject jsonObj = null;
        if (jsonData.has(key)) {
            String jsonText = jsonData.optString(key, "");
            if (!jsonText.equals("")) {
                try {
                    jsonObj = new JSONObject(jsonText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObj;
    }

    public static int getNotificationIcon() {
        // Lollipop (API 21) and later draw small icons as white silhouettes, so those versions get
        // notification_icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_icon : R.drawable.icon;
    }
}
