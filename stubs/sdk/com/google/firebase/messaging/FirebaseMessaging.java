// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served by the registry), written from the app's
// callers: keeps this app's topic subscriptions; names outside FCM's topic alphabet are refused. On its first use after
// install it makes the install's token and delivers it, as a message, to the app's messaging service.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class FirebaseMessaging {
    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        if (preferences.contains("token")) return;
        String token = UUID.randomUUID().toString();
        preferences.edit().putString("token", token).apply();
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(event, 0);
        if (service != null) context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .setClassName(context, service.serviceInfo.name).putExtra("token", token));
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class, app -> new FirebaseMessaging(app.getApplicationContext()));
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
