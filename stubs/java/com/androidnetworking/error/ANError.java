// Stand-in for the networking library's error, which Maven Central does not serve.
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    private final Response response;
    private final String errorDetail;

    public ANError(Response response, String errorDetail) {
        super(errorDetail);
        this.response = response;
        this.errorDetail = errorDetail;
    }

    /** The server's answer, or null when none came. */
    public Response getResponse() {
        return response;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    @Override
    public String toString() {
        return "ANError: " + errorDetail + (response == null ? "" : " (" + response + ")");
    }
}
