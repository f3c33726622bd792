// Stand-in for the networking library's error, which Maven Central does not serve.
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    private final Response response;

    public ANError(Response response, String errorDetail) {
        super(errorDetail);
        this.response = response;
    }

    /** The server's answer, or null when none came. */
    public Response getResponse() {
        return response;
    }

    public String getErrorDetail() {
        return getMessage();
    }

    @Override
    public String toString() {
        return "ANError: " + getMessage() + (response == null ? "" : " (" + response + ")");
    }
}
