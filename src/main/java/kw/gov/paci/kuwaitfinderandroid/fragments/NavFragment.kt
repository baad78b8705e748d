/*
 * Shows routes to one destination on a HERE map inside a fragment and runs turn-by-turn guidance
 * along the chosen one. The arguments give the destination and a starting bounding box. After the
 * HERE engine initialises, a CoreRouter request returns up to four routes: the chosen route
 * reaches addRoute through the SelectedRouteViewModel observer, and the others are drawn as
 * tappable alternatives. Starting guidance registers NavigationManager listeners, passed as
 * WeakReference and therefore kept as fields, which update the toolbar, heads-up display, speed
 * panel, notification and faster-route offer; stopping removes them again. Gestures pause
 * road-view following, and the returningToRoadViewMode flag, consumed by the map transform
 * listener, switches it back on.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.TransactionTooLargeException
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.here.android.mpa.common.ApplicationContext
import com.here.android.mpa.common.CopyrightLogoPosition
import com.here.android.mpa.common.GeoBoundingBox
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.GeoPosition
import com.here.android.mpa.common.Image
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.common.PositioningManager
import com.here.android.mpa.common.ViewObject
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.guidance.SafetySpotChecker
import com.here.android.mpa.guidance.SafetySpotNotification
import com.here.android.mpa.guidance.TrafficNotification
import com.here.android.mpa.guidance.TrafficWarner
import com.here.android.mpa.guidance.VoiceCatalog
import com.here.android.mpa.guidance.VoicePackage
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapCircle
import com.here.android.mpa.mapping.MapGesture
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.mapping.MapState
import com.here.android.mpa.mapping.OnMapRenderListener
import com.here.android.mpa.mapping.TrafficEvent
import com.here.android.mpa.routing.CoreRouter
import com.here.android.mpa.routing.DynamicPenalty
import com.here.android.mpa.routing.Maneuver
import com.here.android.mpa.routing.Route
import com.here.android.mpa.routing.RouteOptions
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.RouteWaypoint
import com.here.android.mpa.routing.Router
import com.here.android.mpa.routing.RoutingError
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.AccessControlException
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.EnumSet
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.math.pow
import kotlin.math.roundToInt
import kw.gov.paci.kuwaitfinderandroid.BaseActivity
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.utilities.GetCurrentThemeTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.enums.AppTheme
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectedRouteViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Device
import kw.gov.paci.kuwaitfinderandroid.helpers.DirectionsHelper
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.ImageHelper
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationChannelManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

// Turn-by-turn navigation on the map. Holds the state shared by the navigation screen:
// route objects, map markers and circles, the bottom sheet, notification builders, the
// positioning and navigation managers, and the listeners and receivers used by the class.
/**
 * Using Here Navigation API as navigation engine
 */
@Suppress("NAME_SHADOWING")
class NavFragment : Fragment() {
    /** The latest map route calculated */
    private lateinit var mapRoute: MapRoute
    /**
     * Route offered by the traffic reroute listener while the faster-route button is showing. The
     * button's click handler moves it into currentRoute, and the countdown's onFinish sets it back
     * to null.
     */
    private var alternativeFasterRoute: Route? = null
    /**
     * Route most recently handed to the navigation manager by a route tap or the faster-route
     * button, and set by addRoute when the main MapRoute already exists. The action button's click
     * handler starts navigation on it when the button label is no longer the start text.
     */
    private var currentRoute: Route? = null
    private val tiltLevel = TILT_LEVEL_NAVIGATION
    /**
     * Map zoom saved when road view is paused or navigation starts. resumeRoadView centres the map
     * at this level plus one.
     */
    private var lastZoomLevelInRoadViewMode = 0.0
    /**
     * Set by resumeRoadView, and by a render size change while navigating. The next map transform
     * end then puts the navigation manager back into ROADVIEW map updates and clears the flag.
     * pauseRoadView does nothing while it is set.
     */
    private var returningToRoadViewMode = false
    /**
     * Null until the HERE engine has initialised in initialize, so every use goes through a safe
     * call, and isNavigating reports false before then.
     */
    var navManager: NavigationManager? = null
    /** The map being used */
    private var map: Map? = null
    /**
     * Shared positioning instance, set together with navManager. onDestroy removes
     * mapPositionHandler from it and stops it.
     */
    private var positionManager: PositioningManager? = null
    private lateinit var mapFragment: AndroidXMapFragment
    private lateinit var routesExtent: GeoBoundingBox
    /**
     * Read from the arguments. When true, createRoutes draws every result except the current main
     * route as an alternative and does not select the first result itself.
     */
    private var hasSelectedRoute = false
    /**
     * Main-thread handler that runs the repeating notification refresh and the delayed
     * RoadViewResumeTask from onResume.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var destinationDetails = ""
    private var destinationTitle = ""
    /** True once the navigation has been canceled; reset when navigation starts */
    private var isNavigationCanceled = false
    /**
     * True between the audio listener's start and end callbacks. While it is set, the start button
     * does not start guidance and the faster-route offer plays no beep.
     */
    private var isAudioCommandPlaying = false
    /**
     * Set by the traffic warner listener when a notification of the configured severity arrives.
     * The next traffic reroute callback consumes it to offer a faster route.
     */
    private var hasSevereNotification = false
    /**
     * Either 0 or 1. It lets a GPS-off broadcast cancel navigation and prompt for GPS once, until
     * a later broadcast finds GPS enabled again and resets it.
     */
    private var counter = 0
    /**
     * The four bounding-box corners come from the arguments and are used only to frame the map
     * right after engine initialisation.
     */
    private var topLeftX: Double = 0.0
    private var topLeftY: Double = 0.0
    private var bottomRightX: Double = 0.0
    private var bottomRightY: Double = 0.0
    /** X-Coordinate of the destination */
    private var endpointX = 0.0
    /** Y-Coordinate of the destination */
    private var endpointY = 0.0
    private lateinit var directionsSheetBehavior: BottomSheetBehavior<View>
    /**
     * Created on the first route the observer receives. Its being null is how
     * initSelectedRouteObserver knows the route controls have not been wired yet.
     */
    private var adapter: DirectionsAdapter? = null
    /**
     * MapRoute objects drawn for the non-selected routes. Every entry is also on the map, so the
     * list is used to remove them together and to build the overview extent.
     */
    private val currentAlternativeRoutes = ArrayList<MapRoute>()
    // Directions list
    private val directionsList: ArrayList<Maneuver> = ArrayList()
    private lateinit var coreRouter: CoreRouter
    /** True if and only if the current app theme is dark */
    private var isDarkMode = false
    /**
     * Public flag for whether the voice package is ready. startNavigation and stopNavigation show
     * or hide the voice toggle only when it is true.
     */
    var isVoicePackageLoaded = false
    /**
     * True while the activity is in picture-in-picture mode. Buttons and panels are then made
     * INVISIBLE rather than VISIBLE so that changeUIToFullscreen can bring back exactly those.
     */
    private var isPIP = false
    /**
     * Builder for the ongoing navigation notification. It is created in initNavigationNotification
     * before the engine starts, so the instruction listener and the refresh runnable can rely on
     * it.
     */
    private lateinit var navigationNotificationBuilder: NotificationCompat.Builder
    /**
     * Builder for the lock-screen variant. It is rebuilt and attached with setPublicVersion after
     * each content change, so both variants show the same icon, distance and text.
     */
    private lateinit var navigationNotificationPublicVersionBuilder: NotificationCompat.Builder
    /** Map transform center to set the map elements in navigation mode */
    private var mapTransformCenter: PointF? = null
    /**
     * The destination marker and its image are created together on the first addEndMarker call and
     * reused afterwards; only the icon bitmap and the coordinate are refreshed.
     */
    private var endIcon: Image? = null
    private var destinationEndMarker: MapMarker? = null
    /**
     * Yellow circle marking a maneuver picked from the directions list. It is created once and
     * then added to or removed from the map as directions are selected, routes change or road view
     * resumes.
     */
    private lateinit var directionCircle: MapCircle
    /**
     * Countdown for the faster-route offer, created on the first offer and restarted for each new
     * one.
     */
    private lateinit var timer: CountDownTimer
    /**
     * Latest safety spot notification. It is kept so that position updates can hide the warning
     * once the spot is behind, and so that fullscreen mode can show it again.
     * hideSafetyCameraWarning clears it.
     */
    private var safetyCameraNotification: SafetySpotNotification? = null
    /**
     * Fragment-scoped view model. Routes from routing, route taps and onRouteUpdated pass through
     * it to the observer, which calls addRoute.
     */
    private val selectedRouteViewModel: SelectedRouteViewModel by viewModels()
    /**
     * Notification refresh runnable, created on the first startNavigationNotification call. It
     * reposts itself every 1500 ms until stopNavigationNotification removes it.
     */
    private lateinit var notificationUpdates: Runnable

