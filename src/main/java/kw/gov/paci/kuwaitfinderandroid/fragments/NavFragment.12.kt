package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.here.android.mpa.mapping.Map
import java.security.AccessControlException
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.utilities.GetCurrentThemeTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.AppTheme
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment() {

    private var adapter: DirectionsAdapter? = null

    private var map : Map? = null
    private var isDarkMode: Boolean = false

    /**
     * Asks for the current day or night theme and switches the navigation screen to match. It does
     * nothing when navigation is not active.
     */
    private fun applyAutoAppTheme() {
        // The callback calls requireView and getString, so it must run while the fragment is
        // attached and its view exists.
        GetCurrentThemeTask().execute { operationResult ->
            if (operationResult == null || !operationResult.isSuccessful)
                // A null or failed result leaves the current theme untouched, with no error
                // logged.
                return@execute
            var theme: String?

            try {
                val gson = Gson()
                // Round-tripping through Gson turns whatever type the result holds into a String.
                // A non-string result throws here, leaves theme null and so changes nothing.
                val json = gson.toJson(operationResult.result)
                theme = gson.fromJson(json, String::class.java)

            } catch (ex: Exception) {
                KuwaitFinderApplication.getInstance().logError(ex)
                theme = null
            }
            // Only restyle while navigating, or while the action button offers to stop navigation
            if (!isNavigating() && requireView().findViewById<Button>(R.id.btnNavigationAction)?.text != getString(R.string.btn_stop))
                return@execute

                // Matched case-insensitively against the enum names. A null theme or any other
                // value keeps the current styling.
                if (theme != null && theme.equals(AppTheme.DAY.name, true))
                    applyLightTheme()
                else if (theme != null && theme.equals(AppTheme.NIGHT.name, true))
                    applyDarkTheme()
        }
    }

    /**
     * Marks dark mode and recolours the map, the directions list and every navigation control.
     * Each view is looked up with ?., so views missing from the layout are skipped.
     */
    private fun applyDarkTheme() {
        isDarkMode = true
        // With no adapter yet, the direction rows are not recoloured here.
        adapter?.updateTheme(true)
        // A refused scheme change is only logged, so the view recolouring below still runs.
        try {
            // When no map is attached, only the views change.
            map?.let {
                it.setMapScheme("carnav.traffic.night")
            }
        } catch (ex: AccessControlException) {
            KuwaitFinderApplication.getInstance().logError(ex)
        }

        requireView().findViewById<View>(R.id.layoutToolbar)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        requireView().findViewById<TextView>(R.id.tvRerouting)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
        requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
        requireView().findViewById<TextView>(R.id.tvToTitle)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
        requireView().findViewById<ImageView>(R.id.navigationToolbarBackIcon)?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorYellow, null))
        requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.setTextColor(ResourcesCompat.getColor(resources, R.color.colorYellow, null))
        requireView().findViewById<ImageView>(R.id.navigationToolbarIcon)?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorYellow, null))
        requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.background = ContextCompat.getDrawable(requireContext(), R.drawable.circle_with_outline_dark_mode)
        requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))

        requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        // The tint reflects the stored voice setting: red while muted, yellow otherwise.
        if (Storage.isVoiceInstructionMuted())
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null))
        else
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorYellow, null))

        requireView().findViewById<ImageButton>(R.id.btnTrafficToggle)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        // The tint reflects the stored traffic layer setting: red while shown, gray while hidden.
        if (Storage.isHereTrafficLayerVisible())
            requireView().findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null))
        else
            requireView().findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))

        requireView().findViewById<ImageButton>(R.id.btnOverview)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        requireView().findViewById<ImageButton>(R.id.btnOverview)?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorYellow, null))

        requireView().findViewById<ImageButton>(R.id.btnGpsToggle)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)

        requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)?.setTextColor(ResourcesCompat.getColor(resources, R.color.colorYellow, null))
        requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)?.iconTint = ContextCompat.getColorStateList(requireContext(), R.color.colorYellow)

        requireView().findViewById<MaterialButton>(R.id.btnAlternativeRoute)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        requireView().findViewById<MaterialButton>(R.id.btnAlternativeRoute)?.setTextColor(ResourcesCompat.getColor(resources, R.color.colorYellow, null))
        // The cancel button is tinted red rather than given the dark background, so it stands
        // apart from the alternative route button.
        requireView().findViewById<ImageButton>(R.id.btnAlternativeRouteCancel)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), android.R.color.holo_red_light)

        // The bottom sheet and its info container share the dark background so the directions
        // panel reads as one surface.
        requireView().findViewById<ConstraintLayout>(R.id.directionsBottomSheet)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        requireView().findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        requireView().findViewById<View>(R.id.divider)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeDividerColor)

        requireView().findViewById<TextView>(R.id.tvLoadingRoutes)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))

        requireView().findViewById<TextView>(R.id.tvDistance)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
        requireView().findViewById<TextView>(R.id.dotDivider)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
        requireView().findViewById<TextView>(R.id.tvETA)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))

        // A duration shown in the primary color is switched to the dark-mode highlight color
        if (requireView().findViewById<TextView>(R.id.tvDuration)?.currentTextColor == ContextCompat.getColor(requireContext(), R.color.colorPrimary)) {
            // The delay duration is recoloured only together with tvDuration. If tvDuration shows
            // any colour other than the primary one, both keep their colours.
            requireView().findViewById<TextView>(R.id.tvDuration)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))
            requireView().findViewById<TextView>(R.id.tvDelayDuration)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))
        }

        requireView().findViewById<ImageButton>(R.id.btnHeadsUpToggle)?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.hud_dark_mode))

        // The outline shadow colour setters exist from API 28. Older devices keep the default
        // button shadows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.outlineSpotShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.outlineAmbientShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)

            requireView().findViewById<ImageButton>(R.id.btnTrafficToggle)?.outlineSpotShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)
            requireView().findViewById<ImageButton>(R.id.btnTrafficToggle)?.outlineAmbientShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)

            requireView().findViewById<ImageButton>(R.id.btnOverview)?.outlineSpotShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)
            requireView().findViewById<ImageButton>(R.id.btnOverview)?.outlineAmbientShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)

            requireView().findViewById<ImageButton>(R.id.btnGpsToggle)?.outlineSpotShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle)?.outlineAmbientShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)

            requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)?.outlineSpotShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)
            requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)?.outlineAmbientShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)

            requireView().findViewById<MaterialButton>(R.id.btnAlternativeRoute)?.outlineSpotShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)
            requireView().findViewById<MaterialButton>(R.id.btnAlternativeRoute)?.outlineAmbientShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)

            requireView().findViewById<ImageButton>(R.id.btnAlternativeRouteCancel)?.outlineSpotShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)
            requireView().findViewById<ImageButton>(R.id.btnAlternativeRouteCancel)?.outlineAmbientShadowColor = ResourcesCompat.getColor(resources, R.color.lighter_gray, null)
        }
    }

    companion object {
    }

}
