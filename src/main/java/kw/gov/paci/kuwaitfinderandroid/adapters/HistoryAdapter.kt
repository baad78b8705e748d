/*
 * Binds search history entries to rows that show a title and a description of when each entry was
 * created. The Arabic or English fields are chosen by the language setting read at bind time. Rows
 * have no click handling.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.HistorySearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class HistoryAdapter(
    private val historyList: List<HistorySearchItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.tv_history_title)
        val age: TextView = view.findViewById<TextView>(R.id.tv_history_age)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    /**
     * Both text views are set on every bind in either language, so a reused holder never shows the
     * previous row's text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemHolder

        if (Storage.isArabic()) {
            holder.title.text = historyList[position].titleArabic
            holder.age.text = historyList[position].createdDescriptionArabic
        } else {
            holder.title.text = historyList[position].titleEnglish
            holder.age.text = historyList[position].createdDescriptionEnglish
        }
    }
}
