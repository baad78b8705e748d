/*
 * Screen of on/off switches for push notification topics. The topic list comes from the stored
 * configuration and the current subscriptions come from Storage; both are handed to
 * NotificationTopicAdapter. The adapter's toggle callback subscribes or unsubscribes through
 * NotificationTopicsManager. A successful change is reported with ActionLoggingTask, while a
 * failed one flips the switch back so it keeps matching the real subscription state.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.NotificationTopicAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationTopicsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class PushNotificationsFragment : Fragment() {
    /**
     * Null until initNotificationTopicListView builds it during onViewCreated.
     */
    private var adapter: RecyclerView.Adapter<*>? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_push_notifications_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initNotificationTopicListView()

    }

    private fun initNotificationTopicListView() {
        // If there is no configuration or it has no notifications section, the list is empty and
        // the screen shows no switches instead of failing.
        val notifications = Storage.config?.notifications?.topics ?: arrayOf<Configuration.NotificationData.Topic>()
        val subscribedTopics = Storage.notificationTopics
        // The callback receives the topic, the switch's new state and the switch itself; the
        // switch is kept so the result lambda can undo the user's change.
        adapter = NotificationTopicAdapter(notifications.toList(), subscribedTopics) { topic, isToggled, compoundButton ->
            if (isToggled) {
                // The outcome arrives later through a callback; only on success is the action
                // logged, with the topic name as its detail.
                NotificationTopicsManager.subscribeToTopic(topic) { success ->
                    if (success) {
                        ActionLoggingTask(ActionType.Notification.name, ActionName.SubscribeToTopic.name, topic).execute { }
                    } else {
                        compoundButton.isChecked = !isToggled //toggle back the switch
                    }
                }
            } else {
                NotificationTopicsManager.unsubscribeFromTopic(topic) { success ->
                    if (success) {
                        ActionLoggingTask(ActionType.Notification.name, ActionName.UnsubscribeFromTopic.name, topic).execute { }
                    } else {
                        compoundButton.isChecked = !isToggled //toggle back the switch
                    }
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.RVNotificationTopicsToggles).adapter = adapter

        val mLayoutManager = LinearLayoutManager(context?.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.RVNotificationTopicsToggles).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.RVNotificationTopicsToggles).itemAnimator = DefaultItemAnimator()

        // Signals the freshly attached adapter that its whole data set is ready to be drawn.
        adapter?.notifyDataSetChanged()
    }
}
