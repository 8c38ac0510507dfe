// Stand-in for Google Play services' Status (com.google.android.gms.common.api), which is served
// only as an Android archive: the outcome of a call as a status code, 0 meaning success.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // The SDK also counts negative codes as success.
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
