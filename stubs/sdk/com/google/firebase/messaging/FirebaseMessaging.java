// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served by the registry), written from the app's
// callers: keeps this app's topic subscriptions; names outside FCM's topic alphabet are refused.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class, app -> new FirebaseMessaging());
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (!isValidTopic(topic)) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        synchronized (topics) {
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (!isValidTopic(topic)) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        synchronized (topics) {
            topics.remove(topic);
        }
        return Tasks.forResult(null);
    }

    /** Stand-in only: the topics this app is subscribed to, for tests to read. */
    public Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new TreeSet<>(topics));
        }
    }

    private static boolean isValidTopic(String topic) {
        return topic != null && topic.matches("[a-zA-Z0-9-_.~%]{1,900}");
    }
}
