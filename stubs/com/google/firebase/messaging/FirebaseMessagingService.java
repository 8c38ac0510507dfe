// Stand-in for Firebase Messaging's FirebaseMessagingService (com.google.firebase.messaging),
// which is served only as an Android archive: a Service whose onNewToken and onMessageReceived
// do nothing until a subclass overrides them; it cannot be bound.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