    // defaulting vars..
    private val defaultingHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 2500 ms after onRouteUpdated and removed when a new instruction arrives. If no
     * instruction comes in time, it refreshes the distance fields from the navigation manager's
     * next-maneuver distance. When navManager is null, it disables the action button instead.
     */
    private val defaultingRunnable = Runnable {

        navManager?.apply {
            requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.let {
                it.text = GPSLocationManager.formatDistance(nextManeuverDistance).toString()
            }

            // At 1000 m or more the formatted value is shown as-is with the km unit. Below that,
            // only its integer part is shown with the m unit, both on the heads-up display and in
            // the toolbar text.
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
        // Fires for location provider changes while the fragment is resumed, since onResume
        // registers the receiver and onPause unregisters it.
        override fun onReceive(context: Context, intent: Intent?) {

            intent?.action?.let {
                if (it.matches(LocationManager.PROVIDERS_CHANGED_ACTION.toRegex())) {
                    // The first broadcast with GPS off marks navigation as cancelled so that
                    // onEnded does not treat it as arrival, returns to the overview and asks the
                    // user to enable GPS. Further off broadcasts are ignored until GPS is on
                    // again.
                    if (!GPSLocationManager.isGPSEnabled() && counter == 0) {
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
            // Runs on every position fix. The distance and ETA header is refreshed once a main
            // route exists, and the speed panel is refreshed only while guidance is running.
            override fun onPositionUpdated(method: PositioningManager.LocationMethod?, position: GeoPosition?, isMapMatched: Boolean) {

                position?.run {

                    if (this@NavFragment::mapRoute.isInitialized) {
                        // false means the header is refreshed only when the navigation manager has
                        // a travel-time estimate; it never falls back to the whole route here.
                        calculateDistanceAndETA(false)

                        // Integer.MAX_VALUE and Long.MAX_VALUE are treated as no distance and
                        // become 0. For example, 1500 takes the km branch and 640 takes the m
                        // branch.
                        val nextManeuverDistance = navManager?.nextManeuverDistance?.takeIf { it != Integer.MAX_VALUE.toLong() && it != Long.MAX_VALUE } ?: 0L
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

                    if (isNavigating()) {
                        try {
                            // hide safety camera warning panel..
                            safetyCameraNotification?.apply {
                                // Only the first info of the stored notification is checked. Once
                                // the spot is no longer ahead of the position, the warning panel
                                // slides away and the notification is dropped.
                                if (!SafetySpotChecker.isSafetySpotNotificationInfoAhead(safetySpotNotificationInfos.first())) {
                                    hideSafetyCameraWarning()
                                }
                            }

                            // Speed limit of the current road element, or 0 when no road is
                            // matched. Both the over-limit check and the "--" display below rely
                            // on this 0.
                            val currentRoadLimit = positionManager?.roadElement?.speedLimit
                                    ?: 0F

                            // getColorStateList with a theme argument exists only from API 23, so
                            // older devices use the deprecated single-argument form with the same
                            // colours.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // A speed that rounds to GeoPosition.UNKNOWN is treated as no reading
                                // and never turns the panel red. The limit and the speed are compared
                                // in the same unit, before either is multiplied by 3.6.
                                if (speed.roundToInt() != GeoPosition.UNKNOWN.toInt() && currentRoadLimit < speed.toFloat()) {
                                    view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed)
                                            ?.backgroundTintList = activity?.resources?.getColorStateList(R.color.red_balloon, null)
                                } else {
                                    view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed)
                                            ?.backgroundTintList = activity?.resources?.getColorStateList(R.color.colorPrimary, null)
                                }
                            } else
                                if (speed.roundToInt() != GeoPosition.UNKNOWN.toInt() && currentRoadLimit < speed.toFloat()) {
                                    view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed)
                                            ?.backgroundTintList = activity?.resources?.getColorStateList(R.color.red_balloon)
                                } else {
                                    view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed)
                                            ?.backgroundTintList = activity?.resources?.getColorStateList(R.color.colorPrimary)
                                }

                            // The heads-up speed text goes red over the limit and green otherwise,
                            // using the same test as the speed panel tint above.
                            if (speed.roundToInt() != GeoPosition.UNKNOWN.toInt() && currentRoadLimit < speed.toFloat()) {
                                view!!.findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed)?.let {
                                    it.setTextColor(ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null))
                                }
                            } else {
                                view!!.findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed)?.let {
                                    it.setTextColor(ResourcesCompat.getColor(resources, R.color.flashy_green, null))
                                }
                            }

                            // An unknown speed shows "0". Otherwise the speed is multiplied by
                            // 3.6, turning metres per second into km/h, and rounded; for example
                            // 25.0 becomes "90". The heads-up copy is taken from the speed panel
                            // text so both always match.
                            if (speed.roundToInt() == GeoPosition.UNKNOWN.toInt()) {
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

                            // The safety-spot label copies the speed panel's tint and the camera
                            // icon copies the speed text colour, so both turn red together when
                            // the limit is exceeded.
                            view!!.findViewById<TextView>(R.id.tvSafetySpotAhead)?.let {
                                it.backgroundTintList = view!!.findViewById<ConstraintLayout>(R.id.containerUserSpeed).backgroundTintList
                            }

                            view!!.findViewById<ImageView>(R.id.tvSafetyCamera)?.let {
                                it.imageTintList = view!!.findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed).textColors
                            }

                            // A limit of 0 or less shows "--". Otherwise the limit is converted
                            // the same way as the speed; 16.67 becomes 60.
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
        // Returning true consumes a tap on a route line. Only the first MapRoute among the tapped
        // objects is considered.
        override fun onMapObjectsSelected(mapObjects: List<ViewObject>): Boolean {
            if (mapObjects.isNotEmpty()) {
                var mapRoute: MapRoute? = null

                for (mapObject in mapObjects) {
                    if (mapObject is MapRoute) {
                        mapRoute = mapObject
                        break
                    }
                }

                if (mapRoute != null) {
                    // No main route yet, or a tap on the route already selected, leaves the event
                    // to other handlers.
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

                    // The outgoing main route is drawn as a new alternative, so the tapped
                    // alternative and the selected route swap places on the map.
                    this@NavFragment.mapRoute.route?.let { drawAlternativeRoute(it) }

                    stopVoiceManager()

                    // While guiding, the tapped route goes straight to the navigation manager.
                    // Otherwise it goes through the view model, whose observer calls addRoute to
                    // make it the main MapRoute.
                    if (isNavigating()) {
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

        // Pinch, tilt, pan end and multi-finger end all stop road-view following and, while
        // guiding, show the overview button. The post defers the visibility change to the button's
        // message queue.
        override fun onPinchZoomEvent(scaleFactor: Float, p: PointF): Boolean {

            pauseRoadView()
            if (isNavigating())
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
            if (isNavigating())
                requireView().findViewById<ImageButton>(R.id.btnOverview).post {
                    requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
                }
            return false
        }

        override fun onPanStart() {

        }

        override fun onPanEnd() {
            pauseRoadView()
            if (isNavigating())
                requireView().findViewById<ImageButton>(R.id.btnOverview).post {
                    requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
                }
        }

        override fun onMultiFingerManipulationStart() {

        }

        override fun onMultiFingerManipulationEnd() {
            pauseRoadView()
            if (isNavigating())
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

    private val roadViewListener = object : NavigationManager.RoadView.Listener() {
        // Runs when the road-view camera animation ends. In picture-in-picture it acts only when a
        // return to road view is pending. It re-applies the lowered transform centre, switches to
        // world-reference orientation, shows the overview button and clears the pending flag.
        override fun onPositionAnimationFinished(roadview: NavigationManager.RoadView?) {
            if (isNavigating() && (!isPIP || returningToRoadViewMode)) {
                returningToRoadViewMode = false
                setNavigationTransformationCenter()
                KuwaitFinderApplication.getInstance().logError(Exception("navManager.roadView.addListener -> onPositionAnimationFinished -> map?.setWorldReferenceOrientationMode()"))
                map?.setWorldReferenceOrientationMode()
                requireView().findViewById<ImageButton>(R.id.btnOverview)?.visibility = VISIBLE
            }
            super.onPositionAnimationFinished(roadview)
        }
    }

    private val safetySpotListener =
            object : NavigationManager.SafetySpotListener() {
                // The spot is stored and shown only when the user setting for the safety camera
                // view is on; otherwise the notification is ignored.
                override fun onSafetySpot(notification: SafetySpotNotification) {
                    super.onSafetySpot(notification)
                    if (Storage.isSafetyCameraViewVisible()) {
                        safetyCameraNotification = notification
                        showSafetyCameraWarning()
                    }
                }
            }

    private val onTransformListener = object : Map.OnTransformListener {
        override fun onMapTransformStart() {
        }

        // The action button is disabled when pressed or when no route manager exists. Both this
        // callback and new instructions enable it again.
        override fun onMapTransformEnd(mapsState: MapState) {
            // enable the navigation action button after the map transform has finished
            if (requireView().findViewById<Button>(R.id.btnNavigationAction)?.isEnabled != true)
                requireView().findViewById<Button>(R.id.btnNavigationAction)?.isEnabled = true

            // A pending return to road view is completed here, once the camera movement from
            // resumeRoadView or a resize has settled. The road-view listener removed by
            // pauseRoadView is registered again.
            if (returningToRoadViewMode) {
                navManager?.setMapUpdateMode(NavigationManager.MapUpdateMode.ROADVIEW)
                navManager?.roadView?.addListener(WeakReference(roadViewListener))

                returningToRoadViewMode = false
            }
        }
    }

    private val audioFeedbackListener =
            object : NavigationManager.AudioFeedbackListener() {
                // The first audio played in the current language records that language's voice as
                // installed in Storage; later starts only set the playing flag.
                override fun onAudioStart() {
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
        // Only a reroute following a traffic notification of the configured severity is offered to
        // the user. The flag is cleared at once, so each such notification yields at most one
        // offer.
        override fun onTrafficRerouted(routeResult: RouteResult) {

            if (hasSevereNotification) {

                hasSevereNotification = false
                alternativeFasterRoute = routeResult.route

                // The directions sheet is collapsed, if it exists, so it does not cover the
                // faster-route button.
                if (this@NavFragment::directionsSheetBehavior.isInitialized)
                    if (directionsSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
                        directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

                showFasterRouteBtn()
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
        // The GPS button turns red and any pending fade from an earlier restore is cancelled, so
        // the button stays visible (invisible while in picture-in-picture).
        override fun onGpsLost() {
            // update gps toggle button
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle).setColorFilter(ResourcesCompat.getColor(resources, R.color.material_red, null))
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle).clearAnimation()
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle).animate().cancel()
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle).visibility = if (isPIP) View.INVISIBLE else View.VISIBLE
        }

        // The button turns green and, after a 2000 ms start delay, an animation end action hides
        // it. A later loss cancels that animation before it can hide the button.
        override fun onGpsRestored() {
            requireView().findViewById<ImageButton>(R.id.btnGpsToggle)?.let {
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
                // The traffic warner is initialised and started whenever guidance enters RUNNING,
                // and stopped when the manager returns to IDLE. A permission failure during start
                // is only logged.
                override fun onRunningStateChanged() {
                    if (isNavigating()) {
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

                    // Guidance ends both on arrival and on stop. Only when it was not cancelled
                    // does the UI switch to the destination-reached text, log the arrival, set the
                    // reached flag in Storage and leave the screen through the activity's back
                    // handling.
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

                        ActionLoggingTask(ActionType.Navigation.name, ActionName.ReachedToDestination.name, "To ($endpointY, $endpointX)").execute(NavigationEndedResultHandler)
                        Storage.setDestinationReached(true)

                        activity?.onBackPressed()
                    }

                }

                // A new route from the manager goes through the view model to addRoute. The
                // defaulting runnable is also armed, so distances refresh after 2500 ms if no
                // instruction arrives.
                override fun onRouteUpdated(route: Route) {
                    selectedRouteViewModel.selectRoute(route)
                    useDefaultValuesForToolbar()
                }
            }

    private val instructListener =
            object : NavigationManager.NewInstructionEventListener() {
                // Called for each new guidance instruction. It drives the toolbar, heads-up
                // display, directions list highlight and notification from the manager's next
                // maneuver.
                override fun onNewInstructionEvent() {

                    if (!requireView().findViewById<Button>(R.id.btnNavigationAction).isEnabled)
                        requireView().findViewById<Button>(R.id.btnNavigationAction).isEnabled = true

                    navManager?.nextManeuver?.let {

                        // The START maneuver leaves the display unchanged; the defaulting runnable
                        // also stays armed.
                        if (it.icon == Maneuver.Icon.START) {
                            return
                        }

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

                        // The distance shown for a new instruction is the maneuver's distance from
                        // the previous maneuver, not the live distance that position updates write
                        // later.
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

                        // The list highlight moves to the entry that matches this maneuver by
                        // coordinate, action, road name and turn, or to -1 when none matches.
                        adapter?.updateCurrentIndex(getManeuverIndex(it))

                        // update notification content text
                        try {
                            // A title over 110 characters keeps its first 111 characters followed
                            // by "...". Shorter titles are used as they are.
                            val directionText = if (
                            requireView().findViewById<TextView>(R.id.tvDirectionTitle) != null)
                                (requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text
                                        ?: "").let {
                                    if (it.length > 110) requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text?.subSequence(0, 111).toString() + "..."
                                    else requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text ?: ""
                                }
                            else
                                requireView().findViewById<TextView>(R.id.tvDirectionTitle)?.text ?: ""

                            // Both builders get fresh RemoteViews with the same icon, distance and
                            // instruction, and the public version is rebuilt, before the
                            // notification is posted again under the same id.
                            navigationNotificationBuilder.setCustomContentView(createCustomNotificationRemoteViews(icon, requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text.toString(), directionText.toString()))
                            navigationNotificationPublicVersionBuilder.setCustomContentView(createCustomNotificationRemoteViews(icon, requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text.toString(), directionText.toString()))
                            navigationNotificationBuilder.setPublicVersion(navigationNotificationPublicVersionBuilder.build())

                            val notificationManager = NotificationManagerCompat.from(requireContext())
                            notificationManager.notify(NAVIGATION_NOTIFICATION_ID, navigationNotificationBuilder.build())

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
       // A size change, such as entering or leaving picture-in-picture, pauses road view. 500 ms
       // later, on a Timer thread, the pending-return flag is set if guidance is running, so the
       // next transform end restores ROADVIEW.
       override fun onSizeChanged(width: Int, height: Int) {
           if (isNavigating()) pauseRoadView()
           Timer().schedule(500) {
               if (isNavigating()) returningToRoadViewMode = true
           }
       }
   }

   private val onRealisticViewShow = object : NavigationManager.RealisticViewListener() {
        override fun onRealisticViewShow(ratio: NavigationManager.AspectRatio?, junction: Image?, signpost: Image?) {

            // Only SVG junction views are shown. The bitmap is rendered at the image's own size,
            // then resized and given rounded corners through ImageHelper with 168 as the size and
            // radius argument.
            if (junction != null) {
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
        // While a reroute runs, the rerouting labels replace the heads-up container and the
        // toolbar's direction content; onRerouteEnd reverses this whatever the routing error.
        override fun onRerouteBegin() {
            if (isNavigating()) {
                requireView().findViewById<TextView>(R.id.tvRerouting).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvReroutingHUD).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutHUDContainer).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llToolbarIconContainer).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.toolbarContainerDirection).visibility = View.GONE
            }
        }

        override fun onRerouteEnd(routeResult: RouteResult, error: RoutingError?) {
            if (isNavigating()) {
                requireView().findViewById<TextView>(R.id.tvRerouting).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvReroutingHUD).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutHUDContainer).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llToolbarIconContainer).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.toolbarContainerDirection).visibility = View.VISIBLE
            }
        }
    }

    private val alternativeRoutesListener = object : NavigationManager.AlternativeRoutesListener() {
        // Each update replaces the alternatives: all drawn alternatives are removed from the map
        // and the list, then each new route is drawn. A route drawn by a tap swap is also removed
        // here.
        override fun onAlternativeRoutesUpdated(alternativeRoutes: List<Route>) {
            map?.removeMapObjects(currentAlternativeRoutes.toList())
            currentAlternativeRoutes.clear()
            alternativeRoutes.forEach {
                drawAlternativeRoute(it)
            }
        }
    }


    private val trafficWarnerListener = object : TrafficWarner.Listener() {
        // A notification counts as severe when any info's severity name equals the remote-config
        // value, ignoring case, or BLOCKING when the config has none.
        override fun onTraffic(trafficNotification: TrafficNotification) {
            hasSevereNotification = trafficNotification.infoList.find {
                it.severity.name.equals(Storage.remoteConfig?.navigation?.trafficSeverity
                        ?: TrafficEvent.Severity.BLOCKING.name, ignoreCase = true)
            } != null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_nav, container, false)
    }


    /**
     * Reads the arguments, builds the views that do not need the map, and starts the HERE engine
     * only when the location preconditions already hold.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity?.window)?.let {
            it.navigationBarColor = ContextCompat.getColor(requireContext(), android.R.color.black)
        }

        // Getting the bundle data arguments from the main activity
        arguments?.let {
            // Missing arguments default to 0.0. A destination with either coordinate at 0.0 leaves
            // the screen below instead of routing.
            endpointX =
                it.getDouble("kuwaitfinderandroid.endpoint.x", 0.0)
            endpointY =
                it.getDouble("kuwaitfinderandroid.endpoint.y", 0.0)
            topLeftX =
                it.getDouble(
                    "kuwaitfinderandroid.boundingbox.topLeft.x",
                    0.0
                )
            topLeftY =
                it.getDouble(
                    "kuwaitfinderandroid.boundingbox.topLeft.y",
                    0.0
                )
            bottomRightX =
                it.getDouble(
                    "kuwaitfinderandroid.boundingbox.bottomRight.x",
                    0.0
                )
            bottomRightY =
                it.getDouble(
                    "kuwaitfinderandroid.boundingbox.bottomRight.y",
                    0.0
                )
            // The title and details are read in the app's current language, with an empty string
            // when the key is absent.
            val titleKey =
                if (Storage.isArabic()) "kuwaitfinderandroid.endpoint.title.arabic"
                else "kuwaitfinderandroid.endpoint.title.english"
            destinationTitle = it.getString(titleKey) ?: ""
            val detailsKey =
                if (Storage.isArabic()) "kuwaitfinderandroid.endpoint.details.arabic"
                else "kuwaitfinderandroid.endpoint.details.english"
            destinationDetails = it.getString(detailsKey) ?: ""

            hasSelectedRoute =
                it.getBoolean("kuwaitfinderandroid.has.selected.route", false)
        }

        // The bottom sheet, toolbar and notification builders are set up before the engine starts,
        // because the engine callbacks and listeners use them without checks.
        if (endpointX != 0.0 && endpointY != 0.0) {
            initDirectionsBottomSheet()
            initNavigationToolbar()
            initNavigationNotification()
            // Screens under 4.7 inches, as measured by Device, never show the junction view.
            if(Device.getScreenSizeInches(requireActivity()) < 4.7) {
                requireView().findViewById<ImageView>(R.id.ivRealisticView).visibility = View.GONE
            }

            // Missing permission triggers a request, and GPS off triggers a GPS prompt; in either
            // case initialize is not called from here.
            if (!(activity as MainActivity).checkLocationPermissions(false)) {
                (activity as MainActivity).requestAllLocationPermissions()
            } else if (!GPSLocationManager.isGPSEnabled()) {
                GPSLocationManager.requestGPSLocation(requireActivity())
            } else {
                initialize()
            }
        } else {
            Storage.setDestinationReached(true)
            activity?.onBackPressed()
        }
    }

    /**
     * Attaches a new map fragment, configures HERE credentials and initialises the engine.
     * Everything that needs the map or the managers runs inside the init callback.
     */
    private fun initialize() {
        // Initializing HERE and App specific settings before using HERE SDK
        mapFragment = AndroidXMapFragment()
        childFragmentManager.beginTransaction().replace(R.id.mapFragment, mapFragment)
            .commitAllowingStateLoss()

        val ctx = ApplicationContext(requireContext())

        // Credentials from the loaded config take priority; the string resources are the fallback
        // when the config or a field is missing.
        val appID: String = Storage.config?.navigation?.credentials?.appID ?: getString(R.string.here_app_id)
        val appCode: String = Storage.config?.navigation?.credentials?.appCode ?: getString(R.string.here_app_code)
        ctx.setAppIdCode(appID, appCode)

        val licenseKey: String = Storage.config?.navigation?.credentials?.licenseKey ?: getString(R.string.here_license_key)
        ctx.setLicenseKey(licenseKey)

        // The callback records in Storage whether HERE initialised. On failure it logs, shows a
        // toast and leaves the screen unless backPressed consumed the press.
        mapFragment.init(ctx) { error ->
            Storage.isHereInit = error == OnEngineInitListener.Error.NONE

            if (error == OnEngineInitListener.Error.NONE) {
                navManager = NavigationManager.getInstance()
                positionManager = PositioningManager.getInstance()
                // The gesture listener is registered with priority 100, and true lets it receive
                // events in the background thread mode offered by the SDK.
                mapFragment.mapGesture?.addOnGestureListener(gestureListener, 100, true)
                mapFragment.addOnMapRenderListener(onMapRenderListener)
                mapFragment.setCopyrightLogoPosition(CopyrightLogoPosition.BOTTOM_LEFT)
                map = mapFragment.map
                // Traffic avoidance is MANUAL, so traffic reroutes reach trafficRoutesListener as
                // offers rather than being applied silently. Route requests are set to an interval
                // of 15.
                navManager?.setTrafficAvoidanceMode(NavigationManager.TrafficAvoidanceMode.MANUAL)
                navManager?.setRouteRequestInterval(15)

                initTrafficToggle()
                initBtnOverview()

                // Map layers follow stored user settings. Safety spots are shown only when the
                // config enables them, and a permission failure in any of these setters is logged.
                try {
                    map?.setTrafficInfoVisible(Storage.isHereTrafficLayerVisible)
                    map?.setExtrudedBuildingsVisible(Storage.isExtrudedBuildingsEnabled)
                    map?.setLandmarksVisible(Storage.is3DLandmarksEnabled)
                    if (Storage.config?.navigation?.safetySpotsEnabled == true)
                        map?.setSafetySpotsVisible(Storage.isSafetyCamerasVisible)
                } catch (e: AccessControlException) {
                    KuwaitFinderApplication.getInstance().logError(e)
                }

                applyLightTheme()

                // Setting the default zoom of map
                val box = GeoBoundingBox(
                    GeoCoordinate(topLeftY, topLeftX),
                    GeoCoordinate(bottomRightY, bottomRightX)
                )
                // Zooming to the argument box first sets the centre; the next line then overrides
                // only the zoom with the midpoint of the map's limits, e.g. 10 when they are 0 and
                // 20.
                map?.zoomTo(box, Map.Animation.NONE, -1f)
                map?.let { it.zoomLevel = (it.maxZoomLevel + it.minZoomLevel) / 2 }

                map?.addTransformListener(onTransformListener)

                // The observer needs a view lifecycle owner, so it is registered only while the
                // view exists and before createRoutes can deliver a route.
                view?.run {
                    initSelectedRouteObserver()
                }

                positionManager?.addListener(WeakReference(mapPositionHandler))
                // Positioning uses GPS and network together. A failed start is only reported
                // through an action log entry.
                val res = positionManager?.start(PositioningManager.LocationMethod.GPS_NETWORK)
                if (res == false) {
                    ActionLoggingTask(
                        ActionType.Navigation.name,
                        "ToBeRemoved",
                        ""
                    ).execute(InitializeResultHandler)
                }

                mapFragment.positionIndicator?.isVisible = true
                mapFragment.positionIndicator?.isAccuracyIndicatorVisible = true

                // The voice toggle stays hidden until a voice package has been confirmed; the
                // download callback shows it and runs VoicePackageLoadedHandler, but only while
                // the view exists.
                requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.visibility = View.GONE

                // Loading the voice skin for turn-by-turn navigation
                configureVoiceSkin { downloaded ->
                    if (downloaded) {
                        view?.findViewById<ImageButton>(R.id.btnVoiceToggle)?.visibility = View.VISIBLE
                        if (view != null) VoicePackageLoadedHandler(this).invoke(downloaded)
                    }
                }

                // Enabling audio events
                navManager?.run {
                    // The enabled set is read, modified and written back, so the change takes
                    // effect in the manager. Route audio is always enabled; safety-spot audio only
                    // when both the config and the user setting allow it.
                    val enabledAudioEvents = this.enabledAudioEvents
                    enabledAudioEvents.add(NavigationManager.AudioEvent.ROUTE)
                    if (Storage.config?.navigation?.safetySpotsEnabled == true && Storage.isSafetyCameraWarningEnabled()) {
                        enabledAudioEvents.add(NavigationManager.AudioEvent.SAFETY_SPOT)
                    } else {
                        enabledAudioEvents.remove(NavigationManager.AudioEvent.SAFETY_SPOT)
                    }
                    this.enabledAudioEvents = enabledAudioEvents
                }

                // Routing runs last, after the map, listeners and observer are ready, because its
                // result is handed straight to the observer and drawn on the map.
                createRoutes()
            } else {
                KuwaitFinderApplication.getInstance().logError(error.throwable)
                Toast.makeText(requireContext(), R.string.error_failed_here_init, Toast.LENGTH_SHORT)
                    .show()
                if (!backPressed())
                    activity?.onBackPressed()
            }
        }
    }

    /**
     * True only in the RUNNING state. Paused, idle or a null manager all count as not navigating.
     */
    fun isNavigating(): Boolean {
        return navManager?.runningState == NavigationManager.NavigationState.RUNNING
    }

    /**
     * Resets the direction views to their default state
     */
    private fun defaultingRunnable(fragment: NavFragment) {
        // The instruction falls back to the undefined-direction text and both icons to the
        // straight-ahead arrow. The heads-up distance copies the toolbar distance after it is
        // cleared, so both end up empty.
        val navigationToolbarInstruction = fragment.requireView().findViewById<TextView>(R.id.tvDirectionTitle)
        navigationToolbarInstruction?.text = fragment.activity?.resources?.getString(R.string.direction_undefined)
        fragment.context?.let {
            fragment.requireView().findViewById<ImageView>(R.id.navigationToolbarIcon)
                .setImageDrawable(ContextCompat.getDrawable(it, R.drawable.direction_turn_straight))
            fragment.requireView().findViewById<ImageView>(R.id.ivHeadsUpDirection)
                .setImageDrawable(ContextCompat.getDrawable(it, R.drawable.direction_turn_straight))
        }
        fragment.requireView().findViewById<ImageView>(R.id.ivHeadsUpDirection)
            .setColorFilter(ResourcesCompat.getColor(fragment.resources, R.color.colorYellow, null))
        fragment.requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text = ""
        fragment.requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = fragment.requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text
    }

    /**
     * Entering picture-in-picture turns off the heads-up display if it is showing, hides panels
     * and forces road view. Only controls that are VISIBLE become INVISIBLE, which marks them for
     * changeUIToFullscreen.
     */
    fun changeUIToPIP() {
        isPIP = true

        if (view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).visibility == View.VISIBLE)
            toggleNavigationDisplay()

        view!!.findViewById<ConstraintLayout>(R.id.navigationFooterContainer).visibility = View.GONE
        view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet).visibility = View.GONE

        view!!.findViewById<View>(R.id.layoutToolbar).visibility = View.GONE

        hideSafetyCameraWarning()

        resumeRoadView()

        view!!.findViewById<View>(R.id.containerSpeed).visibility = View.GONE

        if (view!!.findViewById<ImageButton>(R.id.btnVoiceToggle).visibility == View.VISIBLE)
            view!!.findViewById<ImageButton>(R.id.btnVoiceToggle).visibility = View.INVISIBLE

        if (view!!.findViewById<ImageButton>(R.id.btnTrafficToggle).visibility == View.VISIBLE)
            view!!.findViewById<ImageButton>(R.id.btnTrafficToggle).visibility = View.INVISIBLE

        if (view!!.findViewById<ImageButton>(R.id.btnGpsToggle).visibility == View.VISIBLE)
            view!!.findViewById<ImageButton>(R.id.btnGpsToggle).visibility = View.INVISIBLE

        if (view!!.findViewById<View>(R.id.layoutFasterRoute).visibility == View.VISIBLE)
            view!!.findViewById<View>(R.id.layoutFasterRoute).visibility = View.INVISIBLE

        if (view!!.findViewById<ImageButton>(R.id.btnOverview).visibility == View.VISIBLE)
            view!!.findViewById<ImageButton>(R.id.btnOverview).visibility = View.INVISIBLE

        (view!!.findViewById<FrameLayout>(R.id.navFragment).layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
        view!!.findViewById<FrameLayout>(R.id.navFragment).requestLayout()
        view!!.findViewById<FrameLayout>(R.id.navFragment).refreshDrawableState()
        mapFragment.onPictureInPictureModeChanged(isPIP)
    }

    /**
     * Undoes changeUIToPIP. Only controls marked INVISIBLE are made VISIBLE again; those that were
     * GONE stay hidden.
     */
    fun changeUIToFullscreen() {
        isPIP = false

        view!!.findViewById<ConstraintLayout>(R.id.navigationFooterContainer).visibility = View.VISIBLE
        view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet).visibility = View.VISIBLE

        view!!.findViewById<View>(R.id.layoutToolbar).visibility = View.VISIBLE

        // The safety warning returns only if a stored spot is still ahead and the user setting
        // allows it.
        if (Storage.isSafetyCameraViewVisible())
            if (safetyCameraNotification != null) {
                if (SafetySpotChecker.isSafetySpotNotificationInfoAhead(safetyCameraNotification!!.safetySpotNotificationInfos.first()))
                    showSafetyCameraWarning()
            }

        if (Storage.isSpeedDisplayVisible())
            view!!.findViewById<View>(R.id.containerSpeed).visibility = View.VISIBLE

        if (view!!.findViewById<ImageButton>(R.id.btnVoiceToggle).visibility == View.INVISIBLE)
            view!!.findViewById<ImageButton>(R.id.btnVoiceToggle).visibility = View.VISIBLE

        if (view!!.findViewById<ImageButton>(R.id.btnTrafficToggle).visibility == View.INVISIBLE)
            view!!.findViewById<ImageButton>(R.id.btnTrafficToggle).visibility = View.VISIBLE

        if (view!!.findViewById<ImageButton>(R.id.btnGpsToggle).visibility == View.INVISIBLE)
            view!!.findViewById<ImageButton>(R.id.btnGpsToggle).visibility = View.VISIBLE

        if (view!!.findViewById<View>(R.id.layoutFasterRoute).visibility == View.INVISIBLE)
            view!!.findViewById<View>(R.id.layoutFasterRoute).visibility = View.VISIBLE

        if (view!!.findViewById<ImageButton>(R.id.btnOverview).visibility == View.INVISIBLE)
            view!!.findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE

        (view!!.findViewById<FrameLayout>(R.id.navFragment).layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, resources.getDimension(R.dimen.margin_bottom_navigation).toInt())
        view!!.findViewById<FrameLayout>(R.id.navFragment).requestLayout()
        view!!.findViewById<FrameLayout>(R.id.navFragment).refreshDrawableState()

        // The transform centre is re-applied because the map has its full-size height again.
        setNavigationTransformationCenter()
        mapFragment.onPictureInPictureModeChanged(isPIP)
    }

    private fun initTrafficToggle(){
        // Each tap flips the stored traffic-layer flag, applies it to the map and tints the
        // button: red when the layer is on (a lighter red in dark mode), grey when off.
        view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setOnClickListener {
            Storage.isHereTrafficLayerVisible = !Storage.isHereTrafficLayerVisible
            map?.setTrafficInfoVisible(Storage.isHereTrafficLayerVisible)
            if (Storage.isHereTrafficLayerVisible) {
                if (isDarkMode)
                    view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null))
                else
                    view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, R.color.material_red, null))
            } else {
                if (isDarkMode)
                    view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
                else
                    view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
            }
        }

    }

    /**
     * Receives every route pushed through the view model. Null values, including the one this
     * block itself sets, are ignored.
     */
    private fun initSelectedRouteObserver() {
        selectedRouteViewModel.getRouteObserver().observe(viewLifecycleOwner) {
            it?.let { route ->
                view!!.findViewById<View>(R.id.layoutLoading).visibility = View.GONE

                view!!.findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer).visibility = View.VISIBLE

                addRoute(route)

                // The first route wires the directions list and the route-dependent buttons
                // exactly once; later routes only replace the drawn route.
                if (adapter == null) {
                    initDirectionsList()
                    initBtnResume()
                    initHeadsUpToggle()
                    initBtnAlternativeFasterRoute()
                    initNavigationActionBtn()
                    view!!.findViewById<Button>(R.id.btnNavigationAction)?.text = activity?.resources?.getString(R.string.btn_start)
                }

                // During guidance the camera keeps following; otherwise the map is framed around
                // all routes.
                if (!isNavigating())
                    setExtentToAllRoutes()

                // Resetting to null means an observer that attaches again, such as after the view
                // is recreated, does not re-apply a route already handled.
                selectedRouteViewModel.selectRoute(null)
            }
        }
    }

