// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), which is served
// only as an Android archive: a Task made by its stand-in owner already complete, with a result
// or an exception, that calls each listener as it is added.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // This runs inline here; the SDK posts the listener to the main thread.
        listener.onComplete(this);
        return this;
    }
}
