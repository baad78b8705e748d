package kw.gov.paci.kuwaitfinderandroid.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.routing.Maneuver
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment() {
    private var map: Map? = null

    private lateinit var directionsSheetBehavior: BottomSheetBehavior<View>

    private var isDarkMode = false
    private fun updateDirectionsHeader(durationWithTraffic: Int, durationWithoutTraffic: Int, distance: Long) {
        val dis = GPSLocationManager.formatDistance(distance)

        // Distances from 1000 up are shown in km. Below that, the formatted value is cut to a
        // whole number of metres.
        if (distance >= 1000) {
            requireView().findViewById<TextView>(R.id.tvDistance)?.text =
                String.format("%s %s", dis, activity?.resources?.getString(R.string.unit_km))
        } else {
            requireView().findViewById<TextView>(R.id.tvDistance)?.text =
                String.format("%s %s", dis.toInt(), activity?.resources?.getString(R.string.unit_m))
        }

        // The guard keeps the division below away from zero and only runs when traffic adds time.
        // For example, 50 min with traffic and 40 without gives 100 - 80 = 20 percent, which is
        // yellow.
        if (durationWithTraffic > durationWithoutTraffic && durationWithTraffic > 0) {
            // Share of the trip time caused by traffic, in percent
            val percentage = 100 - ((durationWithoutTraffic.toDouble() / durationWithTraffic) * 100).toInt()

            // Under this guard the share is always between 1 and 100. Truncation moves fractional
            // values down a band, so 84.6 percent of the free-flow time becomes 84 and then 16
            // percent.
            when (percentage) {
                in 0..15 -> {
                    requireView().findViewById<TextView>(R.id.tvHeadsUpDuration)?.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.flashy_green)
                    )

                    if (isDarkMode.not()) {
                        requireView().findViewById<TextView>(R.id.tvDuration)
                            ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                        requireView().findViewById<TextView>(R.id.tvDelayDuration)
                            ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                    } else {
                        requireView().findViewById<TextView>(R.id.tvDuration)
                            ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))
                        requireView().findViewById<TextView>(R.id.tvDelayDuration)
                            ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))
                    }
                }
                in 16..30 -> {
                    requireView().findViewById<TextView>(R.id.tvHeadsUpDuration)?.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.colorYellow)
                    )
                    requireView().findViewById<TextView>(R.id.tvDuration)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorYellow))
                    requireView().findViewById<TextView>(R.id.tvDelayDuration)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorYellow))
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.tvHeadsUpDuration)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_light))

                    if (!isDarkMode) {
                        requireView().findViewById<TextView>(R.id.tvDuration)
                            ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.material_red))
                        requireView().findViewById<TextView>(R.id.tvDelayDuration)
                            ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.material_red))
                    } else {
                        requireView().findViewById<TextView>(R.id.tvDuration)
                            ?.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_light))
                        requireView().findViewById<TextView>(R.id.tvDelayDuration)
                            ?.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_light))
                    }

                }
            }
            // Delay durations use the long unit names, so the "delay" suffix added next reads as a
            // phrase.
            setDurationText(requireView().findViewById(R.id.tvDelayDuration), durationWithTraffic - durationWithoutTraffic, true)

            // This reads back the text just written and appends the suffix to it, so it must run
            // after setDurationText.
            requireView().findViewById<TextView>(R.id.tvDelayDuration)?.text = String.format("%s %s", requireView().findViewById<TextView>(R.id.tvDelayDuration)?.text, getString(R.string.txt_delay))

        } else {
            requireView().findViewById<TextView>(R.id.tvHeadsUpDuration)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))

            if (!isDarkMode) {
                requireView().findViewById<TextView>(R.id.tvDuration)
                    ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                requireView().findViewById<TextView>(R.id.tvDelayDuration)
                    ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            } else {
                requireView().findViewById<TextView>(R.id.tvDuration)
                    ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))
                requireView().findViewById<TextView>(R.id.tvDelayDuration)
                    ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))
            }

            requireView().findViewById<TextView>(R.id.tvDelayDuration)?.text = String.format("%s", getString(R.string.txt_no_delays))
        }
        setDurationText(requireView().findViewById(R.id.tvDuration), durationWithTraffic)

        // Duration and delay texts can change width between updates, so the container and the
        // duration view are laid out again.
        requireView().findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer)?.invalidate()
        requireView().findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer)?.requestLayout()

        requireView().findViewById<TextView>(R.id.tvDuration)?.invalidate()
        requireView().findViewById<TextView>(R.id.tvDuration)?.requestLayout()

        // This combines the current texts of tvDuration and tvDelayDuration, so both must be set
        // before this line runs.
        requireView().findViewById<TextView>(R.id.tvHeadsUpDuration)?.text = String.format("%s - %s", requireView().findViewById<TextView>(R.id.tvDuration)?.text,
            requireView().findViewById<TextView>(R.id.tvDelayDuration)?.text)

        // Durations here are in minutes. The ETA is the device's current time plus the
        // traffic-aware duration.
        updateETA(durationWithTraffic)
    }

    /**
     * Durations are minutes. From 60 up, the text is split into hours and the minutes left over
     * after DateManager.getHours, and a zero remainder shows hours only.
     */
    private fun setDurationText(textView: TextView?, duration: Int, isLongForm: Boolean = false) {
        val minuteUnit: String? = if (isLongForm) {
            activity?.resources?.getString(R.string.unit_minute_long)
        } else {
            activity?.resources?.getString(R.string.unit_minute_short)
        }
        val hourUnit: String? = if (isLongForm) {
            activity?.resources?.getString(R.string.unit_hour_long)
        } else {
            activity?.resources?.getString(R.string.unit_hour_short)
        }

        if (duration >= 60) {
            val hours = DateManager.getHours(duration)
            val min = duration - (hours * 60)

            if (min > 0) {
                // The locale comes from the app's language setting, so it decides which digits %d
                // prints, not the device locale.
                textView?.text = String.format(
                    Locale(Storage.currentLanguage.toString()),
                    "%d %s %d %s",
                    hours,
                    hourUnit,
                    min,
                    minuteUnit
                )
            } else {
                textView?.text = String.format(
                    Locale(Storage.currentLanguage.toString()),
                    "%d %s",
                    hours,
                    hourUnit
                )
            }
        } else {
            textView?.text = String.format(
                Locale(Storage.currentLanguage.toString()),
                "%d %s", duration, minuteUnit
            )
        }
    }

    private fun selectDirection(direction: Maneuver) {
        addSelectedDirectionMarker(direction)
        pauseRoadView()

        // The overview button is shown only during navigation, so the user can leave the
        // single-maneuver view.
        if (isNavigating()) {
            requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
        }

        try {
            // Centres the map on the maneuver at zoom 16, heading 0 and tilt 0. A rejected
            // coordinate is logged instead of crashing.
            direction.coordinate?.let { coords -> map?.setCenter(coords, Map.Animation.LINEAR, 16.0, 0.0f, 0f) }
        } catch (e: IllegalArgumentException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }

        // The sheet behavior may not be set up yet when a direction is picked. Without this check,
        // reading it would throw UninitializedPropertyAccessException.
        if (::directionsSheetBehavior.isInitialized) {
            directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun updateETA(duration: Int) {
        // Calendar carries minutes past midnight into the next day, so long trips still show a
        // valid clock time.
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, duration)
        requireView().findViewById<TextView>(R.id.tvETA)?.text = DateFormat.getTimeInstance(
            DateFormat.SHORT, Locale(Storage.currentLanguage.toString())
        ).format(cal.time)

    }

    /**
     * Same calculation as updateETA, written to the heads-up view's label.
     */
    private fun updateHeadsUpETA(duration: Int) {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, duration)
        requireView().findViewById<TextView>(R.id.tvHeadsUpETA)?.text = DateFormat.getTimeInstance(
            DateFormat.SHORT, Locale(Storage.currentLanguage.toString())
        ).format(cal.time)

    }
}
