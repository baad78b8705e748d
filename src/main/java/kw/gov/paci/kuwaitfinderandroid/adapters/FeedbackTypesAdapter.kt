package kw.gov.paci.kuwaitfinderandroid.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.feedbackTaskResults.FeedbackTypeItem
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

/**
 * Shows each feedback type as a checkbox and reports the adapter position of any box that becomes
 * checked.
 */
class FeedbackTypesAdapter(
    private val feedbackTypesList: List<FeedbackTypeItem>,
    private var initialSelectedIndex: Int,
    val onFeedbackTypeChanged: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** The row last checked, -1 before any; rows are bound checked or not by it. */
    private var checkedIndex = -1

    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkbox: CheckBox = view.findViewById<CheckBox>(R.id.cbFeedbackType)

        init {
            // Swallow touches on a checked box so the user cannot uncheck it
            checkbox.setOnTouchListener { _, _ ->
                checkbox.isChecked
            }

            // Only a change to checked calls onFeedbackTypeChanged, so a box being unchecked never
            // reports, nor the checked row being bound again.
            checkbox.setOnCheckedChangeListener { button, isChecked ->
                if (checkbox.isChecked && adapterPosition != checkedIndex) {
                    checkedIndex = adapterPosition
                    onFeedbackTypeChanged(adapterPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_feedback_type, parent, false))
    }

    override fun getItemCount(): Int {
        return feedbackTypesList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemHolder

        // The preselection is applied once. After that row is bound, the index becomes -1, and
        // each bind shows whether its row is the checked one, so a reused holder keeps no other
        // row's check. An initial -1 means nothing is preselected.
        if (initialSelectedIndex != -1 && position == initialSelectedIndex) {
            holder.checkbox.isChecked = true
            initialSelectedIndex = -1
        } else {
            holder.checkbox.isChecked = position == checkedIndex
        }

        if (Storage.isArabic()) {
            holder.checkbox.text = feedbackTypesList[position].typeNameArabic
        } else {
            holder.checkbox.text = feedbackTypesList[position].typeNameEnglish
        }

        val typeface = ResourcesCompat.getFont(holder.checkbox.context, R.font.product_sans_regular)
        holder.checkbox.typeface = Typeface.create(typeface, Typeface.NORMAL)
    }
}
