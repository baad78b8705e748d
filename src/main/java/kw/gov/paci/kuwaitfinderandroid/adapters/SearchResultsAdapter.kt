/*
 * Binds search results into RecyclerView rows, showing a localized title and details, an optional
 * distance, and an icon chosen by feature type. onBindViewHolder reads the item in resultsList at
 * the given position. It uses Storage to choose between the Arabic and English text, and
 * GPSLocationManager to convert short distances for display. Each bind resets the icon tint before
 * the feature-type switch, so colors from a recycled row do not carry over.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class SearchResultsAdapter(private val resultsList: List<BaseSearchItem>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the row's views, looked up once when the layout is inflated.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.search_result_icon)
        val title: TextView = view.findViewById(R.id.search_result_title)
        val details: TextView = view.findViewById(R.id.search_result_details)
        val distance: TextView = view.findViewById(R.id.search_result_distance)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemHolder
        // Only the Arabic and English fields exist on the item, so any non-Arabic language shows
        // the English text.
        if (Storage.isArabic()) {
            itemHolder.title.text = resultsList[position].titleArabic
            itemHolder.details.text = resultsList[position].detailsArabic
        } else {
            itemHolder.title.text = resultsList[position].titleEnglish
            itemHolder.details.text = resultsList[position].detailsEnglish
        }

        //check valid distance
        if (resultsList[position].distance < 0.0 || resultsList[position].distance >= 1000.0) {
            itemHolder.distance.visibility = View.GONE
        } else {
            // Visibility is restored explicitly because a recycled holder may have had the
            // distance hidden by an earlier item.
            itemHolder.distance.visibility = View.VISIBLE
            if (resultsList[position].distance >= 1.0) {
                itemHolder.distance.text = String.format("${resultsList[position].distance} %s", itemHolder.itemView.resources.getString(R.string.unit_km))
            } else {
                itemHolder.distance.text = String.format("${GPSLocationManager.getDistanceInMeters(resultsList[position].distance)} %s", itemHolder.itemView.resources.getString(R.string.unit_m))
            }
        }

        // Default gray tint, applied before the switch; the favorite, home, work and saved-parking
        // branches override it with their own color.
        itemHolder.icon.setColorFilter(ResourcesCompat.getColor(itemHolder.itemView.resources, android.R.color.darker_gray, null))
        // featureType is compared against each enum's value rather than the enum itself. Any value
        // not listed, including the street types, falls back to the place icon.
        when (resultsList[position].featureType) {
            FeatureType.CATEGORY.value -> itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.category))
            FeatureType.HISTORY.value -> itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.history))
            FeatureType.FAVORITE.value -> {
                itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.heart))
                itemHolder.icon.setColorFilter(ResourcesCompat.getColor(itemHolder.itemView.resources, R.color.red_balloon, null))
            }
            FeatureType.GEO_EVENT.value -> itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.event))
            FeatureType.FUNERAL.value -> itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.person_pin))
            FeatureType.GOVERNORATE.value,
            FeatureType.NEIGHBORHOOD.value, FeatureType.BLOCK.value,
            FeatureType.PARCEL.value, FeatureType.UNIT.value,
            FeatureType.GENERIC.value, FeatureType.LANDMARK.value -> itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.place))
            FeatureType.GENERIC_STREET.value, FeatureType.STREET.value -> itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.place))
            FeatureType.HOME.value -> {
                itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.home))
                itemHolder.icon.setColorFilter(ResourcesCompat.getColor(itemHolder.itemView.resources, R.color.colorPrimary, null))
            }
            FeatureType.WORK.value -> {
                itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.work))
                itemHolder.icon.setColorFilter(ResourcesCompat.getColor(itemHolder.itemView.resources, R.color.colorPrimary, null))
            }
            FeatureType.SAVED_PARKING.value -> {
                itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.parking))
                itemHolder.icon.setColorFilter(ResourcesCompat.getColor(itemHolder.itemView.resources, R.color.colorPrimary, null))
            }
            else -> itemHolder.icon.setImageDrawable(ContextCompat.getDrawable(itemHolder.itemView.context, R.drawable.place))
        }
    }

    override fun getItemCount(): Int {
        return resultsList.size
    }
}
