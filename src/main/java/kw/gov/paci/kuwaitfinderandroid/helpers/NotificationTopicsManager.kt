package kw.gov.paci.kuwaitfinderandroid.helpers

import com.google.firebase.messaging.FirebaseMessaging
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration

/**
 * Manages notification topics subscriptions in Firebase Cloud Messaging (FCM).
 * Provides functionality to subscribe, unsubscribe, and synchronize topics.
 */
object NotificationTopicsManager {

    /**
     * Subscribe to a specific topic.
     * @param topic The topic to subscribe to.
     */
    fun subscribeToTopic(topic: String, onCompletion: (Boolean) -> Unit) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    KuwaitFinderApplication.instance.logError(task.exception)
                } else {
                    // Update the local storage with the topic subscription status
                    updateTopicSubscription(topic, true)
                }
                // Runs on success and failure; storage changes only on success.
                onCompletion(task.isSuccessful)
            }
    }

    /**
     * Unsubscribe from a specific topic.
     * @param topic The topic to unsubscribe from.
     */
    fun unsubscribeFromTopic(topic: String, onCompletion: (Boolean) -> Unit) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    KuwaitFinderApplication.instance.logError(task.exception)
                } else {
                    // Update the local storage with the topic unsubscription status
                    updateTopicSubscription(topic, false)
                }
                onCompletion(task.isSuccessful)
            }
    }

    /**
     * Updates the user storage with the topic subscription status.
     * @param topic The topic being updated.
     * @param isSubscribed Whether the user is subscribed to the topic or not.
     */
    private fun updateTopicSubscription(topic: String, isSubscribed: Boolean) {
        // This writes the whole map back, so concurrent completions can overwrite each other's
        // entries.
        val topics = Storage.notificationTopics
        topics[topic] = isSubscribed
        Storage.updateNotificationTopics(topics)
    }

    /**
     * Synchronizes the FCM subscriptions with the local storage data.
     * Ensures that the FCM subscription matches the user's preferences.
     */
    fun syncTopicSubscriptionWithLocalStorage() {
        val validTopics = Storage.config?.notifications?.topics
        val userTopics = Storage.notificationTopics
        val localNotificationTopics = HashMap<String, Boolean>()

        // Build the topic map from the configured topics, keeping stored preferences
        validTopics?.forEach { validTopic ->
            localNotificationTopics[validTopic.topic.orEmpty()] =
                userTopics[validTopic.topic.orEmpty()] ?: (validTopic.defaultSubscription ?: false)

            // Subscribe to topic if enabled but not yet recorded in user storage
            if (localNotificationTopics[validTopic.topic.orEmpty()] == true &&
                !userTopics.containsKey(validTopic.topic)
            ) {
                // Only topics with no stored entry are subscribed here; a stored true is assumed
                // already subscribed, and a stored false is left alone.
                subscribeToTopic(validTopic.topic.orEmpty(), {})
            }
        }

        // Language and "android" topics are not in the configured map; they keep their stored
        // state, which subscribeToLanguage and subscribeToAndroid manage.
        userTopics.filterKeys { it in listOf(Language.English.toString(), Language.Arabic.toString(), "android") }
            .forEach { (topic, isSubscribed) -> localNotificationTopics[topic] = isSubscribed }

        // Unsubscribe from stored topics that the configuration doesn't have. Without a notification
        // section nothing is known to be stale, so the stored choices stay.
        for ((key, _) in userTopics) {
            if (validTopics != null && !localNotificationTopics.containsKey(key)) {
                unsubscribeFromTopic(key, {})
            }
        }

        // This replaces the stored map before the subscribe and unsubscribe callbacks above
        // finish, so each successful callback writes its own entry onto the new map afterwards.
        if (validTopics != null) Storage.updateNotificationTopics(localNotificationTopics)
        // These subscribe only a language topic not yet recorded, and the "android" topic again.
        subscribeToLanguage()
        subscribeToAndroid()
    }

    /**
     * Subscribes or unsubscribes from language-based topics in FCM.
     * Ensures that the correct language topic is subscribed based on user preferences.
     */
    fun subscribeToLanguage() {
        // Language topics use the lowercase language code as their key, and only one language
        // stays subscribed: the other one is unsubscribed.
        if (Storage.isArabic() && Storage.notificationTopics[Language.Arabic.toString()
                .lowercase()] != true
        ) {
            unsubscribeFromTopic(Language.English.toString().lowercase(), {})
            subscribeToTopic(Language.Arabic.toString().lowercase(), {})
            return
        }

        if (!Storage.isArabic() && Storage.notificationTopics[Language.English.toString()
                .lowercase()] != true
        ) {
            unsubscribeFromTopic(Language.Arabic.toString().lowercase(), {})
            subscribeToTopic(Language.English.toString().lowercase(), {})
        }
    }

    private fun subscribeToAndroid() {
        subscribeToTopic("Android".lowercase(), {})
    }

}
