// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging needs the
// Firebase core that no registry serves): the service base class the app extends; with no
// messaging server, messages reach it only through a direct onMessageReceived call.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
