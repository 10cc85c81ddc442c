package com.prilefen.notificationandroidhandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local notification's display stat: the game's statDisplay object with the player's details
 * added, sent once to serverUrl.
 */
public class StatModel {
    private final String statDisplay;
    private final String os;
    private final String pid;
    private final String country;
    private final String city;
    private final String isp;
    private final String clientVersion;
    private final String sessionId;
    private final String serverUrl;

    public StatModel(String statDisplay, String os, String pid, String country, String city, String isp,
                     String clientVersion, String sessionId, String serverUrl) {
        this.statDisplay = statDisplay;
        this.os = os;
        this.pid = pid;
        this.country = country;
        this.city = city;
        this.isp = isp;
        this.clientVersion = clientVersion;
        this.sessionId = sessionId;
        this.serverUrl = serverUrl;
    }

    /**
     * Uploads the stat as the "p" parameter on the calling thread; a failed upload is only logged.
     */
    public void SendStat() throws JSONException {
        JSONObject stat = new JSONObject(statDisplay);
        stat.put("os", os);
        stat.put("pid", pid);
        stat.put("country", country);
        stat.put("city", city);
        stat.put("isp", isp);
        stat.put("clientVersion", clientVersion);
        stat.put("sessionId", sessionId);
        StatsUploader.sendStats(stat.toString(), serverUrl + StatHelper.STAT_SERVER_URL_SUFFIX);
    }
}
