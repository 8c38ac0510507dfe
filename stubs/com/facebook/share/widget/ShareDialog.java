// Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget), which is served only as
// an Android archive: shows only with a current access token; show starts the share screen for a
// result (action "com.facebook.share.SHARE", request code 0xface + 1) with extra "content_url"
// (the link's Uri) or "photo_count" (int), and the registered callback gets that result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 0xface + 1;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The content type is ignored and a token is required, unlike the SDK, which decides by
     * content type.
     */
    public static boolean canShow(Class<? extends ShareContent<?, ?>> contentType) {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Sharer.Result());
    }

    public void show(ShareContent<?, ?> content) {
        Intent intent = new Intent("com.facebook.share.SHARE");
        if (content instanceof ShareLinkContent) {
            intent.putExtra("content_url", ((ShareLinkContent) content).getContentUrl());
        } else if (content instanceof SharePhotoContent) {
            intent.putExtra("photo_count", ((SharePhotoContent) content).getPhotos().size());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
