/*
 * Shows a route's maneuvers as a RecyclerView list, one row per maneuver, with a distance label,
 * an icon, a title and colors chosen for each row. onBindViewHolder styles each row from the
 * maneuver's icon type and its position. A START row shows the current-location label with no
 * distance or divider, the last row shows the destination title, and once updateCurrentIndex has
 * been called the row at position 0 is highlighted as the current step. updateCurrentIndex drops
 * passed maneuvers from the front of the list and updateTheme switches the palette. Both then
 * rebind every row through notifyDataSetChanged, and tapping a row hands its maneuver to
 * onDirectionSelected.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.here.android.mpa.routing.Maneuver
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.DirectionsHelper
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager

/**
 * directionsList is changed in place by updateCurrentIndex, so any other holder of the same
 * ArrayList sees the removals too.
 */
class DirectionsAdapter(private val directionsList: ArrayList<Maneuver>, private val destinationTitle: String, var isDarkMode: Boolean,
                        val onDirectionSelected: (Maneuver) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While this stays -1, no row gets the current-step highlight. After updateCurrentIndex the
     * current step always sits at position 0, because passed steps have been removed.
     */
    private var currentDirectionIndex: Int = -1

    /**
     * Inflating Item Layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_direction, parent, false)
        return ItemHolder(v)
    }

    /**
     * Binding data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: ItemHolder = holder as ItemHolder
        // Get direction turn.
        val action = directionsList[position].turn

        // Get direction icon
        val directionIcon = DirectionsHelper.getDirectionIcon(directionsList[position])

        // Get next road name.
        val roadName = directionsList[position].nextRoadName

        // Rows are recycled, so each branch sets both visibility and margins. Without that, a
        // reused view would keep the margins or hidden views left by a START row or the last row.
        if (directionsList[position].icon != Maneuver.Icon.START) {
            // Set visibilities.
            item.divider.visibility = View.VISIBLE
            item.distance.visibility = View.VISIBLE
            // Getting Maneuver distance.
            val turnDistance = directionsList[position].distanceFromPreviousManeuver
            // Calculating formatted distance.
            val formattedMeters = GPSLocationManager.formatDistance(turnDistance)
            // Distances of 1000 or more get the km unit. Below that, for example 450, the
            // formatted value is turned into a whole number before the meters unit is added.
            if (turnDistance >= 1000) {
                item.distance.text = String.format("$formattedMeters %s", item.itemView.resources.getString(R.string.unit_km))
            } else {
                item.distance.text = String.format("%s %s", formattedMeters.toInt(), item.itemView.resources.getString(R.string.unit_m))
            }
            val params = item.container.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
        }
        else {
            // Set visibilities.
            item.divider.visibility = View.GONE
            item.distance.visibility = View.GONE
            val params = item.container.layoutParams as ViewGroup.MarginLayoutParams
            // A START row gets a top margin of twice padding_eight, separating it from the steps
            // below.
            params.setMargins(0, (item.itemView.resources.getDimension(R.dimen.padding_eight) * 2).toInt(), 0, 0)
        }

        // Every row first gets the generated turn text. START rows and the last row then overwrite
        // it, and a row that is both START and last keeps the current-location label.
        item.title.text = DirectionsHelper.getDirectionText(item.itemView.resources, action, directionsList[position].action, roadName)
        if (directionsList[position].icon == Maneuver.Icon.START) {
            item.title.text = item.itemView.resources.getString(R.string.txt_current_location)
        }
        else if (position == itemCount - 1) {
            item.title.text = destinationTitle
            val params = item.container.layoutParams as ViewGroup.MarginLayoutParams
            // This edits the same params object that was reset to zero above, so only the last row
            // gets the bottom margin.
            params.setMargins(0, 0, 0, (item.itemView.resources.getDimension(R.dimen.padding_eight) * 2).toInt())
        }

        item.icon.setImageDrawable(ContextCompat.getDrawable(item.itemView.context, directionIcon))
        // START icons are tinted green for the theme, END icons stay untinted, and all other icons
        // are gray unless they are the highlighted current step.
        when (directionsList[position].icon) {
            Maneuver.Icon.START -> {
                if (!isDarkMode) {
                    item.icon.setColorFilter(ResourcesCompat.getColor(item.itemView.resources, R.color.material_green, null))
                }
                else {
                    item.icon.setColorFilter(ResourcesCompat.getColor(item.itemView.resources, R.color.flashy_green, null))
                }
            }
            Maneuver.Icon.END -> {
                item.icon.colorFilter = null
            }
            else -> {
                if (currentDirectionIndex != -1 && position == 0) {
                    if (!isDarkMode) {
                        item.icon.setColorFilter(ResourcesCompat.getColor(item.itemView.resources, android.R.color.black, null))
                    }
                    else {
                        item.icon.setColorFilter(ResourcesCompat.getColor(item.itemView.resources, android.R.color.white, null))
                    }
                }
                else {
                    item.icon.setColorFilter(ResourcesCompat.getColor(item.itemView.resources, android.R.color.darker_gray, null))
                }
            }
        }
        // The current-step highlight hides the divider, even though the non-START branch above
        // made it visible.
        if (currentDirectionIndex != -1 && position == 0) {
            if (!isDarkMode) {
                item.container.setBackgroundColor(ResourcesCompat.getColor(item.itemView.resources, R.color.light_gray, null))
            }
            else {
                item.container.setBackgroundColor(ResourcesCompat.getColor(item.itemView.resources, R.color.darkModeDividerColor, null))
            }
            item.divider.visibility = View.GONE
            item.title.typeface = Typeface.create(item.title.typeface, Typeface.BOLD)
            // The distance typeface is built from the title's typeface, which was just changed, so
            // both end up in the same family and weight.
            item.distance.typeface = Typeface.create(item.title.typeface, Typeface.BOLD)
        }
        else {
            if (!isDarkMode) {
                item.container.setBackgroundColor(ResourcesCompat.getColor(item.itemView.resources, android.R.color.white, null))
            }
            else {
                item.container.setBackgroundColor(ResourcesCompat.getColor(item.itemView.resources, R.color.darkModeBackground, null))
            }
            item.title.typeface = Typeface.create(item.title.typeface, Typeface.NORMAL)
            item.distance.typeface = Typeface.create(item.title.typeface, Typeface.NORMAL)
        }
        // Text and divider colors are applied to every row by theme after the highlight logic.
        // Only the container background and the weight differ for the current step.
        if (isDarkMode) {
            item.itemView.setBackgroundColor(ResourcesCompat.getColor(item.itemView.resources, R.color.darkModeBackground, null))
            item.divider.setBackgroundColor(ResourcesCompat.getColor(item.itemView.resources, R.color.darkModeDividerColor, null))
            item.title.setTextColor(ResourcesCompat.getColor(item.itemView.resources, android.R.color.white, null))
            item.distance.setTextColor(ResourcesCompat.getColor(item.itemView.resources, android.R.color.white, null))
        }
        else {
            item.itemView.setBackgroundColor(ResourcesCompat.getColor(item.itemView.resources, android.R.color.white, null))
            item.divider.setBackgroundColor(ResourcesCompat.getColor(item.itemView.resources, R.color.light_gray, null))
            item.title.setTextColor(ResourcesCompat.getColor(item.itemView.resources, android.R.color.black, null))
            item.distance.setTextColor(ResourcesCompat.getColor(item.itemView.resources, android.R.color.darker_gray, null))
        }
    }


    /**
     * Returning item count.
     */
    override fun getItemCount(): Int {
        return directionsList.size
    }

    /**
     * Update current direction index and remove passed directions.
     */
    fun updateCurrentIndex(index: Int) {
        // The index counts maneuvers relative to the list as it is now, because each call removes
        // from the already shortened list. For example, index 3 on 10 items removes the first
        // three, leaving 7. The isNotEmpty check stops the removals early when index exceeds the
        // size.
        currentDirectionIndex = index
        // Index 0 removes nothing but still turns on the highlight for position 0.
        if (index > 0) {
            for (i in 0 until index) {
                if (directionsList.isNotEmpty()) {
                    directionsList.removeAt(0)
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Update adapter theme.
     */
    fun updateTheme(isDarkModeEnabled: Boolean) {
        // No row state is cached, so rebinding all rows is enough to apply the new palette.
        isDarkMode = isDarkModeEnabled
        notifyDataSetChanged()
    }

    /**
     * Class will hold views to be reused for each item.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_direction)
        val icon: ImageView = view.findViewById(R.id.icon_direction)
        val distance: TextView = view.findViewById(R.id.direction_distance)
        val divider: View = view.findViewById(R.id.divider_direction)
        val container: ConstraintLayout = view.findViewById(R.id.containerDirectionDescription)

        init {
            // The listener is set once for each holder and reads adapterPosition at click time.
            // This means it follows the row after items are removed.
            container.setOnClickListener {
                val pos = adapterPosition
                // A negative position means the holder is no longer bound to an item, and such
                // clicks are ignored.
                if (pos >= 0) {
                    onDirectionSelected(directionsList[pos])
                }
            }
        }
    }

}
