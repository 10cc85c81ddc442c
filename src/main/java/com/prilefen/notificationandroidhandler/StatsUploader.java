package com.prilefen.notificationandroidhandler;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class StatsUploader  {
    private static final String JobTag = "MFLocalNotif";
    /**
     * Wraps uploadData and logs failures instead of throwing.
     */
    public static void sendStats(String data, String statsURLSuffix) {
        Log.d(JobTag, " statsUpload started");
        try {
            uploadData(data, statsURLSuffix);
            Log.d(JobTag, "Upload completed successfully");
        } catch (Exception e) {
            Log.d(JobTag, "Upload failed" + e.getMessage());
        }
    }


    public static void uploadData(String data, String statsURLSuffix) throws Exception {

        // Null or empty data is a no-op, not an error.
        if (data == null || data.isEmpty()) {
            //Data is empty, hence nothing to upload.
            return;
        }

        String statsRequestParams = "";

        QueryString qs = new QueryString();
        try {
            // The whole row is sent as the single parameter "p".
            qs.add("p", data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }

        statsRequestParams = qs.getQuery();

        // Despite its name, statsURLSuffix is used as the full request URL, so callers pass
        // address plus suffix.
        String requestURL = statsURLSuffix;
        Log.d(JobTag, "final Request URL is found to be " + requestURL);

        final HttpResponse response = Utils.postRequest(requestURL, statsRequestParams);
        // Any status other than 200, or a null response, counts as failure.
        if (response == null || response.getStatusCode() != 200) {
            Log.d(JobTag, "fail");
            throw new Exception("Upload failed. Received a response of " + (response == null ? "null" : String.valueOf(response.getStatusCode())));
        } else {
            Log.d(JobTag, "success");
        }
    }

}
