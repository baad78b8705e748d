/*
 * Binds autocomplete search results into RecyclerView rows, each with a localized title, an icon
 * and tint chosen by feature type, an optional distance label and an auto-fill button. A final row
 * whose ID and resultSource are both null is drawn instead as a bold "view history" row, with an
 * arrow icon and no distance or auto-fill. Taps on a row and on its auto-fill button go to the two
 * callbacks as adapter positions, so the caller maps each position back to an entry in its own
 * list. The adapter reads resultsList as given and keeps no other state.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AutoCompleteSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

/**
 * Binding indexes resultsList directly by position, so the callbacks' positions refer to entries
 * of this same list.
 */
class AutoCompleteAdapter(
    private val resultsList: List<AutoCompleteSearchItem>,
    val onAutoFillSelected: (Int) -> Unit,
    val onItemSelected: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * All rows use one layout. The view is inflated without attaching so that RecyclerView can
     * attach it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_auto_complete, parent, false)
        return ItemHolder(view)
    }

    /**
     * Holders are recycled between the two row kinds, so each branch resets the typeface, text
     * color and visibilities that the other branch changes. Without this, a reused history row
     * would stay bold and keep the auto-fill button hidden.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderItem = (holder as ItemHolder)

        // The history row needs both conditions: it must be the last position, and both ID and
        // resultSource must be null. An entry like that at any other position is bound as a normal
        // result.
        if (position == itemCount - 1 && resultsList[position].ID == null &&
            resultsList[position].resultSource == null
        ) {
            holderItem.title.text = holderItem.itemView.resources.getString(R.string.btn_view_history)
            holderItem.title.setTypeface(Typeface.create(holderItem.title.typeface, Typeface.BOLD))
            holderItem.title.setTextColor(
                ResourcesCompat.getColor(
                    holderItem.itemView.resources,
                    R.color.darkest_gray,
                    null
                )
            )
            holderItem.icon.setColorFilter(
                ResourcesCompat.getColor(
                    holderItem.itemView.resources,
                    android.R.color.darker_gray,
                    null
                )
            )
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.arrow_next
                )
            )
            // The early return leaves out the localized title, distance and feature-type icon code
            // below.
            holderItem.distance.visibility = View.GONE
            holderItem.autoFill.visibility = View.GONE
            return
        } else {
            // Clears the bold style and dark color a recycled history row may still carry.
            holderItem.title.setTypeface(Typeface.create(holderItem.title.typeface, Typeface.NORMAL))
            holderItem.title.setTextColor(
                ResourcesCompat.getColor(holderItem.itemView.resources, android.R.color.black, null)
            )
            // Only auto-fill is restored here. Distance visibility is decided separately below.
            holderItem.autoFill.visibility = View.VISIBLE
        }

        // The title language follows Storage.isArabic() at bind time, so a language change shows
        // only in rows that are bound again.
        holderItem.title.text =
            if (Storage.isArabic()) resultsList[position].titleArabic else resultsList[position].titleEnglish

        // Distances are treated as kilometres. A negative value, or one of 1000 or more, hides the
        // label, so only 0 ≤ d < 1000 is shown.
        if (resultsList[position].distance < 0 || resultsList[position].distance >= 1000) {
            holderItem.distance.visibility = View.GONE
        } else {
            holderItem.distance.visibility = View.VISIBLE
            // Values of 1 or more keep the km unit: for example, 2.5 becomes "2.5 " followed by
            // the unit_km string.
            if (resultsList[position].distance >= 1) {
                holderItem.distance.text = String.format(
                    "${resultsList[position].distance} %s", holderItem.itemView.resources.getString(
                        R.string.unit_km
                    )
                )
            } else {
                // Values below 1 are passed to GPSLocationManager.getDistanceInMeters, and the
                // unit_m string is appended. For example, 0.35 is converted there and not printed
                // as "0.35".
                holderItem.distance.text = String.format(
                    "${
                        GPSLocationManager.getDistanceInMeters(
                            resultsList[position].distance
                        )
                    } %s", holderItem.itemView.resources.getString(R.string.unit_m)
                )
            }
        }

        // The default gray tint is applied before the type checks so that a tint left by a
        // recycled favorite, home, work or parking row is replaced. Only those four branches
        // override it below.
        holderItem.icon.setColorFilter(
            ResourcesCompat.getColor(
                holderItem.itemView.resources,
                android.R.color.darker_gray,
                null
            )
        )

        // featureType is compared with each FeatureType's value. The first match wins, and
        // unmatched types fall through to the final else.
        if (resultsList[position].featureType == FeatureType.CATEGORY.value) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.category
                )
            )
        } else if (resultsList[position].featureType == FeatureType.HISTORY.value) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.history
                )
            )
        } else if (resultsList[position].featureType == FeatureType.FAVORITE.value) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.heart
                )
            )
            // Favorites are the only rows tinted red_balloon.
            holderItem.icon.setColorFilter(
                ResourcesCompat.getColor(
                    holderItem.itemView.resources,
                    R.color.red_balloon,
                    null
                )
            )

        } else if (resultsList[position].featureType == FeatureType.GEO_EVENT.value) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.event
                )
            )
        } else if (resultsList[position].featureType == FeatureType.FUNERAL.value) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.person_pin
                )
            )
        } else if (resultsList[position].featureType == FeatureType.GOVERNORATE.value ||
            resultsList[position].featureType == FeatureType.NEIGHBORHOOD.value ||
            resultsList[position].featureType == FeatureType.BLOCK.value ||
            resultsList[position].featureType == FeatureType.PARCEL.value ||
            resultsList[position].featureType == FeatureType.UNIT.value ||
            resultsList[position].featureType == FeatureType.GENERIC.value ||
            resultsList[position].featureType == FeatureType.LANDMARK.value
        ) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.place
                )
            )
        } else if (resultsList[position].featureType == FeatureType.GENERIC_STREET.value ||
            resultsList[position].featureType == FeatureType.STREET.value
        ) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.place
                )
            )
        } else if (resultsList[position].featureType == FeatureType.HOME.value) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.home
                )
            )
            // Home, work and saved-parking rows all use colorPrimary instead of gray.
            holderItem.icon.setColorFilter(
                ResourcesCompat.getColor(
                    holderItem.itemView.resources,
                    R.color.colorPrimary,
                    null
                )
            )
        } else if (resultsList[position].featureType == FeatureType.WORK.value) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.work
                )
            )
            holderItem.icon.setColorFilter(
                ResourcesCompat.getColor(
                    holderItem.itemView.resources,
                    R.color.colorPrimary,
                    null
                )
            )
        } else if (resultsList[position].featureType == FeatureType.SAVED_PARKING.value) {
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.parking
                )
            )
            holderItem.icon.setColorFilter(
                ResourcesCompat.getColor(
                    holderItem.itemView.resources,
                    R.color.colorPrimary,
                    null
                )
            )
        } else {
            // Any featureType not listed above, including unknown values, shows the place icon
            // with the gray tint.
            holderItem.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holderItem.itemView.context,
                    R.drawable.place
                )
            )
        }


    }

    /**
     * The count includes the trailing history row, which is why itemCount - 1 identifies it in
     * onBindViewHolder.
     */
    override fun getItemCount(): Int {
        return resultsList.size
    }

    /**
     * An inner class, so its listeners can reach the adapter's callbacks.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.auto_complete_icon)
        val title: TextView = view.findViewById(R.id.auto_complete_title)
        val distance: TextView = view.findViewById(R.id.auto_complete_distance)
        val autoFill: ImageButton = view.findViewById(R.id.ibtn_auto_fill)

        /**
         * Listeners are set once per holder, not on every bind. They read adapterPosition when the
         * tap happens, so a recycled holder reports its current position. That value can be
         * RecyclerView.NO_POSITION (-1) while an update is pending, and it is passed on unchanged.
         */
        init {
            autoFill.setOnClickListener {
                onAutoFillSelected(adapterPosition)
            }

            // The history row keeps this listener, so tapping it also calls onItemSelected with
            // the last position.
            view.setOnClickListener {
                onItemSelected.invoke(adapterPosition)
            }
        }
    }

}