    private fun initNavigationActionBtn() {
        view!!.findViewById<Button>(R.id.btnNavigationAction).isEnabled = true
        view!!.findViewById<Button>(R.id.btnNavigationAction).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        // In IDLE a press walks through permission, GPS and disclaimer checks before starting. In
        // any other state it cancels guidance and returns to the overview. The button is disabled
        // in both paths until a transform end or a new instruction enables it again.
        view!!.findViewById<Button>(R.id.btnNavigationAction).setOnClickListener {
            if (navManager?.runningState == NavigationManager.NavigationState.IDLE) {
                if (!(activity as MainActivity).checkLocationPermissions(false)) {
                    (activity as MainActivity).requestAllLocationPermissions()
                } else if (!GPSLocationManager.isGPSEnabled()) {
                    GPSLocationManager.requestGPSLocation(requireActivity())
                } else if (!Storage.isDisclaimerApproved()) {
                    showDialog()
                } else {
                    // startNavigation is skipped while voice audio is playing, so a press during a
                    // spoken command only disables the button.
                    view!!.findViewById<Button>(R.id.btnNavigationAction).isEnabled = false

                    if (!isAudioCommandPlaying)
                        startNavigation()
                }
            } else {
                view!!.findViewById<Button>(R.id.btnNavigationAction).isEnabled = false
                isNavigationCanceled = true
                backToRouteOverview()
            }

            // The start label is localized, so both the English and the Arabic text are checked
            val actionText = view!!.findViewById<Button>(R.id.btnNavigationAction).text.toString()
            if ((actionText != "Start") && (actionText != "ابدأ") && !isAudioCommandPlaying) {
                currentRoute?.let {
                    navManager?.startNavigation(it)

                }
            } else
                stopVoiceManager()
        }


    }

