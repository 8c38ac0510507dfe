// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api), which is
// served only as an Android archive: receives the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
