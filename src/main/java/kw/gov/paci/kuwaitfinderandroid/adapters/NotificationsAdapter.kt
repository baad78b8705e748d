/*
 * Binds each notification to a row with a title, details, an optional age label and an icon,
 * taking the Arabic or English texts as Storage.isArabic() reports at bind time. The icon is
 * chosen by comparing notificationType with the NotificationType names, and for Info items also by
 * whether a URL is present. The age label is hidden whenever its text ends up empty.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.enums.NotificationType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.NotificationItem
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NotificationsAdapter(private val notificationsList: List<NotificationItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return notificationsList.size
    }

    /**
     * Looks up the four row views once per holder, so rebinding a recycled row only swaps their
     * content.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_notification_title)
        val details: TextView = view.findViewById(R.id.tv_notification_details)
        val age: TextView = view.findViewById(R.id.tv_notification_age)
        val icon: ImageView = view.findViewById(R.id.icon_notification)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        holder as ItemHolder
        // Language is checked on every bind, so rows rebound after a language switch pick up the
        // other texts; a null creation description becomes an empty string, which later hides the
        // age view.
        if (Storage.isArabic()) {
            holder.title.text = notificationsList[position].notificationTitleArabic
            holder.details.text = notificationsList[position].notificationDetailsArabic
            holder.age.text = notificationsList[position].createdDescriptionArabic ?: ""

        } else {
            holder.title.text = notificationsList[position].notificationTitleEnglish
            holder.details.text = notificationsList[position].notificationDetailsEnglish
            holder.age.text = notificationsList[position].createdDescriptionEnglish ?: ""
        }

        // Update the icon based on notificationType()
        if (notificationsList[position].notificationType.equals(
                NotificationType.Id.name,
                ignoreCase = true)) {
            // notificationType is matched to the enum names ignoring case, so "ID", "id" and "Id"
            // all get the place icon.
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.place))
        } else if(notificationsList[position].notificationType.equals(
                NotificationType.Text.name,
                ignoreCase = true)) {
            // A Text notification, in any letter case, gets the search icon.
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.search))
        } else if(notificationsList[position].notificationType.equals(
                NotificationType.Info.name,
                ignoreCase = true)) {
            // Info notifications carry an optional link: a null or empty notificationURL gets the
            // bell, anything else the link icon.
            if(notificationsList[position].notificationURL.isNullOrEmpty()) {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.bell))
            } else {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.link))
            }
        } else {
            // Any type matching none of the three names falls back to the bell icon.
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.bell))
        }

        // Checked after the text is set, so an empty or missing creation description collapses the
        // age view with GONE rather than leaving blank space; recycled rows get VISIBLE back when
        // they have text.
        holder.age.visibility = if (holder.age.text.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
}
