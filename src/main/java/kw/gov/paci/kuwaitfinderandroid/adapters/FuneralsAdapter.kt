/*
 * Binds funeral entries to rows showing a localized title and up to two location panels, one male
 * and one female. Each panel is shown only while its date range covers selectedDate, and a row
 * with no panel shown is collapsed to zero size. A tap on a panel passes the row's adapter
 * position to the matching callback. Every bind sets visibility and layout on both branches, so a
 * reused holder keeps nothing from an earlier row.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FuneralItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import java.util.Calendar

/**
 * selectedDate is read on each bind and never changed here, so a change to that Calendar reaches
 * only rows bound after it.
 */
class FuneralsAdapter(
    private val funeralsList: List<FuneralItem>,
    private val selectedDate: Calendar,
    val onLocationMaleSelected: (Int) -> Unit,
    val onLocationFemaleSelected: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Click listeners are attached once per holder and read adapterPosition at click time, so a
     * recycled holder reports the row it shows now.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.tv_funeral_title)
        val btnLocationMale: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.containerLocationMale)
        val btnLocationFemale: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.containerLocationFemale)
        val btnDetailMale: TextView = view.findViewById<TextView>(R.id.tvLocationMale)
        val btnDetailFemale: TextView = view.findViewById<TextView>(R.id.tvLocationFemale)

        init {
            btnLocationMale.setOnClickListener {
                onLocationMaleSelected(adapterPosition)
            }
            btnLocationFemale.setOnClickListener {
                onLocationFemaleSelected(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_funeral, parent, false))
    }

    override fun getItemCount(): Int {
        return funeralsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemHolder

        // The language is checked on each bind, so after a switch, rows already on screen keep
        // their old text until they are bound again.
        if (Storage.isArabic()) {
            // A missing age description becomes empty text, so the title is followed by a single
            // space.
            holder.title.text = String.format("%s %s", funeralsList[position].titleArabic, funeralsList[position].ageDescriptionArabic ?: "" )
            // A null anywhere in the lookup (no locations, no entry for the key, no details) sets
            // the text to null, which the TextView shows as empty.
            holder.btnDetailMale.text = funeralsList[position].locations?.get(FuneralItem.LOCATION_MALE)?.detailsArabic
            holder.btnDetailFemale.text = funeralsList[position].locations?.get(FuneralItem.LOCATION_FEMALE)?.detailsArabic
        } else {
            holder.title.text = String.format("%s %s", funeralsList[position].titleEnglish, funeralsList[position].ageDescriptionEnglish ?: "")
            holder.btnDetailMale.text = funeralsList[position].locations?.get(FuneralItem.LOCATION_MALE)?.detailsEnglish
            holder.btnDetailFemale.text = funeralsList[position].locations?.get(FuneralItem.LOCATION_FEMALE)?.detailsEnglish
        }

        // A location is only shown while the selected date lies within its date range (inclusive)
        if (null != funeralsList[position].locations?.get(FuneralItem.LOCATION_MALE)?.dateFrom && null != funeralsList[position].locations?.get(FuneralItem.LOCATION_MALE)?.dateTo) {
            // Both ends were checked non-null just above, so the current-date fallback applies
            // only if this second lookup returns null.
            val dateFrom = DateManager.getDateFromString(funeralsList[position].locations?.get(FuneralItem.LOCATION_MALE)?.dateFrom ?: DateManager.getCurrentDateAsString())
            val dateTo = DateManager.getDateFromString(funeralsList[position].locations?.get(FuneralItem.LOCATION_MALE)?.dateTo ?: DateManager.getCurrentDateAsString())
            // Full timestamps are compared, and an exact match counts as inside at both ends. For
            // example, a selectedDate equal to dateTo shows the panel, but one that is a
            // millisecond later hides it.
            if ((selectedDate.time.after(dateFrom) || selectedDate.time == dateFrom) && (selectedDate.time.before(dateTo) || selectedDate.time == dateTo)) {
                holder.btnLocationMale.visibility = View.VISIBLE
            } else {
                holder.btnLocationMale.visibility = View.GONE
            }
        } else {
            // A location is never shown unless it has both ends of its range.
            holder.btnLocationMale.visibility = View.GONE
        }

        if (null !=funeralsList[position].locations?.get(FuneralItem.LOCATION_FEMALE)?.dateFrom && null != funeralsList[position].locations?.get(FuneralItem.LOCATION_FEMALE)?.dateTo) {
            val dateFrom = DateManager.getDateFromString(funeralsList[position].locations?.get(FuneralItem.LOCATION_FEMALE)?.dateFrom ?: DateManager.getCurrentDateAsString())
            val dateTo = DateManager.getDateFromString(funeralsList[position].locations?.get(FuneralItem.LOCATION_FEMALE)?.dateTo ?: DateManager.getCurrentDateAsString())
            if ((selectedDate.time.after(dateFrom) || selectedDate.time == dateFrom) && (selectedDate.time.before(dateTo) || selectedDate.time == dateTo)) {
                holder.btnLocationFemale.visibility = View.VISIBLE
            } else {
                holder.btnLocationFemale.visibility = View.GONE
            }
        } else {
            holder.btnLocationFemale.visibility = View.GONE
        }

        // Collapse the whole row when neither location is available
        if (holder.btnLocationFemale.visibility == View.GONE && holder.btnLocationMale.visibility == View.GONE) {
            holder.itemView.visibility = View.GONE
            // Zero-size params, together with GONE, make the collapsed row take no space in the
            // list.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
        } else {
            holder.itemView.visibility = View.VISIBLE
            // A reused holder may still have zero-size params from a collapsed row, so full width,
            // wrapped height and padding_eight margins are set again for each visible row.
            val params = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(
                holder.itemView.resources.getDimension(R.dimen.padding_eight).toInt(),
                holder.itemView.resources.getDimension(R.dimen.padding_eight).toInt(),
                holder.itemView.resources.getDimension(R.dimen.padding_eight).toInt(),
                holder.itemView.resources.getDimension(R.dimen.padding_eight).toInt()
            )

            holder.itemView.layoutParams = params
        }
    }
}
