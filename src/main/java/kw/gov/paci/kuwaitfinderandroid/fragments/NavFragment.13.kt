package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.here.android.mpa.mapping.Map
import java.security.AccessControlException
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

// Navigation screen fragment; applyLightTheme() restyles its toolbar, buttons
// and text views back to the light theme.
class NavFragment : Fragment() {
    private var isDarkMode = false

    /**
     * Null until assigned. The scheme change is skipped while it is null.
     */
    private var map: Map? = null
    /**
     * Null until assigned. The theme update is skipped while it is null.
     */
    private var adapter: DirectionsAdapter? = null

    /**
     * Restyles every navigation control for the light theme. It must run only while the fragment's
     * view exists, because each view!! throws otherwise. Every lookup uses ?., so an id missing
     * from the current layout is skipped rather than failing.
     */
    private fun applyLightTheme() {
        // The flag and the adapter are switched before any view is touched, so both already report
        // the light state during the restyling below.
        isDarkMode = false
        adapter?.updateTheme(false)
        // If setting the map scheme throws AccessControlException, the error is logged and the
        // rest of the views are still restyled. Without this catch, one map failure would leave
        // the screen half themed.
        try {
            map?.mapScheme = Map.Scheme.CARNAV_TRAFFIC_DAY
        } catch (e: AccessControlException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }
        view!!.findViewById<View>(R.id.layoutToolbar)?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)
        view!!.findViewById<TextView>(R.id.tvRerouting)
            ?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
        view!!.findViewById<TextView>(R.id.tvDirectionTitle)
            ?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))


        view!!.findViewById<TextView>(R.id.tvToTitle)
            ?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))


        view!!.findViewById<ImageView>(R.id.navigationToolbarBackIcon)?.setColorFilter(
            ResourcesCompat.getColor(
                resources,
                android.R.color.black,
                null
            )
        )
        // The toolbar distance and icon use colorPrimary instead of black, so they stand out from
        // the black back icon.
        view!!.findViewById<TextView>(R.id.navigationToolbarDistance)?.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.colorPrimary,
                null
            )
        )
        view!!.findViewById<ImageView>(R.id.navigationToolbarIcon)?.setColorFilter(
            ResourcesCompat.getColor(
                resources,
                R.color.colorPrimary,
                null
            )
        )

        // The speed limit badge gets its outlined circle background back, along with black text.
        view!!.findViewById<TextView>(R.id.tvSpeedLimit)
            ?.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.circle_with_outline)
        view!!.findViewById<TextView>(R.id.tvSpeedLimit)
            ?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))

        view!!.findViewById<ImageButton>(R.id.btnVoiceToggle)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)

        // The voice toggle colour is derived from the stored mute flag: red when muted,
        // colorPrimary otherwise. This keeps the icon in step with the saved setting after a theme
        // switch.
        if (Storage.isVoiceInstructionMuted) {
            view!!.findViewById<ImageButton>(R.id.btnVoiceToggle)
                ?.setColorFilter(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.material_red,
                        null
                    )
                )
        } else {
            view!!.findViewById<ImageButton>(R.id.btnVoiceToggle)
                ?.setColorFilter(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorPrimary,
                        null
                    )
                )
        }

        view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)
        // The traffic toggle is red while the traffic layer is visible and darker_gray while it is
        // hidden. The colour depends on the stored flag, not on the button's current colour.
        if (Storage.isHereTrafficLayerVisible) {
            view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)
                ?.setColorFilter(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.material_red,
                        null
                    )
                )
        } else {
            view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)
                ?.setColorFilter(
                    ResourcesCompat.getColor(
                        resources,
                        android.R.color.darker_gray,
                        null
                    )
                )
        }

        view!!.findViewById<ImageButton>(R.id.btnGpsToggle)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)

        view!!.findViewById<ImageButton>(R.id.btnOverview)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)
        view!!.findViewById<ImageButton>(R.id.btnOverview)
            ?.setColorFilter(
                ResourcesCompat.getColor(
                    resources,
                    R.color.colorPrimary,
                    null
                )
            )

        view!!.findViewById<ImageButton>(R.id.btnGpsToggle)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)

        view!!.findViewById<MaterialButton>(R.id.btnNavigationResume)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)

        // The resume button's text and icon share colorPrimary on a white background.
        view!!.findViewById<MaterialButton>(R.id.btnNavigationResume)
            ?.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.colorPrimary,
                    null
                )
            )
        view!!.findViewById<MaterialButton>(R.id.btnNavigationResume)
            ?.iconTint = ContextCompat.getColorStateList(requireContext(), R.color.colorPrimary)


        // The alternative-route button is inverted compared with the others: its background is
        // colorPrimary and its text is white.
        view!!.findViewById<MaterialButton>(R.id.btnAlternativeRoute)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), R.color.colorPrimary)
        view!!.findViewById<MaterialButton>(R.id.btnAlternativeRoute)
            ?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))

        // The cancel button keeps a red background in the light theme.
        view!!.findViewById<ImageButton>(R.id.btnAlternativeRouteCancel)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), R.color.material_red)

        view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)
        view!!.findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)
        view!!.findViewById<View>(R.id.divider)?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), R.color.light_gray)

        // The secondary route details (loading text, distance, dot divider, ETA) all share
        // grey_details.
        view!!.findViewById<TextView>(R.id.tvLoadingRoutes)?.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.grey_details,
                null
            )
        )
        view!!.findViewById<TextView>(R.id.tvDistance)?.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.grey_details,
                null
            )
        )
        view!!.findViewById<TextView>(R.id.dotDivider)?.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.grey_details,
                null
            )
        )
        view!!.findViewById<TextView>(R.id.tvETA)?.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.grey_details,
                null
            )
        )
        // tvDuration is recoloured only if it currently shows flashy_green. Any other colour it
        // holds is left as is. tvDelayDuration follows tvDuration's colour check, not its own.
        if (view!!.findViewById<TextView>(R.id.tvDuration)?.currentTextColor ==
            ContextCompat.getColor(requireContext(), R.color.flashy_green)
        ) {
            view!!.findViewById<TextView>(R.id.tvDuration)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            view!!.findViewById<TextView>(R.id.tvDelayDuration)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        }

        // The heads-up toggle's image is replaced outright rather than tinted.
        view!!.findViewById<ImageButton>(R.id.btnHeadsUpToggle)
            ?.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.hud
                )
            )

        // outlineSpotShadowColor and outlineAmbientShadowColor exist only from API 28 (P). On
        // older devices the buttons keep their default shadow colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            view!!.findViewById<ImageButton>(R.id.btnVoiceToggle)
                ?.outlineSpotShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)
            view!!.findViewById<ImageButton>(R.id.btnVoiceToggle)
                ?.outlineAmbientShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)

            view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)
                ?.outlineSpotShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)
            view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)
                ?.outlineAmbientShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)

            view!!.findViewById<ImageButton>(R.id.btnOverview)
                ?.outlineSpotShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)
            view!!.findViewById<ImageButton>(R.id.btnOverview)
                ?.outlineAmbientShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)

            view!!.findViewById<ImageButton>(R.id.btnGpsToggle)
                ?.outlineSpotShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)
            view!!.findViewById<ImageButton>(R.id.btnGpsToggle)
                ?.outlineAmbientShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)

            view!!.findViewById<MaterialButton>(R.id.btnNavigationResume)
                ?.outlineSpotShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)
            view!!.findViewById<MaterialButton>(R.id.btnNavigationResume)
                ?.outlineAmbientShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)

            view!!.findViewById<MaterialButton>(R.id.btnAlternativeRoute)
                ?.outlineSpotShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)
            view!!.findViewById<MaterialButton>(R.id.btnAlternativeRoute)
                ?.outlineAmbientShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)

            view!!.findViewById<ImageButton>(R.id.btnAlternativeRouteCancel)
                ?.outlineSpotShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)
            view!!.findViewById<ImageButton>(R.id.btnAlternativeRouteCancel)
                ?.outlineAmbientShadowColor =
                ResourcesCompat.getColor(resources, android.R.color.black, null)


        }

    }
}
