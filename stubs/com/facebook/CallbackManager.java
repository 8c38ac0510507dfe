// Stand-in for the Facebook SDK's CallbackManager (com.facebook), which is served only as an
// Android archive: routes an activity result, by request code, to the callback that the login
// manager or a dialog registered, as success (RESULT_OK), cancel (RESULT_CANCELED) or error
// (an "error_message" extra, or any other result code).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager {
    private static final String EXTRA_ERROR_MESSAGE = "error_message";

    private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    // Wiring for the login manager and the dialogs (the SDK keeps this in its internal package):
    // toResult turns the returned data into the success result.
    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback,
            Function<Intent, RESULT> toResult) {
        handlers.put(requestCode, (resultCode, data) -> {
            if (data.hasExtra(EXTRA_ERROR_MESSAGE)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR_MESSAGE)));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(toResult.apply(data));
            } else {
                callback.onError(new FacebookException("Unexpected result code " + resultCode));
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.accept(resultCode, data != null ? data : new Intent());
        return true;
    }
}
