/*
 * Lists advanced search results as rows with a title in the current language, a next arrow for
 * anything that is not a parcel, and a distance label when the distance is usable. Distances from
 * 0 up to below 1000 are shown: at 1 or above with the km unit as they stand, below 1 converted
 * through GPSLocationManager.getDistanceInMeters and shown with the metre unit.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AdvanceSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class QuickSearchAdapter (private val quickSearchList: List<AdvanceSearchItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the row's views, found once when the row is inflated and reused on every rebind.
     */
    inner class ItemHolder(v: View) : RecyclerView.ViewHolder(v) {

        val title: TextView = v.findViewById(R.id.tv_quick_search_title)
        val iconNext: ImageView = v.findViewById(R.id.icon_quick_search_next)
        val icon: LinearLayout = v.findViewById(R.id.llIconContainer)
        val distance: TextView = v.findViewById(R.id.quick_search_distance)
    }

    override fun getItemCount(): Int {
        return quickSearchList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_quick_search, parent, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        holder as ItemHolder
        // The title language follows Storage.isArabic() at bind time.
        if(Storage.isArabic()){
            holder.title.text = quickSearchList[position].titleArabic
        } else {
            holder.title.text = quickSearchList[position].titleEnglish
        }

        // Hide the next icon if the item is a parcel
        if(quickSearchList[position].featureType == FeatureType.PARCEL.value) {
            // Parcel rows show no next arrow; because rows are recycled, every other row must set
            // VISIBLE again in the else branch.
            holder.iconNext.visibility = View.GONE
        } else {
            holder.iconNext.visibility = View.VISIBLE
        }

        // Distance if possible
        if(quickSearchList[position].distance < 0 || quickSearchList[position].distance >= 1000) {
            // A negative distance or one of 1000 or more hides the label, so for example -1 and
            // 1500 both show nothing.
            holder.distance.visibility = View.GONE
        } else {
            // A distance of 1 or more, such as 2.5, is printed by toString with no rounding
            // followed by the unit_km string; one below 1, such as 0.4, goes through
            // getDistanceInMeters and gets the unit_m string.
            holder.distance.visibility = View.VISIBLE

            // Update texts based on distance unit
            if(quickSearchList[position].distance >= 1) {
                // Show in KM
                holder.distance.text = String.format(quickSearchList[position].distance.toString() + " " + "%s", holder.itemView.resources.getString(R.string.unit_km))
            } else {
                // Convert to M
                holder.distance.text = String.format(GPSLocationManager.getDistanceInMeters(quickSearchList[position].distance).toString() + " " + "%s", holder.itemView.resources.getString(R.string.unit_m))
            }
        }
    }

}
