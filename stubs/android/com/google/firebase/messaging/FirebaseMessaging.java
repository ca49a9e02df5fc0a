// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging needs the
// Firebase core that no registry serves): keeps the topics subscribed to; nothing is sent.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final FirebaseApp app;
    private final Set<String> topics = new HashSet<>();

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
        topics.add(topic);
        return Tasks.forResult(null);
    }

    /**
     * Test access: the topics subscribed to in the current application.
     */
    public synchronized Set<String> getTopics() {
        return new HashSet<>(topics);
    }
}
