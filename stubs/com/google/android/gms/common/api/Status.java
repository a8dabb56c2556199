// Stand-in for Play services' com.google.android.gms.common.api.Status: a status code, 0 (or below) is success.
package com.google.android.gms.common.api;

public class Status implements Result {
    public static final Status RESULT_SUCCESS = new Status(0);
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
