// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no Maven
// registry serves: only the members the app calls. No messages arrive here; the service binds to nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
