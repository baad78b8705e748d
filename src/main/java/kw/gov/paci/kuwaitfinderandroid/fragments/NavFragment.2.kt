package kw.gov.paci.kuwaitfinderandroid.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.TransactionTooLargeException
import android.view.HapticFeedbackConstants
import android.view.View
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
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.here.android.mpa.common.GeoPosition
import com.here.android.mpa.common.Image
import com.here.android.mpa.common.PositioningManager
import com.here.android.mpa.common.ViewObject
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.guidance.SafetySpotChecker
import com.here.android.mpa.guidance.SafetySpotNotification
import com.here.android.mpa.guidance.TrafficNotification
import com.here.android.mpa.guidance.TrafficWarner
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapGesture
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.mapping.MapState
import com.here.android.mpa.mapping.OnMapRenderListener
import com.here.android.mpa.mapping.TrafficEvent
import com.here.android.mpa.routing.Maneuver
import com.here.android.mpa.routing.Route
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.RoutingError
import java.lang.ref.WeakReference
import java.security.AccessControlException
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.math.roundToInt
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectedRouteViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.DirectionsHelper
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.ImageHelper
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment() {

    companion object

    private val selectedRouteViewModel: SelectedRouteViewModel by activityViewModels()

    private lateinit var mapRoute: MapRoute

    private val currentAlternativeRoutes = ArrayList<MapRoute>()
    private var currentRoute: Route? = null
    private var alternativeFasterRoute: Route? = null
    private var positionManager: PositioningManager? = null
    private lateinit var directionsSheetBehavior: BottomSheetBehavior<View>
    private lateinit var destinationTitle: String
    private var endpointX: Double = 0.0
    private var endpointY: Double = 0.0
    private var map: Map? = null

    var navManager: NavigationManager? = null
    private val directionsList = ArrayList<Maneuver>()
    private var adapter: DirectionsAdapter? = null
    private var safetyCameraNotification: SafetySpotNotification? = null
    private var hasSevereNotification = false
    private val tiltLevel = 60.0f
    private var isNavigationCanceled = false
    private var isDarkMode = false
    private var isPIP = false
    private var timer: CountDownTimer? = null
    private lateinit var navigationNotificationBuilder: NotificationCompat.Builder
    private lateinit var navigationNotificationPublicVersionBuilder: NotificationCompat.Builder

    private var counter = 0

    // defaulting vars..
    private val handler = Handler(Looper.getMainLooper())
    private val defaultingHandler = Handler(Looper.getMainLooper())
    private val defaultingRunnable = Runnable {

        // Placeholder values from the navigation manager, shown until the first real instruction
        // cancels this runnable.
        navManager?.apply {
            requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.let {
                it.text = GPSLocationManager.formatDistance(nextManeuverDistance).toString()
            }

            if (nextManeuverDistance >= 1000) {
                requireView().findViewById<TextView>(R.id.tvHeadsUpDistanceUnit)?.text = activity?.resources?.getString(R.string.unit_km)
                requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = GPSLocationManager.formatDistance(nextManeuverDistance).toString()
                requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text = String.format("${GPSLocationManager.formatDistance(nextManeuverDistance)} %s", activity?.resources?.getString(R.string.unit_km))
            } else {
                requireView().findViewById<TextView>(R.id.tvHeadsUpDistanceUnit)?.text = activity?.resources?.getString(R.string.unit_m)
                requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = GPSLocationManager.formatDistance(nextManeuverDistance).toInt().toString()
                requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text = String.format("%s %s", GPSLocationManager.formatDistance(nextManeuverDistance).toInt(), activity?.resources?.getString(R.string.unit_m))
            }

        } ?: run {
            // disable start navigation button
            if (view != null) {
                requireView().findViewById<Button>(R.id.btnNavigationAction).isEnabled = false
            }
        }
    }

    // receivers and listeners vars..
    private val gpsSwitchStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

            intent?.action?.let {
                if (it.matches("android.location.PROVIDERS_CHANGED".toRegex())) {
                    // The providers-changed broadcast can arrive several times for one switch. The
                    // counter makes a GPS-off event cancel navigation and prompt the user only
                    // once, until GPS is seen enabled again.
                    if (!GPSLocationManager.isGPSEnabled() && counter == 0) {
                        // Set before leaving navigation so that onEnded treats the stop as a
                        // cancellation, not an arrival.
                        isNavigationCanceled = true
                        backToRouteOverview()
                        counter = 1
                        GPSLocationManager.requestGPSLocation(requireActivity())
                    } else if (GPSLocationManager.isGPSEnabled()) {
                        counter = 0
                    }
                }
            }
        }
    }

    private val mapPositionHandler =
        object : PositioningManager.OnPositionChangedListener {
            override fun onPositionUpdated(method: PositioningManager.LocationMethod?, position: GeoPosition?, isMapMatched: Boolean) {

                position?.run {

                    if (this@NavFragment::mapRoute.isInitialized) {
                        calculateDistanceAndETA(false)

                        // Both Int.MAX_VALUE and Long.MAX_VALUE are treated as no distance and
                        // replaced by 0, so the heads-up shows 0 m instead of a huge number.
                        val nextManeuverDistance = navManager?.nextManeuverDistance?.takeIf { it != 2147483647L && it != Long.MAX_VALUE } ?: 0L
                        val distance = GPSLocationManager.formatDistance(nextManeuverDistance)
                        if (nextManeuverDistance >= 1000) {
                            requireView().findViewById<TextView>(R.id.tvHeadsUpDistanceUnit)?.text = activity?.resources?.getString(R.string.unit_km)
                            requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = distance.toString()
                            requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text = String.format("$distance %s", activity?.resources?.getString(R.string.unit_km))
                        } else {
                            requireView().findViewById<TextView>(R.id.tvHeadsUpDistanceUnit)?.text = activity?.resources?.getString(R.string.unit_m)
                            requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = distance.toInt().toString()
                            requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text = String.format("%s %s", distance.toInt(), activity?.resources?.getString(R.string.unit_m))
                        }
                    }

                    if (isNavigating) {
                        try {
                            // hide safety camera warning panel..
                            safetyCameraNotification?.apply {
                                // The warning is hidden once the first safety spot of the stored
                                // notification is no longer ahead.
                                if (!SafetySpotChecker.isSafetySpotNotificationInfoAhead(safetySpotNotificationInfos.first())) {
                                    hideSafetyCameraWarning()
                                }
                            }

                            val currentRoadLimit = positionManager?.roadElement?.speedLimit
                                    ?: 0F

                            // getColorStateList(id, theme) only exists from API 23 (M), so older
                            // devices use the deprecated single-argument form. Both branches apply
                            // the same colours.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // A speed that rounds to 1073741824 is treated as no reading and
                                // never turns the panel red. The limit and the speed are compared
                                // in the same unit, before either is multiplied by 3.6.
                                if (speed.roundToInt() != 1073741824 && currentRoadLimit < speed.toFloat()) {
                                    view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed)
                                            ?.backgroundTintList = activity?.resources?.getColorStateList(R.color.red_balloon, null)
                                } else {
                                    view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed)
                                            ?.backgroundTintList = activity?.resources?.getColorStateList(R.color.colorPrimary, null)
                                }
                            } else
                                if (speed.roundToInt() != 1073741824 && currentRoadLimit < speed.toFloat()) {
                                    view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed)
                                            ?.backgroundTintList = activity?.resources?.getColorStateList(R.color.red_balloon)
                                } else {
                                    view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed)
                                            ?.backgroundTintList = activity?.resources?.getColorStateList(R.color.colorPrimary)
                                }

                            if (speed.roundToInt() != 1073741824 && currentRoadLimit < speed.toFloat()) {
                                view!!.findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed)?.let {
                                    it.setTextColor(ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null))
                                }
                            } else {
                                view!!.findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed)?.let {
                                    it.setTextColor(ResourcesCompat.getColor(resources, R.color.flashy_green, null))
                                }
                            }

                            // With no speed reading, 0 is shown. Otherwise the speed is multiplied
                            // by 3.6, e.g. 13.9 becomes 50.04 and is shown as 50. The heads-up
                            // copies tvUserSpeed, so tvUserSpeed must be set first.
                            if (speed.roundToInt() == 1073741824) {
                                view!!.findViewById<TextView>(R.id.tvUserSpeed)?.let {
                                    it.text = "0"
                                }
                                view!!.findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed)?.let { tv ->
                                    tv.text = view!!.findViewById<TextView>(R.id.tvUserSpeed)?.text
                                }
                            } else
                                (speed * 3.6).roundToInt().toString().let {
                                    view!!.findViewById<TextView>(R.id.tvUserSpeed)?.let { tv ->
                                        tv.text = it
                                    }
                                    view!!.findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed)?.let { tv ->
                                        tv.text = view!!.findViewById<TextView>(R.id.tvUserSpeed)?.text
                                    }
                                }

                            // The safety-spot panels copy the speed container tint and the speed
                            // text colour, so these must be set first.
                            view!!.findViewById<TextView>(R.id.tvSafetySpotAhead)?.let {
                                it.backgroundTintList = view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed).backgroundTintList
                            }

                            view!!.findViewById<ImageView>(R.id.tvSafetyCamera)?.let {
                                it.imageTintList = view!!.findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed).textColors
                            }

                            // A missing or zero road limit shows "--" instead of 0 km/h.
                            if (currentRoadLimit <= 0F) view!!.findViewById<TextView>(R.id.tvSpeedLimit)?.let { it.text = "--" }
                            else (currentRoadLimit * 3.6).roundToInt().toString().let { view!!.findViewById<TextView>(R.id.tvSpeedLimit)?.let { tv -> tv.text = it } }

                            view!!.findViewById<TextView>(R.id.tvHeadsUpSpeedLimit)?.let { textView ->
                                textView.text = view!!.findViewById<TextView>(R.id.tvSpeedLimit)?.text
                            }
                        } catch (e: IllegalArgumentException) {
                            KuwaitFinderApplication.getInstance().logError(e)
                        } catch (e: NullPointerException) {
                            KuwaitFinderApplication.getInstance().logError(e)
                        }
                    }
                }
            }

            override fun onPositionFixChanged(method: PositioningManager.LocationMethod, status: PositioningManager.LocationStatus) {}
        }

    private val gestureListener = object : MapGesture.OnGestureListener {
        override fun onMapObjectsSelected(mapObjects: List<ViewObject>): Boolean {
            if (mapObjects.isNotEmpty()) {
                var mapRoute: MapRoute? = null

                for (`object` in mapObjects) {
                    if (`object` is MapRoute) {
                        mapRoute = `object`
                        break
                    }
                }

                if (mapRoute != null) {
                    // Taps are ignored until a route is set and when the tapped route is already
                    // the active one. Returning false leaves the tap for other handlers.
                    if (!this@NavFragment::mapRoute.isInitialized) return false
                    if (this@NavFragment.mapRoute.route == mapRoute.route) return false
                    // drop the tapped route from the alternatives unless it is the current one
                    for (i in currentAlternativeRoutes.indices) {
                        if (currentAlternativeRoutes[i] == mapRoute && mapRoute != this@NavFragment.mapRoute) {
                            currentAlternativeRoutes.removeAt(i)
                            map?.removeMapObject(mapRoute)
                            break
                        }

                        if (currentAlternativeRoutes[i] == mapRoute && mapRoute == this@NavFragment.mapRoute) break
                    }

                    this@NavFragment.mapRoute.route?.let { drawAlternativeRoute(it) }

                    // Voice guidance is stopped before the route changes, so instructions for the
                    // old route are not read out.
                    stopVoiceManager()

                    // While navigating, the navigation manager switches routes directly. Otherwise
                    // only the selection shared through the view model changes.
                    if (isNavigating) {
                        mapRoute.route?.let {
                            currentRoute = it
                            navManager?.setRoute(it)
                        }
                    } else {
                        selectedRouteViewModel.selectRoute(mapRoute.route)
                    }
                    return true
                }
            }

            return false
        }

        override fun onTapEvent(p: PointF): Boolean {
            return false
        }

        override fun onDoubleTapEvent(p: PointF): Boolean {
            return false
        }

        override fun onPinchLocked() {

        }

        override fun onPinchZoomEvent(scaleFactor: Float, p: PointF): Boolean {

            // Any manual pan, zoom, tilt or multi-finger gesture pauses the road view. While
            // navigating, the overview button is shown so the user can return to it.
            pauseRoadView()
            if (isNavigating)
                requireView().findViewById<ImageButton>(R.id.btnOverview).post {
                    requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
                }
            return false
        }

        override fun onRotateLocked() {}

        override fun onRotateEvent(rotateAngle: Float): Boolean {
            return false
        }

        override fun onTiltEvent(angle: Float): Boolean {

            pauseRoadView()
            if (isNavigating)
                requireView().findViewById<ImageButton>(R.id.btnOverview).post {
                    requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
                }
            return false
        }

        override fun onPanStart() {

        }

        override fun onPanEnd() {
            pauseRoadView()
            if (isNavigating)
                requireView().findViewById<ImageButton>(R.id.btnOverview).post {
                    requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
                }
        }

        override fun onMultiFingerManipulationStart() {

        }

        override fun onMultiFingerManipulationEnd() {
            pauseRoadView()
            if (isNavigating)
                requireView().findViewById<ImageButton>(R.id.btnOverview).post {
                    requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
                }
        }

        override fun onLongPressEvent(p: PointF): Boolean {
            return false
        }

        override fun onLongPressRelease() {

        }

        override fun onTwoFingerTapEvent(p: PointF): Boolean {
            return false
        }
    }

    /**
     * The road view only receives a WeakReference to this listener, so it is kept as a field; a
     * listener created inline at the call site could be garbage collected and stop receiving
     * callbacks.
     */
    private val roadViewListener = NavigationManager.RoadView.Listener { }

    private val safetySpotListener =
            object : NavigationManager.SafetySpotListener() {
                override fun onSafetySpot(notification: SafetySpotNotification) {
                    super.onSafetySpot(notification)
                    // Safety camera warnings are only stored and shown when the user has enabled
                    // that view.
                    if (Storage.isSafetyCameraViewVisible()) {
                        safetyCameraNotification = notification
                        showSafetyCameraWarning()
                    }
                }
            }

    private var returningToRoadViewMode = false
    private val onTransformListener = object : Map.OnTransformListener {
        override fun onMapTransformStart() {
        }

        override fun onMapTransformEnd(mapsState: MapState) {
            // enable the navigation action button after the map transform has finished
            if (requireView().findViewById<Button>(R.id.btnNavigationAction)?.isEnabled != true)
                requireView().findViewById<Button>(R.id.btnNavigationAction)?.isEnabled = true

            // Consumes the flag set after a map resize. Road view mode is restored and its
            // listener re-added once per resize, then the flag is cleared.
            if (returningToRoadViewMode) {
                navManager?.setMapUpdateMode(NavigationManager.MapUpdateMode.ROADVIEW)
                navManager?.roadView?.addListener(WeakReference(roadViewListener))

                returningToRoadViewMode = false
            }
        }
    }

    private val audioFeedbackListener =
            object : NavigationManager.AudioFeedbackListener() {
                override fun onAudioStart() {
                    // The first audio playback marks the voice for the current language as
                    // installed. The playing flag is used to hold back the reroute beep.
                    if (Storage.isArabic() && !Storage.isArabicVoiceInstalled()) {
                        Storage.setArabicVoiceInstalled(true)
                    } else if (!Storage.isArabic() && !Storage.isEnglishVoiceInstalled()) {
                        Storage.setEnglishVoiceInstalled(true)
                    }

                    isAudioCommandPlaying = true
                }

                override fun onAudioEnd() {
                    isAudioCommandPlaying = false
                }
            }

    private val trafficRoutesListener = object : NavigationManager.TrafficRerouteListener() {
        override fun onTrafficRerouted(routeResult: RouteResult) {

            // Only a reroute that follows a severe traffic notification offers the faster route.
            // The flag is cleared first, so each severe notification produces at most one offer.
            if (hasSevereNotification) {

                hasSevereNotification = false
                alternativeFasterRoute = routeResult.route

                if (this@NavFragment::directionsSheetBehavior.isInitialized)
                    // An expanded directions sheet is collapsed before the faster-route button is
                    // shown.
                    if (directionsSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
                        directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

                showFasterRouteBtn()
                // The beep is skipped while a voice instruction is playing, so the two sounds
                // never overlap.
                if (!isAudioCommandPlaying) {
                    (activity as MainActivity).playBeepSound()
                }
                requireView().findViewById<MaterialButton>(R.id.btnAlternativeRoute).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }

        }

        override fun onTrafficRerouteBegin(trafficNotification: TrafficNotification) {
        }
    }

    private val gpsSignalListener = object : NavigationManager.GpsSignalListener() {
        override fun onGpsLost() {
            // update gps toggle button
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle).setColorFilter(ResourcesCompat.getColor(resources, R.color.material_red, null))
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle).clearAnimation()
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle).animate().cancel()
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle).visibility = if (isPIP) View.INVISIBLE else View.VISIBLE
        }

        override fun onGpsRestored() {
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle)?.let {
                // After a restore the toggle turns green and is hidden 2000 ms later. If GPS is
                // lost again first, that fade is cancelled.
                it.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.holo_green_dark, null))
                it.animate()?.setStartDelay(2000)?.withEndAction {
                    requireView().findViewById<ImageButton>(R.id.btnGpsToggle)?.let { button ->
                        button.post {
                            requireView().findViewById<ImageButton>(R.id.btnGpsToggle)?.visibility = View.GONE
                        }
                    }
                }?.start()
            }
        }
    }

    private val navigationManagerEventListener =
            object : NavigationManager.NavigationManagerEventListener() {
                override fun onRunningStateChanged() {
                    // The traffic warner runs only while navigating. Init and start may throw
                    // AccessControlException, which is logged and leaves navigation running
                    // without traffic warnings.
                    if (isNavigating) {
                        try {
                            navManager?.trafficWarner?.init()
                            navManager?.trafficWarner?.start()
                        } catch (e: AccessControlException) {
                            KuwaitFinderApplication.getInstance().logError(e)
                        }
                    } else if (navManager?.runningState == NavigationManager.NavigationState.IDLE) {
                        navManager?.trafficWarner?.stop()
                    }
                }

                override fun onEnded(navigationMode: NavigationManager.NavigationMode?) {

                    // onEnded also fires after a cancellation, so only an uncancelled end counts
                    // as arrival. Arrival is logged with the coordinates in (Y, X) order, and then
                    // the fragment is left.
                    if (!isNavigationCanceled) {
                        requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.let { textView ->
                            textView.text = getString(R.string.txt_destination_reached)
                        }
                        requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.let {
                            it.text = ""
                        }
                        requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.let {
                            it.text = ""
                        }

                        ActionLoggingTask(ActionType.Navigation.name, ActionName.ReachedToDestination.name, "To ($endpointY, $endpointX)").execute { }
                        Storage.setDestinationReached(true)

                        activity?.onBackPressed()
                    }

                }

                // Keeps the shared view model in step with reroutes and resets the toolbar to its
                // default values.
                override fun onRouteUpdated(route: Route) {
                    selectedRouteViewModel.selectRoute(route)
                    useDefaultValuesForToolbar()
                }
            }

    private val instructListener =
            object : NavigationManager.NewInstructionEventListener() {
                override fun onNewInstructionEvent() {

                    if (!requireView().findViewById<Button>(R.id.btnNavigationAction).isEnabled)
                        requireView().findViewById<Button>(R.id.btnNavigationAction).isEnabled = true

                    navManager?.nextManeuver?.let {

                        // The START maneuver is ignored entirely. This return leaves
                        // onNewInstructionEvent, because let is inline, so the defaulting runnable
                        // stays scheduled.
                        if (it.icon == Maneuver.Icon.START) {
                            return
                        }

                        // Real instruction data is arriving, so the pending placeholder update is
                        // cancelled and cannot overwrite it.
                        removeDefaultingRunnable()

                        requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.let { textView ->
                            textView.text = DirectionsHelper.getDirectionText(resources, it.turn, it.action, it.nextRoadName)
                        }

                        val icon = DirectionsHelper.getDirectionIcon(it)
                        requireView().findViewById<ImageView>(R.id.navigationToolbarIcon).setImageDrawable(
                                ContextCompat.getDrawable(requireContext().applicationContext, icon)
                        )
                        requireView().findViewById<ImageView>(R.id.ivHeadsUpDirection).setImageDrawable(
                                ContextCompat.getDrawable(requireContext().applicationContext, icon)
                        )
                        requireView().findViewById<ImageView>(R.id.ivHeadsUpDirection).setColorFilter(ResourcesCompat.getColor(resources, R.color.colorYellow, null))

                        // final maneuver: show the destination title and clear the icon tint
                        if (it.icon == Maneuver.Icon.END) {
                            requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.let { textView ->
                                textView.text = destinationTitle
                            }
                            requireView().findViewById<ImageView>(R.id.navigationToolbarIcon).colorFilter = null
                        } else {
                            if (isDarkMode) {
                                requireView().findViewById<ImageView>(R.id.navigationToolbarIcon).setColorFilter(ResourcesCompat.getColor(resources, R.color.colorYellow, null))
                            } else {
                                requireView().findViewById<ImageView>(R.id.navigationToolbarIcon).setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                            }
                        }

                        // This uses the distance from the previous maneuver, not
                        // nextManeuverDistance. 1000 or more is shown with the km unit, e.g. 999
                        // stays in metres and 1000 switches to km.
                        val distanceFromPreviousManeuver = it.distanceFromPreviousManeuver.toLong()
                        val distance = GPSLocationManager.formatDistance(distanceFromPreviousManeuver)
                        if (distanceFromPreviousManeuver >= 1000) {
                            requireView().findViewById<TextView>(R.id.tvHeadsUpDistanceUnit)?.text = activity?.resources?.getString(R.string.unit_km)
                            requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = distance.toString()
                            requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text = String.format("$distance %s", activity?.resources?.getString(R.string.unit_km))
                        } else {
                            requireView().findViewById<TextView>(R.id.tvHeadsUpDistanceUnit)?.text = activity?.resources?.getString(R.string.unit_m)
                            requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = distance.toInt().toString()
                            requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text = String.format("%s %s", distance.toInt(), activity?.resources?.getString(R.string.unit_m))
                        }

                        // Highlights the current maneuver in the directions list.
                        adapter?.updateCurrentIndex(getManeuverIndex(it))

                        // update notification content text
                        try {
                            val directionText = if (
                            requireView().findViewById<TextView>(R.id.tvDirectionTitle) != null)
                                (requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text
                                        ?: "").let {
                                    // A title longer than 110 characters is cut to its first 111
                                    // and followed by "...", e.g. 150 characters become 111 plus
                                    // the ellipsis.
                                    if (it.length > 110) requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text?.subSequence(0, 111).toString() + "..."
                                    else requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text ?: ""
                                }
                            else
                                requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text ?: ""

                            navigationNotificationBuilder.setCustomContentView(createCustomNotificationRemoteViews(icon, requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text.toString(), directionText.toString()))
                            navigationNotificationPublicVersionBuilder.setCustomContentView(createCustomNotificationRemoteViews(icon, requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text.toString(), directionText.toString()))
                            // The public version uses the same content view, so the lock-screen
                            // notification shows the same direction and distance.
                            navigationNotificationBuilder.setPublicVersion(navigationNotificationPublicVersionBuilder.build())

                            val notificationManager = NotificationManagerCompat.from(requireContext())
                            // A fixed id makes each new instruction replace the same notification
                            // rather than add another.
                            notificationManager.notify(111, navigationNotificationBuilder.build())

                        } catch (e: TransactionTooLargeException) {
                            KuwaitFinderApplication.getInstance().logError(e)
                        } catch (e: Exception) {
                            KuwaitFinderApplication.getInstance().logError(e)
                        }
                    }
                }
            }

   private val onMapRenderListener = object :
           OnMapRenderListener.OnMapRenderListenerAdapter() {
       override fun onSizeChanged(width: Int, height: Int) {
           // A size change pauses the road view at once, because the camera would otherwise follow
           // the old layout.
           if (isNavigating) pauseRoadView()
           // Timer runs this on a background thread 500 ms after the resize. It only raises the
           // flag; road view mode itself is restored on the main thread in onMapTransformEnd.
           Timer().schedule(500) {
               if (isNavigating) returningToRoadViewMode = true
           }
       }
   }

   private val onRealisticViewShow = object : NavigationManager.RealisticViewListener() {
        override fun onRealisticViewShow(ratio: NavigationManager.AspectRatio?, junction: Image?, signpost: Image?) {

            if (junction != null) {
                // Only SVG junction images are rendered. They are rasterised at their own size,
                // then resized and rounded to 168.
                if (junction.type == Image.Type.SVG) {
                    junction.getBitmap(
                            junction.width.toInt(),
                            junction.height.toInt()
                    )?.let {
                        requireView().findViewById<ImageView>(R.id.ivRealisticView)
                                .setImageBitmap(ImageHelper.getRoundedCornerBitmap(ImageHelper.resizeBitmap(it, 168), 168))
                    }
                }
            }
        }

        override fun onRealisticViewHide() {
            requireView().findViewById<ImageView>(R.id.ivRealisticView).setImageBitmap(null)
        }

    }

    private val rerouteListener = object : NavigationManager.RerouteListener() {
        override fun onRerouteBegin() {
            // While rerouting, the rerouting banners replace the HUD and direction toolbar.
            // onRerouteEnd restores them whether or not routing failed.
            if (isNavigating) {
                requireView().findViewById<TextView>(R.id.tvRerouting).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvReroutingHUD).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutHUDContainer).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llToolbarIconContainer).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.toolbarContainerDirection).visibility = View.GONE
            }
        }

        override fun onRerouteEnd(routeResult: RouteResult, error: RoutingError?) {
            if (isNavigating) {
                requireView().findViewById<TextView>(R.id.tvRerouting).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvReroutingHUD).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutHUDContainer).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llToolbarIconContainer).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.toolbarContainerDirection).visibility = View.VISIBLE
            }
        }
    }

    private val alternativeRoutesListener = object : NavigationManager.AlternativeRoutesListener() {
        override fun onAlternativeRoutesUpdated(alternativeRoutes: List<Route>) {
            // All previously drawn alternatives are removed before the new list is drawn, so
            // routes from older updates never remain on the map.
            map?.removeMapObjects(currentAlternativeRoutes.toList())
            currentAlternativeRoutes.clear()
            alternativeRoutes.forEach {
                drawAlternativeRoute(it)
            }
        }
    }

    private var isAudioCommandPlaying: Boolean = false

    private val trafficWarnerListener = object : TrafficWarner.Listener() {
        override fun onTraffic(trafficNotification: TrafficNotification) {
            // Every notification overwrites the flag, so a later non-severe notification clears
            // it. Severity names are compared case-insensitively with the remotely configured
            // name, defaulting to BLOCKING.
            hasSevereNotification = trafficNotification.infoList.find {
                it.severity.name.equals(Storage.getRemoteConfig()?.navigation?.trafficSeverity
                        ?: TrafficEvent.Severity.BLOCKING.name, ignoreCase = true)
            } != null
        }
    }


}
