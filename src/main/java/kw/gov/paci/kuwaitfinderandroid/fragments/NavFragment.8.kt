package kw.gov.paci.kuwaitfinderandroid.fragments

import android.graphics.PointF
import android.os.TransactionTooLargeException
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.here.android.mpa.common.PositioningManager
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapCircle
import com.here.android.mpa.mapping.MapRoute
import java.util.EnumSet
import kotlin.math.roundToInt
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.enums.AppTheme
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment(){

    private val tiltLevel = 0F

    private lateinit var directionsSheetBehavior: BottomSheetBehavior<View>

    private lateinit var directionCircle: MapCircle

    var isVoicePackageLoaded = false

    private var positionManager: PositioningManager? = null

    /** The map being used */
    private var map: Map? = null

    /** The navigation manager for simulating or starting navigation */
    var navManager: NavigationManager? = null

    /** The latest map route calculated */
    private lateinit var mapRoute: MapRoute

    /** Map transform center to set the map elements in navigation mode */
    private var mapTransformCenter: PointF? = null

    /** X-Coordinate of the destination */
    private var endpointX = 0.0

    /** Y-Coordinate of the destination */
    private var endpointY = 0.0

    /** True if and only if the current app theme is dark */
    private var isDarkMode = false

    /** True once the navigation has been canceled; reset when navigation starts */
    private var isNavigationCanceled = false

    private var lastZoomLevelInRoadViewMode = 0.0

    private lateinit var navigationNotificationBuilder: NotificationCompat.Builder
    private lateinit var navigationNotificationPublicVersionBuilder: NotificationCompat.Builder

    private fun startNavigation(isSimulation: Boolean){
        // Everything below runs only when the latest route has a calculated route; otherwise
        // starting navigation does nothing.
        mapRoute.route?.let {
            Storage.setDestinationReached(false)

            // Captured before navigation takes over the map, so the zoom level from before the
            // start can be restored later; falls back to 0.0 when there is no map.
            lastZoomLevelInRoadViewMode = map?.zoomLevel ?: 0.0

            requireView().findViewById<ImageButton>(R.id.btnHeadsUpToggle).visibility = View.VISIBLE

            if(isVoicePackageLoaded)
                requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.visibility = View.VISIBLE

            // A failed recenter or tilt is only logged, so navigation still starts from the
            // current camera.
            try{
                map?.setCenter(it.routeWaypoints.first().navigablePosition, Map.Animation.NONE)
                map?.tilt = tiltLevel
            } catch (e: IllegalArgumentException) {
                KuwaitFinderApplication.getInstance().logError(e)
            }

            navManager?.mapUpdateMode = NavigationManager.MapUpdateMode.ROADVIEW
            navManager?.realisticViewMode = NavigationManager.RealisticViewMode.DAY
            navManager?.addRealisticViewAspectRatio(NavigationManager.AspectRatio.AR_4x3)
            addNavigationListeners()
            navManager?.naturalGuidanceMode =
                EnumSet.of(
                    NavigationManager.NaturalGuidanceMode.TRAFFIC_LIGHT,
                    NavigationManager.NaturalGuidanceMode.STOP_SIGN,
                    NavigationManager.NaturalGuidanceMode.JUNCTION
                )
            navManager?.map = map

            // The sheet may not have been set up yet, so it is checked before use; an expanded
            // sheet is collapsed so the map stays visible.
            if(::directionsSheetBehavior.isInitialized && directionsSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED){
                directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }

            requireView().findViewById<RecyclerView>(R.id.RVDirectionsList)?.scrollToPosition(0)

            if (isSimulation) {
                // The second argument is the simulation speed passed to the navigation manager.
                navManager?.simulate(it, 30L)
            } else {
                navManager?.startNavigation(it)
            }

            // Cleared only after navigation has been started, so a later cancel is recorded
            // against this run.
            isNavigationCanceled = false

            //Customize Turn-By-Turn view
            if (Storage.getAppTheme().equals(AppTheme.AUTO.name, ignoreCase = true)) {
                applyAutoAppTheme()
            } else {
                if (Storage.getAppTheme().equals(AppTheme.NIGHT.name, ignoreCase = true)) {
                    applyDarkTheme()
                } else if (Storage.getAppTheme().equals(AppTheme.DAY.name, ignoreCase = true)) {
                    applyLightTheme()
                }
            }

            navManager?.isSpeedWarningEnabled = Storage.isSpeedWarningEnabled()

            // Keep screen on
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            requireView().findViewById<Button>(R.id.btnNavigationAction)?.text = activity?.resources?.getString(R.string.btn_stop)
            requireView().findViewById<Button>(R.id.btnNavigationAction).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.red_balloon, null))


            //Remove direction circle
            if (::directionCircle.isInitialized) {
                map?.removeMapObject(directionCircle)
                directionCircle.isVisible = false
            }

            requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text = activity?.resources?.getString(R.string.direction_undefined)

            requireView().findViewById<ImageView>(R.id.navigationToolbarIcon).setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.direction_turn_straight)
            )

            //Show navigation notification
            try {
                navigationNotificationBuilder.setCustomContentView(
                    createCustomNotificationRemoteViews(
                        R.drawable.direction_turn_straight,
                        "0 m",
                        activity?.resources?.getString(R.string.direction_undefined) ?: ""
                    )
                )

                navigationNotificationPublicVersionBuilder.setCustomContentView(
                    createCustomNotificationRemoteViews(
                        R.drawable.direction_turn_straight,
                        "0 m",
                        activity?.resources?.getString(R.string.direction_undefined) ?: ""
                    )
                )

                // The public version is what is shown on a secure lock screen instead of the full
                // content.
                navigationNotificationBuilder.setPublicVersion(navigationNotificationPublicVersionBuilder.build())
                // Later updates or cancels of this notification must use the same id.
                NotificationManagerCompat.from(requireContext()).notify(111, navigationNotificationBuilder.build())
            } catch (e: TransactionTooLargeException) {
                KuwaitFinderApplication.getInstance().logError(e)
            } catch (e: java.lang.Exception) {
                KuwaitFinderApplication.getInstance().logError(e)
            }

            // Set dark theme color for direction icon
            if (isDarkMode) {
                requireView().findViewById<ImageView>(R.id.navigationToolbarIcon).setColorFilter(
                    ResourcesCompat.getColor(resources, R.color.colorYellow, null)
                )
            } else {
                requireView().findViewById<ImageView>(R.id.navigationToolbarIcon).setColorFilter(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorPrimary,
                        null
                    )
                )
            }

            requireView().findViewById<ImageView>(R.id.ivHeadsUpDirection).setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.direction_turn_straight)
            )

            // The heads-up icon is always yellow, whatever the theme.
            requireView().findViewById<ImageView>(R.id.ivHeadsUpDirection).setColorFilter(
                ResourcesCompat.getColor(resources, R.color.colorYellow, null)
            )

            //Switch the toolbar from route overview to direction mode
            if (requireView().findViewById<ImageView>(R.id.navigationToolbarBackIcon).visibility == View.VISIBLE && requireView().findViewById<LinearLayout>(R.id.llToolbarIconContainer).visibility == View.GONE) {
                requireView().findViewById<LinearLayout>(R.id.llToolbarIconContainer).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.navigationToolbarBackIcon).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.containerToolbarOverview).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.toolbarContainerDirection).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text = ""
                // The heads-up display mirrors the main toolbar; both start empty.
                requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text
            }

            //Set speed info on map
            requireView().findViewById<TextView>(R.id.tvUserSpeed)?.text = "0"
            // Copied from the main view so both speed readouts start at "0".
            requireView().findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed)?.text = requireView().findViewById<TextView>(R.id.tvUserSpeed)?.text

            // Speed limit converts from m/s to km/h, e.g. 13.89 m/s * 3.6 = 50. With no road
            // element it becomes 0.
            requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.text =
                ((positionManager?.roadElement?.speedLimit ?: 0F) * 3.6).roundToInt().toString()

            // A zero limit means none is known, so "--" is shown instead.
            if (requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.text == "0") {
                requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.text = "--"
            }

            // Copied after the "--" substitution, so the heads-up view matches.
            requireView().findViewById<TextView>(R.id.tvHeadsUpSpeedLimit)?.text = requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.text


            requireView().findViewById<View>(R.id.containerSpeed).visibility = if(Storage.isSpeedDisplayVisible()) View.VISIBLE else View.GONE
            requireView().findViewById<ImageButton>(R.id.btnTrafficToggle).visibility = View.VISIBLE

            // Remember the current transform center and apply the one used in navigation mode
            mapTransformCenter = map?.transformCenter
            setNavigationTransformationCenter()

            ActionLoggingTask(
                ActionType.Navigation.name,
                ActionName.NavigateViaKuwaitFinder.name,
                "From ("+GPSLocationManager.getLocationY()+", "+GPSLocationManager.getLocationX()+") To ("+endpointY+", "+endpointX+")"
            ).execute { }

            startNavigationNotification()
        }
    }

}
