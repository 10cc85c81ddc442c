/*
 * Posts one stats row as the form parameter "p" to a given URL, using QueryString and
 * Utils.postRequest. Any reply other than HTTP 200 counts as a failure. uploadData throws on
 * failure. sendStats wraps it and only logs the outcome. Null or empty data is a no-op.
 */
package com.prilefen.notificationandroidhandler;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class StatsUploader  {
    private static final String JobTag = "MFLocalNotif";
    /**
     * Never throws: every failure from uploadData ends as a log line.
     */
    public static void sendStats(String data, String statsURL) {
        Log.d(JobTag, " statsUpload started");
        try {
            uploadData(data, statsURL);
            Log.d(JobTag, "Upload completed successfully");
        } catch (Exception e) {
            Log.d(JobTag, "Upload failed" + e.getMessage());
        }
    }


    public static void uploadData(String data, String statsURL) throws Exception {

        if (data == null || data.isEmpty()) {
            //Data is empty, hence nothing to upload.
            return;
        }

        String statsRequestParams = "";

        QueryString qs = new QueryString();
        try {
            // An encoding failure is rethrown as a plain Exception that carries only the message.
            qs.add("p", data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }

        statsRequestParams = qs.getQuery();

        // Callers pass the whole request URL: the server address plus its suffix.
        Log.d(JobTag, "final Request URL is found to be " + statsURL);

        final HttpResponse response = Utils.postRequest(statsURL, statsRequestParams);
        // Only 200 counts as success. A 204 or a redirect throws, just as a null response does,
        // and the message names the status.
        if (response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            Log.d(JobTag, "fail");
            throw new Exception("Upload failed. Received a response of " + (response == null ? "null" : String.valueOf(response.getStatusCode())));
        } else {
            Log.d(JobTag, "success");
        }
    }

}
