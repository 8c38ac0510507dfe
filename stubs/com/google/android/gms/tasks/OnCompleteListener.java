// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), which is served
// only as an Android archive: the listener that a completed Task calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
