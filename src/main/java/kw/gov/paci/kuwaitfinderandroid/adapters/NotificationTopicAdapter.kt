/*
 * Shows one switch per notification topic, labelled in Arabic or English as Storage.isArabic()
 * reports at bind time. Each row's checked state is read from topicsToggleList by the topic's key.
 * A user click hands the topic, the switch's new state and the switch itself to onTopicToggled.
 * The adapter never writes to topicsToggleList, so a rebound row shows what the map holds then.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NotificationTopicAdapter (
    private val topicsList: List<Configuration.NotificationData.Topic>,
    private val topicsToggleList: Map<String, Boolean>,
    val onTopicToggled: (Topic: String, IsChecked: Boolean, View: CompoundButton) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ItemHolder(v: View) : RecyclerView.ViewHolder(v) {

        val toggle: Switch = v.findViewById(R.id.switch_notification_toggle)

        init {
            // A click listener, unlike a checked-change listener, does not fire when
            // onBindViewHolder sets isChecked, so only user taps reach onTopicToggled.
            toggle.setOnClickListener {

                // adapterPosition is NO_POSITION (-1) while the holder has no bound item, and the
                // range check keeps that from indexing topicsList.
                if (adapterPosition in 0 until topicsList.size) {
                    // A topic whose key is null is reported as an empty string.
                    onTopicToggled(topicsList[adapterPosition].topic ?: "", toggle.isChecked, toggle)
                }
                // else the position is not a valid item position
            }
        }
    }

    override fun getItemCount(): Int {
        return topicsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification_topic_toggle, parent, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemHolder
        if (Storage.isArabic()) {
            holder.toggle?.text = topicsList[position].nameArabic

        } else {
            holder.toggle?.text = topicsList[position].nameEnglish
        }
        // The font is loaded and applied on every bind, so recycled rows always carry the same
        // typeface.
        holder.toggle?.typeface = Typeface.create(ResourcesCompat.getFont(holder.toggle.context, R.font.product_sans_regular), Typeface.NORMAL)

        // Compare if topic is checked via the hash map
        holder.toggle?.isChecked = topicsToggleList[topicsList[position].topic] ?: false
    }
}