    /**
     * Lets the user choose between a simulated drive along the route, passed 30 as the speed
     * argument of simulate, and real guidance.
     */
    private fun showNavigationModePicker() {
        AlertDialog.Builder(requireContext())
                .setTitle("Navigation Mode")
                .setMessage("Choose your navigation mode")
                .setPositiveButton("Simulation") { _, i -> startNavigation(true) }
                .setNegativeButton("Navigation") { _, i -> startNavigation(false) }
                .show()
    }

    private fun initHeadsUpToggle() {
        // Tapping the heads-up display shows or hides its flip and close buttons. The flip button
        // mirrors the layout, and the close button leaves the display.
        view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).setOnClickListener {
            toggleHUDBtns()
        }

        view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).setOnClickListener {
            flipHeadsUp()
        }

        view!!.findViewById<ImageButton>(R.id.btnCloseHUD).setOnClickListener {
            toggleNavigationDisplay()
        }

        // The heads-up toggle does nothing unless guidance is running.
        view!!.findViewById<ImageButton>(R.id.btnHeadsUpToggle).setOnClickListener {
            if (isNavigating())
                toggleNavigationDisplay()
        }
    }

    private fun initNavigationToolbar() {
        resetNavigationToolbar()

        // The back icon works only while idle. backPressed first collapses the sheet if it can,
        // and only an unconsumed press reaches the activity.
        view!!.findViewById<ImageView>(R.id.navigationToolbarBackIcon).setOnClickListener {
            if (navManager?.runningState == NavigationManager.NavigationState.IDLE)
                if (!backPressed())
                    activity?.onBackPressed()
        }
    }

    private fun initDirectionsBottomSheet() {
        val bottomSheet = requireView().findViewById<ConstraintLayout>(R.id.directionsBottomSheet)
        // The sheet starts collapsed. Tapping the info container flips it between collapsed and
        // expanded; other states collapse it.
        directionsSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        directionsSheetBehavior.addBottomSheetCallback(DirectionsBottomSheetCallback())
        directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        requireView().findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer).setOnClickListener {
            directionsSheetBehavior.state =
                if (directionsSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED)
                    BottomSheetBehavior.STATE_EXPANDED
                else
                    BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun initBtnResume() {
        requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)?.setOnClickListener {
            resumeRoadView()
        }
    }

    private fun initBtnOverview() {
        requireView().findViewById<ImageButton>(R.id.btnOverview)?.setOnClickListener {
            // Overview stops following, frames all routes and hides its own button. Gestures and
            // camera events show it again while guiding.
            pauseRoadView()

            setExtentToAllRoutes()

            requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.GONE
        }
    }

    private fun initBtnAlternativeFasterRoute() {
        requireView().findViewById<MaterialButton>(R.id.btnAlternativeRoute).setOnClickListener {
            // The swap happens only while an offer is live, meaning a route is stored and the
            // offer layout is visible. Cancelling the button runs the countdown's finish, which
            // clears the stored route and hides the layout.
            if (alternativeFasterRoute != null && requireView().findViewById<View>(R.id.layoutFasterRoute).visibility == View.VISIBLE) {
                currentRoute = alternativeFasterRoute
                navManager?.setRoute(currentRoute)

                cancelFasterRouteBtn()

                ActionLoggingTask(ActionType.Navigation.name, ActionName.TakeFasterRoute.name,"").execute(BtnAlternativeFasterRouteResultHandler)
            }
        }

        requireView().findViewById<ImageButton>(R.id.btnAlternativeRouteCancel).setOnClickListener {
            cancelFasterRouteBtn()
        }
    }

    /**
     * Makes the voice toggle usable, shows it during guidance, applies the stored mute state, and
     * flips both the audio and the stored flag on each tap.
     */
    internal fun initVoiceInstructionToggle() {
        requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.apply {
            isFocusable = true
        }
        requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.apply {
            isClickable = true
        }

        if (isNavigating()) {
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.apply {
                visibility = if (isPIP) View.INVISIBLE else View.VISIBLE
            }
        }

        if (Storage.isVoiceInstructionMuted) {
            muteVoice()
        } else {
            unmuteVoice()
        }

        requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.setOnClickListener {
            if (Storage.isVoiceInstructionMuted) {
                unmuteVoice()
            } else {
                muteVoice()
            }

            // The stored flag is inverted after the action, so it always matches the state just
            // applied.
            Storage.isVoiceInstructionMuted = !Storage.isVoiceInstructionMuted
        }
    }

    private fun initDirectionsList() {
        // The adapter is given directionsList itself, so updateDirectionsList changes what it
        // shows by editing that list in place. Tapping an entry selects that maneuver on the map.
        adapter = DirectionsAdapter(directionsList, destinationTitle, isDarkMode) {
            selectDirection(it)
        }
        requireView().findViewById<RecyclerView>(R.id.RVDirectionsList).adapter = adapter
        val mLayoutManager = LinearLayoutManager(requireActivity().applicationContext)
        requireView().findViewById<RecyclerView>(R.id.RVDirectionsList).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.RVDirectionsList).itemAnimator = DefaultItemAnimator()
        adapter?.notifyDataSetChanged()
    }

    private fun initNavigationNotification() {
        // Tapping the notification reopens MainActivity. Clear-top with single-top reuses an
        // existing instance instead of starting another.
        val intent = Intent(requireContext(), MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // From Android 12, a PendingIntent must state its mutability, so FLAG_MUTABLE is given
        // there and FLAG_UPDATE_CURRENT on older versions.
        val notificationPendingIntent : PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(requireContext(), 0, intent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(requireContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // The public builder supplies what the lock screen shows. Both builders are ongoing and
        // not auto-cancelled, so the user cannot swipe the notification away during guidance.
        navigationNotificationPublicVersionBuilder = NotificationCompat.Builder(requireContext(), NotificationChannelManager.navigationNotificationChannelId)
            .setSmallIcon(R.drawable.navigation)
            .setColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
            .setColorized(true)
            .setAutoCancel(false)
            .setOngoing(true)
            .setGroup(NAVIGATION_NOTIFICATION_GROUP)
            .setCustomContentView(createCustomNotificationRemoteViews())
            .setContentIntent(notificationPendingIntent)

        navigationNotificationBuilder = NotificationCompat.Builder(requireContext(), NotificationChannelManager.navigationNotificationChannelId)
            .setSmallIcon(R.drawable.navigation)
            .setColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
            .setColorized(true)
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(false)
            .setOngoing(true)
            .setGroup(NAVIGATION_NOTIFICATION_GROUP)
            .setCustomContentView(createCustomNotificationRemoteViews())
            .setContentIntent(notificationPendingIntent)

        // CATEGORY_NAVIGATION is set only from Android 9 (API 28).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            navigationNotificationBuilder.setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            navigationNotificationPublicVersionBuilder.setCategory(NotificationCompat.CATEGORY_NAVIGATION)
        }

        navigationNotificationBuilder.setPublicVersion(navigationNotificationPublicVersionBuilder.build())
    }

    /**
     * Defaults leave the layout's own icon and texts in place: -1 means no icon, and blank strings
     * mean no text.
     */
    private fun createCustomNotificationRemoteViews(iconId: Int = -1, distance: String = "", instruction: String = ""): RemoteViews {
        val views = RemoteViews(activity?.packageName.orEmpty(), R.layout.layout_navigation_notification)

        if (iconId > -1) {
            views.setImageViewResource(R.id.ivNavigationNotificationIcon, iconId)
        }

        if (!distance.isBlank()) {
            views.setTextViewText(R.id.tvNavigationNotificationTitle, distance)
        }

        if (!instruction.isBlank()) {
            views.setTextViewText(R.id.tvNavigationNotificationText, instruction)
        }

        return views
    }


    /**
     * Switches the toolbar to route-overview mode with the destination title and back icon.
     * startNavigation switches it to direction mode.
     */
    private fun resetNavigationToolbar() {
        requireView().findViewById<TextView>(R.id.tvToTitle)?.text = destinationTitle
        requireView().findViewById<LinearLayout>(R.id.llToolbarIconContainer).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.navigationToolbarBackIcon).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.containerToolbarOverview).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.toolbarContainerDirection).visibility = View.GONE
    }

    /**
     * Shows the remaining distance, duration and traffic delay in the sheet header and heads-up
     * display, and colours them by how much of the trip is traffic delay.
     */
    private fun updateDirectionsHeader(durationWithTraffic: Int, durationWithoutTraffic: Int, distance: Long) {
        val dis = GPSLocationManager.formatDistance(distance)

        // Distances of 1000 or more use the formatted value with km; shorter ones use its integer
        // part with m.
        if (distance >= 1000) {
            requireView().findViewById<TextView>(R.id.tvDistance)?.text =
                String.format("%s %s", dis, activity?.resources?.getString(R.string.unit_km))
        } else {
            requireView().findViewById<TextView>(R.id.tvDistance)?.text =
                String.format("%s %s", dis.toInt(), activity?.resources?.getString(R.string.unit_m))
        }

        // Delay text appears only when traffic makes the trip longer. Example: 20 minutes with
        // traffic and 15 without gives 100 - 75 = 25 percent, which falls in the yellow band, and
        // the delay shown is 5 minutes in long form.
        if (durationWithTraffic > durationWithoutTraffic && durationWithTraffic > 0) {
            // Share of the trip time caused by traffic, in percent
            val percentage = 100 - ((durationWithoutTraffic.toDouble() / durationWithTraffic) * 100).toInt()

            // Bands: 0–15 percent green on the heads-up display (primary or green in the sheet, by
            // theme), 16–30 yellow, anything higher red.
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
            setDurationText(requireView().findViewById(R.id.tvDelayDuration), durationWithTraffic - durationWithoutTraffic, true)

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
        // The sheet duration always shows the with-traffic minutes in short form. The heads-up
        // duration then joins the duration and delay texts with a dash.
        setDurationText(requireView().findViewById(R.id.tvDuration), durationWithTraffic)

        requireView().findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer)?.invalidate()
        requireView().findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer)?.requestLayout()

        requireView().findViewById<TextView>(R.id.tvDuration)?.invalidate()
        requireView().findViewById<TextView>(R.id.tvDuration)?.requestLayout()

        requireView().findViewById<TextView>(R.id.tvHeadsUpDuration)?.text = String.format("%s - %s", requireView().findViewById<TextView>(R.id.tvDuration)?.text,
            requireView().findViewById<TextView>(R.id.tvDelayDuration)?.text)

        // The ETA is the current time plus the with-traffic minutes.
        updateETA(durationWithTraffic)
    }

    /**
     * Minutes below 60 print as "N unit". Larger values are split into hours from
     * DateManager.getHours and the remaining minutes, and a zero remainder prints only the hours.
     * Numbers are formatted in the app's current language locale.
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
                textView?.text = String.format(
                    Locale(Storage.getCurrentLanguage().toString()),
                    "%d %s %d %s",
                    hours,
                    hourUnit,
                    min,
                    minuteUnit
                )
            } else {
                textView?.text = String.format(
                    Locale(Storage.getCurrentLanguage().toString()),
                    "%d %s",
                    hours,
                    hourUnit
                )
            }
        } else {
            textView?.text = String.format(
                Locale(Storage.getCurrentLanguage().toString()),
                "%d %s", duration, minuteUnit
            )
        }
    }

    /**
     * Marks the chosen maneuver with the circle, stops following and centres on it at zoom 16 with
     * no tilt or rotation. The sheet is collapsed so the map is visible.
     */
    private fun selectDirection(direction: Maneuver) {
        addSelectedDirectionMarker(direction)
        pauseRoadView()

        if (isNavigating()) {
            requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.VISIBLE
        }

        try {
            direction.coordinate?.let { coords -> map?.setCenter(coords, Map.Animation.LINEAR, 16.0, 0.0f, 0f) }
        } catch (e: IllegalArgumentException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }

        if (::directionsSheetBehavior.isInitialized) {
            directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Formats now plus the given minutes as a short time in the app's language. For example, 14:50
     * plus 25 minutes shows 15:15.
     */
    private fun updateETA(duration: Int) {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, duration)
        requireView().findViewById<TextView>(R.id.tvETA)?.text = DateFormat.getTimeInstance(
            DateFormat.SHORT, Locale(Storage.getCurrentLanguage().toString())
        ).format(cal.time)

    }

    private fun updateHeadsUpETA(duration: Int) {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, duration)
        requireView().findViewById<TextView>(R.id.tvHeadsUpETA)?.text = DateFormat.getTimeInstance(
            DateFormat.SHORT, Locale(Storage.getCurrentLanguage().toString())
        ).format(cal.time)

    }

    /**
     * Requests up to four fastest car routes from the current GPS fix to the destination,
     * honouring the stored avoid settings.
     */
    private fun createRoutes() {
        // Initialize a CoreRouter
        coreRouter = CoreRouter()

        // Initialize a RoutePlan
        val routePlan = RoutePlan()

        /*
         * Create the RouteOptions and set its transport mode & routing type. Then, add the
         * options to the RoutePlan
         */
        val routeOptions = RouteOptions()
        routeOptions.apply {
            transportMode = RouteOptions.TransportMode.CAR
            routeType = RouteOptions.Type.FASTEST
            routeCount = 4
            locale = Locale(Storage.getCurrentLanguage().toString())
            setHighwaysAllowed(!Storage.isAvoidHighways())
            setDirtRoadsAllowed(!Storage.isAvoidDirtRoads())
            setTunnelsAllowed(!Storage.isAvoidTunnels())
        }
        routePlan.routeOptions = routeOptions
        // A missing GPS fix falls back to 0.0 for the start coordinate.
        val y: Double = GPSLocationManager.locationY ?: 0.0
        val x: Double = GPSLocationManager.locationX ?: 0.0
        val startPoint = RouteWaypoint(GeoCoordinate(y, x, 0.0))

        // Create a RouteWaypoint with destination coordinates
        val destination = RouteWaypoint(GeoCoordinate(endpointY, endpointX))

        // Add both waypoints to the route plan
        routePlan.addWaypoint(startPoint)
        routePlan.addWaypoint(destination)

        // set the dynamic penalty for navigation
        val penalty = DynamicPenalty()

        // OPTIMAL traffic penalty lets current traffic shape the routes returned.
        penalty.trafficPenaltyMode = Route.TrafficPenaltyMode.OPTIMAL
        coreRouter.dynamicPenalty = penalty

        // Trigger the route calculation,results will be called back via the listener
        coreRouter.calculateRoute(routePlan,
            object : Router.Listener<List<RouteResult>, RoutingError> {

                override fun onProgress(progress: Int) {
                    // Routing progress, reported as a percentage, is shown on the loading bar.
                    val progressBar = view!!.findViewById<ProgressBar>(R.id.progressBar)
                    progressBar?.progress = progress
                }

                override fun onCalculateRouteFinished(routeResults: List<RouteResult>, routingError: RoutingError) {
                    /* Calculation is done. Let's handle the result */
                    if (routingError == RoutingError.NONE || routingError == RoutingError.VIOLATES_OPTIONS) {
                        if (routeResults.firstOrNull()?.route != null) {
                            // The extent merges the bounding boxes of all results, and
                            // setExtentToAllRoutes later frames the map around it.
                            routesExtent =
                                GeoBoundingBox.mergeBoxes(routeResults.mapNotNull { it.route.boundingBox })
                            // Without a preselected route, the first result becomes the main route
                            // and results 1 onwards become alternatives. With one, every result
                            // whose route differs from the main route is drawn.
                            if(!hasSelectedRoute ) {
                                selectedRouteViewModel.selectRoute(routeResults.first().route)
                                for (i in 1 until routeResults.size) {
                                    drawAlternativeRoute(routeResults[i].route)
                                }
                            }else{
                                for (it in routeResults) {
                                    if(this@NavFragment::mapRoute.isInitialized && mapRoute.route!=it.route){
                                        drawAlternativeRoute(it.route)
                                    }
                                }
                            }
                        } else {
                            displayRouteCalculationFailure()
                        }
                    } else {
                        displayRouteCalculationFailure()
                    }
                }
            })
    }

    /**
     * The loading bar is completed and hidden, and the loading text is replaced by a larger
     * failure message. Exceptions from missing views are only logged.
     */
    private fun displayRouteCalculationFailure() {
        try {
            Toast.makeText(
                requireContext().applicationContext,
                getString(R.string.error_route_unavailable),
                Toast.LENGTH_LONG
            ).show()
            view!!.findViewById<ProgressBar?>(R.id.progressBar)?.progress = 100
            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            view!!.findViewById<TextView?>(R.id.tvLoadingRoutes)?.text =
                getString(R.string.error_route_failed)
            view!!.findViewById<TextView>(R.id.tvLoadingRoutes).textSize = 20f
        }catch (e:Exception)
        {
            KuwaitFinderApplication.getInstance().logError(e)
        }
    }

    /**
     * Does nothing when the main route has no Route. Otherwise it configures the camera and
     * manager, registers the guidance listeners, starts real or simulated guidance, and switches
     * every panel and the notification into navigation mode.
     */
    private fun startNavigation(isSimulation: Boolean = false){
        mapRoute.route?.let {
            Storage.setDestinationReached(false)

            // The current zoom is saved so that resumeRoadView has a base level before any pause
            // has stored one.
            lastZoomLevelInRoadViewMode = map?.zoomLevel ?: 0.0

            requireView().findViewById<ImageButton>(R.id.btnHeadsUpToggle).visibility = View.VISIBLE

            if(isVoicePackageLoaded)
                requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.visibility = View.VISIBLE

            try{
                // The camera jumps to the route's first waypoint and tilts before road-view
                // following takes over.
                map?.setCenter(it.routeWaypoints.first().navigablePosition, Map.Animation.NONE)
                map?.tilt = tiltLevel
            } catch (e: IllegalArgumentException) {
                KuwaitFinderApplication.getInstance().logError(e)
            }

            navManager?.mapUpdateMode = NavigationManager.MapUpdateMode.ROADVIEW
            navManager?.realisticViewMode = NavigationManager.RealisticViewMode.DAY
            navManager?.addRealisticViewAspectRatio(NavigationManager.AspectRatio.AR_4x3)
            // Listeners are registered before guidance starts, so the first events are not missed.
            addNavigationListeners()
            navManager?.naturalGuidanceMode =
                EnumSet.of(
                    NavigationManager.NaturalGuidanceMode.TRAFFIC_LIGHT,
                    NavigationManager.NaturalGuidanceMode.STOP_SIGN,
                    NavigationManager.NaturalGuidanceMode.JUNCTION
                )
            navManager?.map = map

            if(::directionsSheetBehavior.isInitialized && directionsSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED){
                directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }

            requireView().findViewById<RecyclerView>(R.id.RVDirectionsList)?.scrollToPosition(0)

            if (isSimulation) {
                navManager?.simulate(it, 30L)
            } else {
                navManager?.startNavigation(it)
            }

            // Cleared after each start, so only a later cancel or GPS loss prevents onEnded from
            // treating the end as arrival.
            isNavigationCanceled = false

            //Customize Turn-By-Turn view
            if (Storage.appTheme.equals(AppTheme.AUTO.name, ignoreCase = true)) {
                applyAutoAppTheme()
            } else {
                if (Storage.appTheme.equals(AppTheme.NIGHT.name, ignoreCase = true)) {
                    applyDarkTheme()
                } else if (Storage.appTheme.equals(AppTheme.DAY.name, ignoreCase = true)) {
                    applyLightTheme()
                }
            }

            navManager?.isSpeedWarningEnabled = Storage.isSpeedWarningEnabled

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
                // The notification starts with a straight arrow, "0 m" and the undefined-direction
                // text until the first instruction replaces them.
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

                navigationNotificationBuilder.setPublicVersion(navigationNotificationPublicVersionBuilder.build())
                NotificationManagerCompat.from(requireContext()).notify(NAVIGATION_NOTIFICATION_ID, navigationNotificationBuilder.build())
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
                requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text
            }

            //Set speed info on map
            requireView().findViewById<TextView>(R.id.tvUserSpeed)?.text = "0"
            requireView().findViewById<TextView>(R.id.tvHeadsUpCurrentSpeed)?.text = requireView().findViewById<TextView>(R.id.tvUserSpeed)?.text

            // The initial limit is converted with 3.6 and rounded. A result of "0", for example
            // from an unmatched road, is shown as "--".
            requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.text =
                ((positionManager?.roadElement?.speedLimit ?: 0F) * 3.6).roundToInt().toString()

            if (requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.text == "0") {
                requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.text = "--"
            }

            requireView().findViewById<TextView>(R.id.tvHeadsUpSpeedLimit)?.text = requireView().findViewById<TextView>(R.id.tvSpeedLimit)?.text


            requireView().findViewById<View>(R.id.containerSpeed).visibility = if(Storage.isSpeedDisplayVisible()) View.VISIBLE else View.GONE
            requireView().findViewById<ImageButton>(R.id.btnTrafficToggle).visibility = View.VISIBLE

            // Remember the current transform center and apply the one used in navigation mode
            mapTransformCenter = map?.transformCenter
            setNavigationTransformationCenter()

            ActionLoggingTask(
                ActionType.Navigation.name,
                ActionName.NavigateViaKuwaitFinder.name,
                "From ("+GPSLocationManager.locationY+", "+GPSLocationManager.locationX+") To ("+endpointY+", "+endpointX+")"
            ).execute(StartNavigationResultHandler)

            startNavigationNotification()
        }
    }

    /**
     * Reverses startNavigation. It restores the light theme and saved transform centre, stops
     * guidance, resets the action button, ends the notification and faster-route offer, hides the
     * speed and traffic controls and removes the listeners. backToRouteOverview and onDestroyView
     * call it.
     */
    private fun stopNavigation() {
        isPIP = false

        applyLightTheme()

        isAudioCommandPlaying = false
        hasSevereNotification = false

        requireView().findViewById<ImageButton>(R.id.btnHeadsUpToggle)?.let {
            it.visibility = View.GONE
        }
        if (isVoicePackageLoaded) {
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.let {
                it.visibility = View.GONE
            }
        }

        // The saved centre is restored before stop so the overview is not drawn with the lowered
        // navigation centre.
        mapTransformCenter?.let { center ->
            map?.setTransformCenter(center)
        }
        navManager?.stop()

        navManager?.mapUpdateMode = NavigationManager.MapUpdateMode.NONE

        requireView().findViewById<Button>(R.id.btnNavigationAction)?.text = activity?.resources?.getString(R.string.btn_start)
        requireView().findViewById<Button>(R.id.btnNavigationAction)?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        if (::directionsSheetBehavior.isInitialized) {
            if (directionsSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }

        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cancelFasterRouteBtn()

        stopNavigationNotification()

        requireView().findViewById<View>(R.id.containerSpeed)?.let {
            it.visibility = View.GONE
        }

        requireView().findViewById<ImageButton>(R.id.btnTrafficToggle)?.visibility = View.GONE
        removeNavigationListeners()
    }

    private fun setNavigationTransformationCenter() {
        // To change the center of the screen where the map will rotate set the "transformCenter" value.
        // In this case the center is moved down to four fifths of the view height.
        map?.let {
            // The current centre's pixel position keeps its x and only the y moves. For example, a
            // 1000 px tall map gets 1000 - 200 = 800.
            val result = it.projectToPixel(it.center).result
            result.y = it.height - it.height / 5f
            it.setTransformCenter(result)
        }
    }

    /**
     * Hands a built notification to MainActivity.initGPSLoggingService and starts the 1500 ms
     * refresh loop. Removing callbacks before posting keeps exactly one loop queued, even when
     * navigation is started again.
     */
    private fun startNavigationNotification() {
        if (!::notificationUpdates.isInitialized) {
            notificationUpdates = Runnable {
                try {
                    // Each refresh rewrites only the distance from the toolbar text; icon and
                    // instruction fall back to the layout defaults of the new RemoteViews.
                    navigationNotificationBuilder.setCustomContentView(createCustomNotificationRemoteViews(
                        distance = requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text.toString()
                    ))
                    navigationNotificationPublicVersionBuilder.setCustomContentView(createCustomNotificationRemoteViews(
                        distance = requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text.toString()
                    ))
                    navigationNotificationBuilder.setPublicVersion(navigationNotificationPublicVersionBuilder.build())
                    // The id must match the cancel call in stopNavigationNotification, or the
                    // notification would be left showing.
                    NotificationManagerCompat.from(requireContext()).notify(
                        NAVIGATION_NOTIFICATION_ID,
                        navigationNotificationBuilder.build()
                    )
                } catch (tooLargeException: TransactionTooLargeException) {
                    KuwaitFinderApplication.getInstance().logError(tooLargeException)
                } catch (exception: Exception) {
                    KuwaitFinderApplication.getInstance().logError(exception)
                }
                // Refresh the notification again after the delay
                handler.postDelayed(notificationUpdates, 1500)
            }
            (activity as MainActivity).initGPSLoggingService(navigationNotificationBuilder.build())
            handler.removeCallbacks(notificationUpdates)
            handler.postDelayed(notificationUpdates, 1500)
        } else {
            (activity as MainActivity).initGPSLoggingService(navigationNotificationBuilder.build())
            handler.removeCallbacks(notificationUpdates)
            handler.postDelayed(notificationUpdates, 1500)
        }
    }

    /**
     * Stops MainActivity's foreground service and cancels the navigation notification.
     */
    private fun stopNavigationNotification() {
        // Clear the notification and stop the foreground service
        (activity as MainActivity).stopForegroundService()
        // GPS logging restarts without the foreground notification only when permission is already
        // granted; the check itself never prompts the user.
        if ((activity as MainActivity).checkLocationPermissions(false)) {
            (activity as? MainActivity)?.initGPSLoggingService()
        }
        NotificationManagerCompat.from(requireContext()).cancel(NAVIGATION_NOTIFICATION_ID)
        if (::notificationUpdates.isInitialized) {
            // Stop the periodic notification updates.
            handler.removeCallbacks(notificationUpdates)
        }
    }

    /**
     * The manager receives WeakReferences, so each listener lives as a field of this fragment; a
     * listener held only by a local variable could be collected and stop receiving events.
     */
    private fun addNavigationListeners() {
        navManager?.addNavigationManagerEventListener(WeakReference(navigationManagerEventListener))
        navManager?.addRerouteListener(WeakReference(rerouteListener))
        navManager?.addAlternativeRoutesListener(WeakReference(alternativeRoutesListener))
        /**
         * Track safety camera warnings only when they are enabled in the configuration.
         */
        if (Storage.config?.navigation?.safetySpotsEnabled == true){
            navManager?.addSafetySpotListener(WeakReference(safetySpotListener))
        }
        navManager?.roadView?.addListener(WeakReference(roadViewListener))
        navManager?.addNewInstructionEventListener(WeakReference(instructListener))
        navManager?.addTrafficRerouteListener(WeakReference(trafficRoutesListener))


        navManager?.addAudioFeedbackListener(WeakReference(audioFeedbackListener))


        navManager?.addGpsSignalListener(WeakReference(gpsSignalListener))

        navManager?.addRealisticViewListener(WeakReference(onRealisticViewShow))

        navManager?.trafficWarner?.addListener(WeakReference(trafficWarnerListener))
    }

    /**
     * The same instances are removed as were added. The safety-spot listener is removed under the
     * same config condition as its registration.
     */
    private fun removeNavigationListeners() {
        navManager?.removeNavigationManagerEventListener(navigationManagerEventListener)
        navManager?.removeRerouteListener(rerouteListener)
        navManager?.removeAlternativeRoutesListener(alternativeRoutesListener)
        if (Storage.config?.navigation?.safetySpotsEnabled == true){
            navManager?.removeSafetySpotListener(safetySpotListener)
        }
        navManager?.roadView?.removeListener(roadViewListener)
        navManager?.removeNewInstructionEventListener(instructListener)
        navManager?.removeTrafficRerouteListener(trafficRoutesListener)
        navManager?.removeGpsSignalListener(gpsSignalListener)
        navManager?.removeRealisticViewListener(onRealisticViewShow)
        navManager?.trafficWarner?.removeListener(trafficWarnerListener)
    }

    /**
     * Picks the first female voice package whose MARC language code matches the app language
     * ("ara" or "eng"), ignoring case. If none matches, the id stays -1 and that id is passed on
     * to downloadVoiceSkin.
     */
    private fun configureVoiceSkin(onDownloadDone: (Boolean) -> Unit) {
        downloadVoiceCatalog { catalogDownloadSuccess ->
            if (catalogDownloadSuccess) {
                // Get the list of Voice packages available in the catalog. We want to
                // find out which Voice package has female gender
                val voicePackages = VoiceCatalog.getInstance().catalogList

                var id: Long = -1
                var isInstalled = false
                if (voicePackages.size > 0) {
                    val language = if (Storage.isArabic()) "ara" else "eng"
                    for (item in voicePackages) {
                        if (item.marcCode.compareTo(language, ignoreCase = true) == 0 && item.gender == VoicePackage.Gender.FEMALE) {
                            id = item.id
                            isInstalled = item.isLocal
                            break
                        }
                    }
                }
                downloadVoiceSkin(id, isInstalled, VoiceSkinDownloadHandler(id, onDownloadDone, this))
            } else {
                onDownloadDone(false)
            }
        }
    }

    /**
     * A local catalog skips the download. A failed download shows a generic error dialog when the
     * activity is a BaseActivity and reports false.
     */
    private fun downloadVoiceCatalog(onDownloadDone: (Boolean) -> Unit) {
        if (!VoiceCatalog.getInstance().isLocalCatalogAvailable) {
            VoiceCatalog.getInstance().downloadCatalog { error ->
                if (error == VoiceCatalog.Error.NONE) {
                    onDownloadDone(true)
                }  else {
                    (activity as? BaseActivity)?.showErrorDialog(getString(R.string.generic_error))
                    onDownloadDone(false)
                }
            }
        } else {
            onDownloadDone(true)
        }
    }

    /**
     * Muting removes maneuver audio from the enabled set and stops any prompt already playing.
     * Unmuting only adds maneuver audio back. Both do nothing when navManager is null.
     */
    private fun muteVoice() {
        navManager?.let {
            if (isDarkMode)
                requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)
                    ?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null))
            else
                requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)
                    ?.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.material_red,
                            null
                        )
                    )

            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)
                ?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.volume_off))
            val events = it.enabledAudioEvents
            events.remove(NavigationManager.AudioEvent.MANEUVER)
            it.enabledAudioEvents = events
            it.audioPlayer.stop()
        }
    }

    private fun unmuteVoice() {
        navManager?.let {
            if (isDarkMode)
                requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)
                    ?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorYellow, null))
            else
                requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)
                    ?.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.colorPrimary,
                            null
                        )
                    )

            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)
                ?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.volume_on))
            val events = it.enabledAudioEvents
            events.add(NavigationManager.AudioEvent.MANEUVER)
            it.enabledAudioEvents = events
        }
    }

    private fun downloadVoiceSkin(
        skinId: Long,
        installedVoiceSkins: Boolean,
        onDownloadDone: (Boolean) -> Unit
    ) {
        // A skin counts as ready only when the catalog reports it local and the catalog entry said
        // it was installed; otherwise it is downloaded. Disk-space and other errors show a toast
        // and report false.
        if (VoiceCatalog.getInstance().isLocalVoiceSkin(skinId) && installedVoiceSkins) {
            onDownloadDone(true)
        } else {
            VoiceCatalog.getInstance()
                .downloadVoice(skinId) { e ->
                    when (e) {
                        VoiceCatalog.Error.NONE -> {
                            onDownloadDone(true)
                        }
                        VoiceCatalog.Error.NOT_ENOUGH_DISK_SPACE -> {
                            Toast.makeText(
                                requireContext().applicationContext,
                                getString(R.string.error_no_space),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            onDownloadDone(false)
                        }
                        else -> {
                            Toast.makeText(
                                requireContext().applicationContext,
                                getString(R.string.error_voice_package_unknown, e.name),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            onDownloadDone(false)
                        }
                    }
                }
        }
    }

    /**
     * Shows the offer, invisibly in picture-in-picture, and restarts a 30 second countdown. The
     * button text shows the whole seconds left, e.g. 29500 ms left shows 29.
     */
    private fun showFasterRouteBtn() {
        requireView().findViewById<View>(R.id.layoutFasterRoute).visibility =
            if (isPIP) INVISIBLE else VISIBLE
        // The faster route is offered for 30 seconds, counting down on the button
        if (!::timer.isInitialized)
            timer = object : CountDownTimer(
                30 * 1000,
                1000
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    requireView().findViewById<MaterialButton>(R.id.btnAlternativeRoute)?.text =
                        getString(
                            R.string.btn_faster_route,
                            millisUntilFinished / 1000
                        )
                }

                // When the countdown ends, the offered route is dropped and the offer layout
                // hidden, so a late tap cannot switch to a stale route.
                override fun onFinish() {
                    alternativeFasterRoute = null
                    requireView().findViewById<View>(R.id.layoutFasterRoute)?.visibility = GONE
                }
            }
        timer.cancel()
        timer.start()
    }

    /**
     * Calling onFinish directly reuses its clean-up to close the offer at once.
     */
    private fun cancelFasterRouteBtn() {
        if (::timer.isInitialized) {
            timer.cancel()
            timer.onFinish()
        }
    }

    /**
     * Stops road-view following while guiding in fullscreen. It returns early while a return is
     * pending or while the resume button is already showing, so repeated gestures do not overwrite
     * the saved zoom.
     */
    private fun pauseRoadView() {
        if (isNavigating()) {
            if (!isPIP) {
                if (returningToRoadViewMode == true) {
                    return
                }

                val btnNavigationResume =
                    requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)
                if (btnNavigationResume != null && btnNavigationResume.visibility == VISIBLE) {
                    return
                }

                // Map updates stop and the road-view listener is removed; the transform end
                // listener registers it again on resume.
                navManager?.setMapUpdateMode(NavigationManager.MapUpdateMode.NONE)
                navManager?.roadView?.removeListener(roadViewListener)
                lastZoomLevelInRoadViewMode = map?.zoomLevel ?: 0.00
                mapTransformCenter?.let {
                    map?.setTransformCenter(it)
                }

                try {
                    requireView().findViewById<MaterialButton>(R.id.btnNavigationResume).post {
                        val btnNavigationResume =
                            requireView().findViewById<MaterialButton?>(R.id.btnNavigationResume)
                        if (btnNavigationResume != null) {
                            btnNavigationResume.visibility = if (!isPIP) VISIBLE else INVISIBLE
                        }
                    }
                } catch (e: Exception) {
                    KuwaitFinderApplication.getInstance().logError(e)
                }
            }
        }
    }

    /**
     * Centres on the current position one zoom level above the saved level (e.g. 17 becomes 18),
     * facing the heading and tilted. The pending flag set here makes the next transform end
     * restore ROADVIEW updates.
     */
    internal fun resumeRoadView() {
        try {
            positionManager?.let {
                setNavigationTransformationCenter()
                map?.apply {
                    setCenter(
                        it.position.coordinate,
                        Map.Animation.LINEAR,
                        lastZoomLevelInRoadViewMode + 1,
                        it.position.heading.toFloat(),
                        tiltLevel
                    )
                }
                returningToRoadViewMode = true
                requireView().findViewById<ImageButton>(R.id.btnOverview)?.post {
                    val btnOverview = requireView().findViewById<ImageButton>(R.id.btnOverview)
                    if (btnOverview != null) {
                        btnOverview.visibility = if (isPIP) INVISIBLE else VISIBLE
                    }
                }
                requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)?.post {
                    requireView().findViewById<MaterialButton?>(R.id.btnNavigationResume)?.visibility =
                        GONE
                }
            }
        } catch (e: IllegalArgumentException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }

        // The selected-maneuver circle is removed because following the position replaces browsing
        // the list.
        if (::directionCircle.isInitialized) {
            map?.removeMapObject(directionCircle)
            directionCircle.isVisible = false
        }
    }

    /**
     * Leaves guidance and returns to the route overview. Nothing happens before a main route
     * exists.
     */
    private fun backToRouteOverview() {
        if (::mapRoute.isInitialized) {
            requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = GONE
            if (requireView().findViewById<View>(R.id.layoutHeadsUpDisplay).visibility == View.VISIBLE)
                toggleNavigationDisplay()

            stopNavigation()
            hideSafetyCameraWarning()
            requireView().findViewById<TextView>(R.id.tvRerouting).visibility = GONE
            requireView().findViewById<TextView>(R.id.tvReroutingHUD).visibility = GONE
            requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)?.let {
                it.visibility = GONE
            }
            setExtentToAllRoutes()
            // The toolbar returns to overview mode only for a cancel; otherwise it keeps its
            // current content.
            if (isNavigationCanceled)
                resetNavigationToolbar()

            requireView().findViewById<View>(R.id.containerSpeed).visibility = GONE
            requireView().findViewById<ImageButton>(R.id.btnTrafficToggle).visibility = GONE

            // The full maneuver list is reloaded, and the highlight is cleared because no maneuver
            // is current in the overview.
            mapRoute.route?.let {
                updateDirectionsList(it.maneuvers)
            }
            adapter?.updateCurrentIndex(-1)
        }
    }

    /**
     * Frames every drawn route, padded by a quarter of the merged box's diagonal, then flattens
     * the camera and centres on the selected route.
     */
    private fun setExtentToAllRoutes() {
        val boxes = arrayListOf<GeoBoundingBox>()

        currentAlternativeRoutes.forEach {
            it.route?.boundingBox?.let { box -> boxes.add(box) }
        }

        mapRoute.route?.boundingBox?.let { boxes.add(it) }
        routesExtent = GeoBoundingBox.mergeBoxes(boxes)
        // Example: a merged box 0.03 high and 0.04 wide has a diagonal of 0.05 × 100000 = 5000,
        // giving a padding of 1250 in each direction.
        val ePadding = 25 * routesExtent.getDiagonalLength() / 100
        routesExtent.expand(ePadding.toFloat(), ePadding.toFloat())
        map?.zoomTo(routesExtent, Map.Animation.BOW, 0.0f)
        map?.tilt = 0.0F
        centerToSelectedRoute()
    }

    private fun centerToSelectedRoute() {
        try {
            mapRoute.route?.boundingBox?.let { box ->
                map?.setCenter(box.center, Map.Animation.LINEAR)
            }
        } catch (e: IllegalArgumentException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }
    }

    /**
     * The first route creates the main MapRoute; later routes replace the Route inside it, so its
     * styling and place on the map are kept.
     */
    private fun addRoute(route: Route) {
        if (::mapRoute.isInitialized) {
            currentRoute = route
            mapRoute.route = route
        } else {
            mapRoute = MapRoute(route)
            // zIndex 10 and the traffic colouring are set only on the main route. The USER_DEFINED
            // render type lets the travelled part use the grey colour set next.
            mapRoute.zIndex = 10
            mapRoute.isTrafficEnabled = true
            // Add the MapRoute to the map
            try {
                map?.addMapObject(mapRoute)

                // Setting behavior of the route when we pass it
                mapRoute.renderType = MapRoute.RenderType.USER_DEFINED
                mapRoute.setTraveledColor(ContextCompat.getColor(requireContext(), R.color.light_gray_disabled))
                mapRoute.color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                mapRoute.outlineColor = ContextCompat.getColor(requireContext(), R.color.colorPrimaryVariant)
            } catch (e: NullPointerException){
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }

        // Every new route moves the destination marker, removes the maneuver circle, refreshes the
        // header and reloads the directions list.
        addEndMarker()
        if(::directionCircle.isInitialized && directionCircle.isVisible){
            map?.removeMapObject(directionCircle)
            directionCircle.isVisible = false
        }

        // If navigation runs without map updates, switch back to road view
        if(this.isNavigating() && navManager?.mapUpdateMode == NavigationManager.MapUpdateMode.NONE){
            resumeRoadView()
        }

        // Hide maneuver numbers on the route
        mapRoute.isManeuverNumberVisible = false
        calculateDistanceAndETA(true)
        updateDirectionsList(route.maneuvers)
    }

    /**
     * Each alternative is added to both the list and the map, so setExtentToAllRoutes and
     * alternativeRoutesListener can find it. A failure creating or adding it is only logged.
     */
    private fun drawAlternativeRoute(route: Route?) {
        try {
            val routeLocal = MapRoute(route)
            routeLocal.color = ContextCompat.getColor(requireContext(), R.color.alternative_routes_color)
            routeLocal.outlineColor = ContextCompat.getColor(requireContext(), R.color.alternative_routes_outline_color)
            routeLocal.isTrafficEnabled = true
            currentAlternativeRoutes.add(routeLocal)
            map?.addMapObject(routeLocal)
        } catch (e: Exception){
            KuwaitFinderApplication.getInstance().logError(e)
        }
    }

    /**
     * Marker and image are created and added to the map once. Each call rescales the pin to 48 dp
     * and moves it to the main route's destination.
     */
    private fun addEndMarker() {
        if (endIcon == null || destinationEndMarker == null) {
            endIcon = Image()
            destinationEndMarker = MapMarker()
            try {
                map?.addMapObject(destinationEndMarker)
            }  catch (e: NullPointerException){
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }
        try {
            val icon: Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.pinpoint_image)
            val bitMap = (icon as BitmapDrawable).bitmap

            val dp = 48
            // The pixel size uses the system display density; at density 2.0 the pin becomes 96 by
            // 96 px.
            val px: Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
            endIcon!!.bitmap = Bitmap.createScaledBitmap(bitMap, px, px, false)
            destinationEndMarker!!.icon = endIcon

            mapRoute.route?.destination?.let {destinationEndMarker!!.coordinate = it}

        } catch (e: IOException) {
            KuwaitFinderApplication.getInstance().logError(e)
            e.printStackTrace()
        }
    }

    /**
     * The circle is built once with radius 24 at the first maneuver chosen. Later selections move
     * it and add it to the map again.
     */
    private fun addSelectedDirectionMarker(direction: Maneuver) {
        direction.coordinate?.let {
            if(!::directionCircle.isInitialized) {
                directionCircle = MapCircle(24.0, it)
                directionCircle.fillColor = ContextCompat.getColor(
                    requireContext(),
                    R.color.colorYellowTransparent
                )
            }
            try {
                directionCircle.center = it
                directionCircle.isVisible = true
                map?.addMapObject(directionCircle)
            } catch (e: IOException) {
                KuwaitFinderApplication.getInstance().logError(e)
                e.printStackTrace()
            } catch (e: NullPointerException){
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }
    }

    /**
     * Edits the list the adapter already holds, then highlights the manager's current next
     * maneuver, or -1 when there is none.
     */
    private fun updateDirectionsList(list: List<Maneuver>) {
        directionsList.clear()
        directionsList.addAll(list)
        adapter?.updateCurrentIndex(getManeuverIndex(navManager?.nextManeuver))
    }

    /**
     * Matches by coordinate, action, road name and turn rather than by object identity, so
     * maneuvers from the manager can be found in the list. Returns the first match or -1.
     */
    private fun getManeuverIndex(maneuver: Maneuver?): Int {
        if (maneuver == null) return -1
        return directionsList.indexOfFirst {
            it.coordinate == maneuver.coordinate &&
                    it.action == maneuver.action &&
                    it.roadName == maneuver.roadName &&
                    it.turn == maneuver.turn
        }
    }

    /**
     * Shows the disclaimer text from the config in the current language. Accepting stores the
     * approval and starts guidance, so later presses skip the dialog.
     */
    private fun showDialog(){
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.layout_dialog_disclaimer)
        dialog.findViewById<TextView>(R.id.tvDisclaimer)?.run {
            text = (if (Storage.isArabic()) Storage.config?.navigation?.warningDisclaimer?.arabic
            else Storage.config?.navigation?.warningDisclaimer?.english).orEmpty()
        }
        dialog.findViewById<Button>(R.id.btnGotIt).setOnClickListener {
            Storage.setDisclaimerApproved(true)
            startNavigation()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Whether the heads-up display is showing is read from the map layout being INVISIBLE.
     * Entering adds the fullscreen window flag and hides the map panels; leaving reverses both.
     * Each switch is logged.
     */
    private fun toggleNavigationDisplay(){
        if(view!!.findViewById<View>(R.id.layoutMapDisplay).visibility == View.INVISIBLE){
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            view!!.findViewById<View>(R.id.layoutMapDisplay).visibility = View.VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet).visibility = View.VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.navigationFooterContainer).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).visibility = View.INVISIBLE
            ActionLoggingTask(ActionType.Navigation.name, ActionName.ExitHUD.name, "").execute(ExitHudResultHandler)
        }
        else {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).visibility = View.VISIBLE
            view!!.findViewById<ImageButton>(R.id.btnCloseHUD).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.layoutMapDisplay).visibility = View.INVISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet).visibility = View.INVISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.navigationFooterContainer).visibility = View.INVISIBLE
            ActionLoggingTask(ActionType.Navigation.name, ActionName.DisplayHUD.name, "").execute(DisplayHudResultHandler)
        }
    }

    private fun toggleHUDBtns() {
        if (view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).visibility == View.VISIBLE){
            view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).visibility = View.GONE
            view!!.findViewById<ImageButton>(R.id.btnCloseHUD).visibility = View.GONE
        }
        else{
            view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).visibility = View.VISIBLE
            view!!.findViewById<ImageButton>(R.id.btnCloseHUD).visibility = View.VISIBLE

        }
    }

    /**
     * Mirrors the heads-up layout horizontally over 300 ms by negating its current scaleX, so 1
     * becomes -1 and a second tap restores 1.
     */
    private fun flipHeadsUp(){
        view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).animate().scaleX(-1 * view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).scaleX).setDuration(300).start()
    }

    /**
     * Fetches the server's theme and applies day or night. The result goes through a Gson round
     * trip to read it as a String, and a parse failure leaves the theme unchanged.
     */
    private fun applyAutoAppTheme() {
        GetCurrentThemeTask().execute { operationResult ->
            if (operationResult == null || !operationResult.isSuccessful)
                return@execute
            var theme: String?

            try {
                val gson = Gson()
                val json = gson.toJson(operationResult.result)
                theme = gson.fromJson(json, String::class.java)

            } catch (ex: Exception) {
                KuwaitFinderApplication.getInstance().logError(ex)
                theme = null
            }
            // Only restyle while navigating, or while the action button offers to stop navigation
            if (!isNavigating() && requireView().findViewById<Button>(R.id.btnNavigationAction)?.text != getString(R.string.btn_stop))
                return@execute

                if (theme != null && theme.equals(AppTheme.DAY.name, true))
                    applyLightTheme()
                else if (theme != null && theme.equals(AppTheme.NIGHT.name, true))
                    applyDarkTheme()
        }
    }

    /**
     * Sets isDarkMode, which other methods read when choosing tints, switches the map to the night
     * car-navigation scheme and recolours the panels and buttons for dark mode.
     */
    private fun applyDarkTheme() {
        isDarkMode = true
        adapter?.updateTheme(true)
        try {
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
        // Mute and traffic button tints follow the stored flags, so the theme switch keeps their
        // meaning.
        if (Storage.isVoiceInstructionMuted)
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null))
        else
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorYellow, null))

        requireView().findViewById<ImageButton>(R.id.btnTrafficToggle)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        if (Storage.isHereTrafficLayerVisible)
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
        requireView().findViewById<ImageButton>(R.id.btnAlternativeRouteCancel)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), android.R.color.holo_red_light)

        requireView().findViewById<ConstraintLayout>(R.id.directionsBottomSheet)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        requireView().findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeBackground)
        requireView().findViewById<View>(R.id.divider)?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.darkModeDividerColor)

        requireView().findViewById<TextView>(R.id.tvLoadingRoutes)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))

        requireView().findViewById<TextView>(R.id.tvDistance)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
        requireView().findViewById<TextView>(R.id.dotDivider)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
        requireView().findViewById<TextView>(R.id.tvETA)?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))

        // A duration shown in the primary color is switched to the dark-mode highlight color
        if (requireView().findViewById<TextView>(R.id.tvDuration)?.currentTextColor == ContextCompat.getColor(requireContext(), R.color.colorPrimary)) {
            requireView().findViewById<TextView>(R.id.tvDuration)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))
            requireView().findViewById<TextView>(R.id.tvDelayDuration)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.flashy_green))
        }

        requireView().findViewById<ImageButton>(R.id.btnHeadsUpToggle)?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.hud_dark_mode))

        // Shadow colours can be set on views only from Android 9.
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

    /**
     * Mirror of applyDarkTheme for the day scheme. It also runs at engine start and on every stop,
     * so the overview always uses light colours.
     */
    private fun applyLightTheme() {
        isDarkMode = false
        adapter?.updateTheme(false)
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

        view!!.findViewById<TextView>(R.id.tvSpeedLimit)
            ?.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.circle_with_outline)
        view!!.findViewById<TextView>(R.id.tvSpeedLimit)
            ?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))

        view!!.findViewById<ImageButton>(R.id.btnVoiceToggle)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), android.R.color.white)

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


        view!!.findViewById<MaterialButton>(R.id.btnAlternativeRoute)
            ?.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), R.color.colorPrimary)
        view!!.findViewById<MaterialButton>(R.id.btnAlternativeRoute)
            ?.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))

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
        // Only a duration in dark mode's green is switched to the primary colour; yellow and red
        // delay colours stay.
        if (view!!.findViewById<TextView>(R.id.tvDuration)?.currentTextColor ==
            ContextCompat.getColor(requireContext(), R.color.flashy_green)
        ) {
            view!!.findViewById<TextView>(R.id.tvDuration)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            view!!.findViewById<TextView>(R.id.tvDelayDuration)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        }

        view!!.findViewById<ImageButton>(R.id.btnHeadsUpToggle)
            ?.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.hud
                )
            )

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

    /**
     * Updates the header from the manager's remaining distance and travel times. When the manager
     * has no travel time, it uses the whole route's times, but only if defaultToWholeRoute is
     * true.
     */
    private fun calculateDistanceAndETA(defaultToWholeRoute: Boolean = false) {
        var tempDist = navManager?.destinationDistance ?: 0L
        // Sentinel maximum values become 0. A negative distance, such as before guidance starts,
        // falls back to the main route's full length.
        if (tempDist == Integer.MAX_VALUE.toLong() || tempDist == Long.MAX_VALUE) tempDist = 0L
        if (tempDist < 0) tempDist = mapRoute.route?.length?.toLong() ?: 0
        // With-traffic minutes use the OPTIMAL penalty and without-traffic minutes use DISABLED.
        // Their difference becomes the delay shown by updateDirectionsHeader.
        if (navManager?.getTta(Route.TrafficPenaltyMode.OPTIMAL, false) != null) {
            val durationWithTraffic = DateManager.getMinutes(
                navManager?.getTta(Route.TrafficPenaltyMode.OPTIMAL, false)?.duration ?: 0
            )
            val durationWithoutTraffic = DateManager.getMinutes(
                navManager?.getTta(Route.TrafficPenaltyMode.DISABLED, false)?.duration ?: 0
            )

            updateDirectionsHeader(
                durationWithTraffic,
                durationWithoutTraffic,
                tempDist
            )

            updateHeadsUpETA(durationWithTraffic)
        } else if (defaultToWholeRoute) {
            try {
                // The whole-route path serves addRoute before guidance. Any exception from the
                // route's time queries is logged, and the header keeps its previous values.
                val durationWithTraffic = DateManager.getMinutes(
                    mapRoute.route?.getTtaIncludingTraffic(Route.WHOLE_ROUTE)?.duration ?: 0
                )
                val durationWithoutTraffic = DateManager.getMinutes(
                    mapRoute.route?.getTtaExcludingTraffic(Route.WHOLE_ROUTE)?.duration ?: 0
                )
                updateDirectionsHeader(
                    durationWithTraffic,
                    durationWithoutTraffic,
                    tempDist
                )

                updateHeadsUpETA(durationWithTraffic)
            } catch (e: IllegalArgumentException) {
                KuwaitFinderApplication.getInstance().logError(e)
            } catch (e: AccessControlException) {
                KuwaitFinderApplication.getInstance().logError(e)
            } catch (e: Exception) {
                KuwaitFinderApplication.getInstance().logError(e)
            }

        }
    }

    private fun useDefaultValuesForToolbar() {
        // Each call queues another copy of the same runnable; removeDefaultingRunnable removes
        // every queued copy at once.
        defaultingHandler.postDelayed(defaultingRunnable, 2500)
    }

    private fun removeDefaultingRunnable() {
        defaultingHandler.removeCallbacks(defaultingRunnable)
    }

    /**
     * Slides the label in and fades the camera icon in over 300 ms, only when the label is hidden
     * and not in picture-in-picture. Pending animations are cancelled first so a half-finished
     * hide cannot undo it.
     */
    private fun showSafetyCameraWarning() {
        if (requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).visibility == View.GONE && !isPIP) {
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead)
                .animate().cancel()
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).clearAnimation()
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).animate()
                .translationY(0f).setListener(null).start()
            requireView().findViewById<ImageView>(R.id.tvSafetyCamera).animate().alpha(1f)
                .setDuration(300).setListener(null).start()
        }
    }

    /**
     * Clears the stored spot in every case. When the label is visible, it slides up by its own
     * height and becomes GONE at the end, while the icon fades out.
     */
    private fun hideSafetyCameraWarning() {
        safetyCameraNotification = null
        if (requireView().findViewById<TextView>(R.id.tvSafetySpotAhead)?.visibility == View.VISIBLE) {
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead)
                .animate().cancel()
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).clearAnimation()
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).animate()
                .translationY((requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).height) * -1f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        requireView().findViewById<TextView>(R.id.tvSafetySpotAhead)?.visibility =
                            View.GONE
                    }
                }).start()
            requireView().findViewById<ImageView>(R.id.tvSafetyCamera).animate().alpha(0f)
                .setDuration(300).setListener(null).start()
        }
    }

    /**
     * Length of the box diagonal from its height and width, multiplied by 100000.
     * setExtentToAllRoutes uses it only to size the padding.
     */
    private fun GeoBoundingBox.getDiagonalLength(): Double {
        return (height.pow(2) + width.pow(2)).pow(0.5) * 100000
    }

    /**
     * Following is paused on resume and handed to RoadViewResumeTask after 500 ms. The GPS
     * receiver is registered here and unregistered in onPause.
     */
    override fun onResume() {
        super.onResume()

        if (isNavigating()) {
            pauseRoadView()
        }

        // Resume road view after a short delay
        handler.postDelayed(RoadViewResumeTask(this), 500)

        // Register receiver for GPS/Location provider changes
        activity?.registerReceiver(gpsSwitchStateReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    override fun onDestroyView() {
        stopNavigation()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // After onDestroyView the view is gone and navigation is already stopped; MainActivity
        // also calls this directly while the view still shows.
        if (view != null) stopNavigation()
        positionManager?.removeListener(mapPositionHandler)
        positionManager?.stop()
        selectedRouteViewModel.getRouteObserver().removeObservers(this)
        if (::coreRouter.isInitialized) {
            coreRouter.cancel()
        }
        KuwaitFinderApplication.getInstance().cancelPendingRequests()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        try {
            activity?.unregisterReceiver(gpsSwitchStateReceiver)
        } catch (e: IllegalArgumentException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }
    }

    /**
     * Returns true when this fragment used the press. In order, it closes the heads-up display,
     * collapses the sheet, resumes paused road view, or cancels active guidance. Otherwise it
     * clears the reached flag and returns false.
     */
    fun backPressed(): Boolean {
        return if (requireView().findViewById<View>(R.id.layoutHeadsUpDisplay).visibility == View.VISIBLE) {
            toggleNavigationDisplay()
            true
        } else if (::directionsSheetBehavior.isInitialized && directionsSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            true
        } else if (navManager != null && isNavigating()) {
            if (navManager?.mapUpdateMode == NavigationManager.MapUpdateMode.NONE) {
                resumeRoadView()
            } else {
                isNavigationCanceled = true
                backToRouteOverview()
            }
            true
        } else {
            Storage.setDestinationReached(false)
            false
        }
    }

    /**
     * Silences current voice prompts, turns off speed warnings and stops MainActivity's beep, but
     * only while the heads-up display is hidden.
     */
    fun stopVoiceManager() {
        if (requireView().findViewById<View>(R.id.layoutHeadsUpDisplay).visibility == View.INVISIBLE) {
            navManager?.audioPlayer?.stop()
            navManager?.setSpeedWarningEnabled(false)

            (activity as MainActivity).stopBeepSound()
        }
    }

    companion object {
        /**
         * Shared by every notify and cancel call, so each update replaces the same navigation
         * notification.
         */
        private const val NAVIGATION_NOTIFICATION_ID = 111
        private const val NAVIGATION_NOTIFICATION_GROUP = "NavigationNotificationGroup"
        /**
         * Camera tilt in degrees while guidance follows the position; the route overview is flat.
         */
        private const val TILT_LEVEL_NAVIGATION = 60f
    }

}
