/*
 * Binds one row per route result into a RecyclerView, showing distance, travel time, arrival time,
 * traffic delay and the main road the route follows. onBindViewHolder reads the route in
 * routesList at the given position and fills the ItemHolder views. It relies on setDurationText to
 * turn minute counts into text and on getViaRoadName to pick the road label. The language stored
 * in Storage sets the locale used for the arrival time and the number formatting.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.here.android.mpa.routing.Maneuver
import com.here.android.mpa.routing.Route
import com.here.android.mpa.routing.RouteResult
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class RoutesAdapter(private val routesList: List<RouteResult>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Caches the row's views once per inflated layout, so binding does not repeat findViewById
     * lookups.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val duration: TextView = view.findViewById(R.id.tvRouteDuration)
        val delayDuration: TextView = view.findViewById(R.id.tvRouteDelayDuration)
        val eta: TextView = view.findViewById(R.id.tvRouteETA)
        val distance: TextView = view.findViewById(R.id.tvRouteDistance)

        val viaRoadName: TextView = view.findViewById(R.id.tvRouteViaRoad)
        /**
         * Separator shown only together with viaRoadName; both are hidden or shown as a pair in
         * onBindViewHolder.
         */
        val viaDot: TextView = view.findViewById(R.id.dotDivider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_route, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemHolder
        // The raw route length drives the unit choice below; the formatted value is only printed.
        val meter = GPSLocationManager.formatDistance(routesList[position].route.length)

        // At 1000 or more the formatted value is printed as is with the km unit; below that it is
        // truncated to a whole number and printed with the m unit.
        if (routesList[position].route.length >= 1000) {
            itemHolder.distance.text = String.format("$meter %s", itemHolder.itemView.resources.getString(R.string.unit_km))
        } else {
            itemHolder.distance.text = String.format("%s %s", meter.toInt(), itemHolder.itemView.resources.getString(R.string.unit_m))
        }

        // A missing travel-time estimate falls back to a duration of 0, so both ETAs stay
        // non-null.
        val trafficEta = DateManager.getMinutes(
            routesList[position].route.getTtaIncludingTraffic(
                Route.WHOLE_ROUTE
            )?.duration ?: 0
        )

        val noTrafficEta = DateManager.getMinutes(
            routesList[position].route.getTtaExcludingTraffic(
                Route.WHOLE_ROUTE
            )?.duration ?: 0
        )

        // The arrival time is the current time plus the traffic-aware travel time. For example,
        // 14:05 plus 25 minutes shows 14:30 in the short time style.
        val timeNow = Calendar.getInstance(Locale(Storage.getCurrentLanguage().toString()))
        timeNow.add(Calendar.MINUTE, trafficEta)

        itemHolder.eta.text = DateFormat.getTimeInstance(
            DateFormat.SHORT,
            Locale(Storage.getCurrentLanguage().toString())
        ).format(timeNow.time)

        //Set duration and show/hide delay duration
        if (trafficEta > noTrafficEta && trafficEta > 0) {
            // Share of the traffic-aware time that is delay. With 20 minutes free-flowing and 25
            // with traffic: 20/25*100 = 80, so 100-80 = 20, which falls in the yellow band. With
            // 20 and 30: 66 after truncation, giving 34, which is red. This branch only runs when
            // trafficEta is above noTrafficEta and positive, so the divisor is never zero.
            val precentage = 100 - (((noTrafficEta.toDouble()) / trafficEta.toDouble()) * 100).toInt()

            // Bands are 0-15 primary, 16-30 yellow and everything else red. Both text views always
            // get the same color.
            if (precentage >= 0 && precentage < 16) {
                itemHolder.duration.setTextColor(
                    ContextCompat.getColor(
                        itemHolder.itemView.context,
                        R.color.colorPrimary
                    )
                )
                itemHolder.delayDuration.setTextColor(
                    ContextCompat.getColor(
                        itemHolder.itemView.context,
                        R.color.colorPrimary
                    )
                )
            } else if (precentage >= 16 && precentage < 31) {
                itemHolder.duration.setTextColor(
                    ContextCompat.getColor(
                        itemHolder.itemView.context,
                        R.color.colorYellow
                    )
                )
                itemHolder.delayDuration.setTextColor(
                    ContextCompat.getColor(
                        itemHolder.itemView.context,
                        R.color.colorYellow
                    )
                )
            } else {
                itemHolder.duration.setTextColor(
                    ContextCompat.getColor(
                        itemHolder.itemView.context,
                        R.color.material_red
                    )
                )
                itemHolder.delayDuration.setTextColor(
                    ContextCompat.getColor(
                        itemHolder.itemView.context,
                        R.color.material_red
                    )
                )
            }

            // The delay text must be written before the next statement, because that statement
            // reads it back and appends the delay label.
            setDurationText(itemHolder.delayDuration, trafficEta - noTrafficEta, true)

            itemHolder.delayDuration.text = String.format("%s %s",
                itemHolder.delayDuration.text,
                itemHolder.itemView.resources.getString(R.string.txt_delay)
            )
        } else {
            // Colors are reset here as well as in the delay branch, because a recycled holder
            // would otherwise keep red or yellow from an earlier route.
            itemHolder.duration.setTextColor(
                ContextCompat.getColor(
                    itemHolder.itemView.context,
                    R.color.colorPrimary
                )
            )
            itemHolder.delayDuration.setTextColor(
                ContextCompat.getColor(
                    itemHolder.itemView.context,
                    R.color.colorPrimary
                )
            )

            itemHolder.delayDuration.text = String.format("%s",
                itemHolder.itemView.resources.getString(R.string.txt_no_delays)
            )
        }

        // The main duration always shows the traffic-aware time in the short unit form, whichever
        // branch ran above.
        setDurationText(itemHolder.duration, trafficEta)

        //Check if alternative route or via road
        val routeManeuvers = routesList[position].route.maneuvers
        val viaRoadName = getViaRoadName(routeManeuvers)

        // Visibility is set in both branches so a recycled row does not keep a stale road label.
        if (viaRoadName.isNotEmpty()) {
            itemHolder.viaRoadName.text = itemHolder.itemView.resources.getString(R.string.txt_via_road, viaRoadName)
            itemHolder.viaRoadName.visibility = View.VISIBLE
            itemHolder.viaDot.visibility = View.VISIBLE
        } else {
            itemHolder.viaDot.visibility = View.GONE
            itemHolder.viaRoadName.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return routesList.size
    }

    /**
     * Formats a minute count as hours and minutes using the localized unit strings, short by
     * default or long when isLongForm is true. Take 135 minutes with an hour count of 2 from
     * DateManager.getHours: minutes becomes 135-120 = 15, so the text is "2 <hour> 15 <minute>".
     * Whole hours drop the minutes part, and values under 60 print minutes only.
     */
    private fun setDurationText(textView: TextView,
                                duration: Int,
                                isLongForm: Boolean = false) {
        val unitMinute = textView.resources.getString(
            if (isLongForm) R.string.unit_minute_long else R.string.unit_minute_short
        )
        val unitHour = textView.resources.getString(
            if (isLongForm) R.string.unit_hour_long else R.string.unit_hour_short
        )

        if (duration >= 60) {
            val hour = DateManager.getHours(duration)
            val minutes = duration - (hour*60)
            if (minutes > 0) {
                textView.text = String.format(
                    Locale(Storage.getCurrentLanguage().toString()),
                    "%d %s %d %s",
                    hour,
                    unitHour,
                    minutes,
                    unitMinute
                )
            } else {
                textView.text = String.format(
                    Locale(Storage.getCurrentLanguage().toString()),
                    "%d %s",
                    hour,
                    unitHour
                )
            }
        } else {
            textView.text = String.format(
                Locale(Storage.getCurrentLanguage().toString()),
                "%d %s",
                duration,
                unitMinute
            )
        }
    }

    /**
     * Picks the maneuver with the longest distanceToNextManeuver and returns its nextRoadName. If
     * that name is null or empty, it returns the same maneuver's nextRoadNumber. When both are
     * missing, or the list is empty, it returns an empty string, which callers treat as "no via
     * road".
     */
    private fun getViaRoadName(maneuvers: List<Maneuver>): String {
        //Route via name
        //Get major road from maneuvers, if none get routing number otherwise just return empty string
        return ((maneuvers.maxByOrNull { it.distanceToNextManeuver }?.nextRoadName) ?: "").ifEmpty {
            maneuvers.maxByOrNull { it.distanceToNextManeuver }?.nextRoadNumber
        } ?: ""
    }
}
