// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api), which is
// served only as an Android archive: a result that is already there and is handed to the callback
// as soon as one is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
