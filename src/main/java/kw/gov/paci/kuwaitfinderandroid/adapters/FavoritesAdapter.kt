/*
 * Shows saved favorites in a RecyclerView, binding each item's title and details in Arabic or
 * English depending on Storage.isArabic(). A distance label is added when the value is in range.
 * The adapter only reads its list. Rows report taps as positions to onFavoriteSelected, and the
 * options button reports its view and position to onFavoriteMenuSelected, so the caller looks up
 * the item itself.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class FavoritesAdapter(private val favoritesList: List<FavoritesSearchItem>, val onFavoriteSelected: (pos: Int) -> Unit,
                       val onFavoriteMenuSelected: (menuView: View, pos: Int) -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Inflating Item Layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
        return ItemHolder(v)
    }

    /**
     * Binding data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: ItemHolder = holder as ItemHolder

        if (Storage.isArabic()) {
            item.title.text = favoritesList[position].titleArabic
            item.details.text = favoritesList[position].detailsArabic
        }
        else {
            item.title.text = favoritesList[position].titleEnglish
            item.details.text = favoritesList[position].detailsEnglish
        }
        // Show/Hide details
        if (item.details.text.isNullOrEmpty()) {
            item.details.visibility = View.GONE
        }
        else {
            item.details.visibility = View.VISIBLE
        }
        // Show/Hide distance
        if (favoritesList[position].distance < 0.0 || favoritesList[position].distance >= 1000) {
            item.distance.visibility = View.GONE
        }
        else {
            item.distance.visibility = View.VISIBLE
            // Calculating formatted distance.
            if (favoritesList[position].distance >= 1.0) {
                // The value is written with Double.toString without rounding, for example 12.5
                // becomes "12.5 km". The %s is then replaced by the localized unit.
                val formattedKilos = StringBuilder("${favoritesList[position].distance.toString()} %s")
                item.distance.text = String.format(formattedKilos.toString(), item.itemView.resources.getString(R.string.unit_km))
            }
            else {
                // A value such as 0.35 goes through getDistanceInMeters before the meters unit is
                // added.
                val formattedMeters = StringBuilder("${GPSLocationManager.getDistanceInMeters(favoritesList[position].distance)} %s")
                item.distance.text = String.format(formattedMeters.toString(), item.itemView.resources.getString(R.string.unit_m))
            }
        }
    }

    /**
     * Returning item count.
     */
    override fun getItemCount(): Int {
        return favoritesList.size
    }

    /**
     * Class will hold views to be reused for each item.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.favorite_title)
        val details: TextView = view.findViewById(R.id.favorite_details)
        val distance: TextView = view.findViewById(R.id.favorite_distance)
        val btnOptions: ImageButton = view.findViewById(R.id.iconOptions)

        init {
            btnOptions.setOnClickListener {
                // This passes the clicked options view and the holder's position at click time.
                onFavoriteMenuSelected(it, adapterPosition)
            }
            view.setOnClickListener {
                val pos = adapterPosition
                // Clicks on a holder that is no longer bound report a negative position and are
                // skipped here.
                if (pos >= 0) {
                    onFavoriteSelected(pos)
                }
            }
        }
    }

}
