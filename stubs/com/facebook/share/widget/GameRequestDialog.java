// Stand-in for the Facebook SDK's GameRequestDialog (com.facebook.share.widget), which is served
// only as an Android archive: shows only with a current access token; show starts the request
// screen for a result (action "com.facebook.share.GAME_REQUEST", request code 0xface + 2) with
// extra "message", and the registered callback gets that result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 0xface + 2;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static class Result {
        private Result() {
        }
    }

    public static boolean canShow() {
        // The Facebook SDK returns true here without checking for a login.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Result());
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent("com.facebook.share.GAME_REQUEST");
        intent.putExtra("message", content.getMessage());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
