// Stand-in for Fast Android Networking's error (see com.androidnetworking.AndroidNetworking).
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    private final String errorDetail;
    private final Response response;

    public ANError(String errorDetail, Response response, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.response = response;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public Response getResponse() {
        return response;
    }

    public int getErrorCode() {
        return response != null ? response.code() : 0;
    }
}
