package com.prilefen.notificationandroidhandler;

public class CONSTANTS {
    /**
     * Payload keys that MyWorker copies into the game's launch intent for Unity.
     */
    public static final String[] PN_INTENT_DATA_KEYS = {
            "type", "title", "text", "notifType", "param1", "param2", "param3", "param4", "param5",
    };
}
