// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging needs the
// Firebase core that no registry serves): nothing is subscribed or sent.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // The task completes at once, whereas Firebase completes it only after the server confirms
        // the subscription.
        return Tasks.forResult(null);
    }
}
