package com.prilefen.notificationandroidhandler;

/**
 * A reply to Utils.postRequest: the status code and the body text.
 */
public class HttpResponse {
    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
