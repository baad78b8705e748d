package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.here.android.mpa.common.ApplicationContext
import com.here.android.mpa.common.CopyrightLogoPosition
import com.here.android.mpa.common.GeoBoundingBox
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.GeoPosition
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.common.PositioningManager
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapGesture
import com.here.android.mpa.mapping.MapState
import com.here.android.mpa.mapping.OnMapRenderListener
import java.lang.ref.WeakReference
import java.security.AccessControlException
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectedRouteViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.Device
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

/**
 * Using Here Navigation API as navigation engine
 */
class NavFragment : Fragment() {
    private lateinit var mapFragment: AndroidXMapFragment
    private var map: Map? = null
    private var positionManager: PositioningManager? = null
    internal var navManager: NavigationManager? = null
    private var endpointX = 0.0
    private var endpointY = 0.0
    private var topLeftX = 0.0
    private var topLeftY = 0.0
    private var bottomRightX = 0.0
    private var bottomRightY = 0.0
    private var destinationTitle = ""
    private var destinationDetails = ""

    private var hasSelectedRoute: Boolean = false

    private val selectedRouteViewModel by lazy {
        ViewModelProvider(this).get(SelectedRouteViewModel::class.java)
    }

    companion object

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_nav, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity?.window)?.let {
            it.navigationBarColor = ContextCompat.getColor(requireContext(), android.R.color.black)
        }

        // Getting the bundle data arguments from the main activity
        arguments?.let {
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
            // The title and details follow the app language. A missing string becomes "" rather
            // than null.
            val titleKey =
                if (Storage.isArabic) "kuwaitfinderandroid.endpoint.title.arabic"
                else "kuwaitfinderandroid.endpoint.title.english"
            destinationTitle = it.getString(titleKey) ?: ""
            val detailsKey =
                if (Storage.isArabic) "kuwaitfinderandroid.endpoint.details.arabic"
                else "kuwaitfinderandroid.endpoint.details.english"
            destinationDetails = it.getString(detailsKey) ?: ""

            hasSelectedRoute =
                it.getBoolean("kuwaitfinderandroid.has.selected.route", false)
        }

        // A missing argument reads as 0.0, so a zero in either endpoint coordinate counts as no
        // destination. The fragment then marks the destination as reached and leaves without
        // building any navigation views.
        if (endpointX != 0.0 && endpointY != 0.0) {
            initDirectionsBottomSheet()
            initNavigationToolbar()
            initNavigationNotification()
            // The realistic-view image is hidden on screens smaller than 4.7 inches.
            if(Device.getScreenSizeInches(requireActivity()) < 4.7) {
                requireView().findViewById<ImageView>(R.id.ivRealisticView).visibility = View.GONE
            }

            // initialize() runs only when location permission is granted and GPS is on. Otherwise
            // the matching request is made and the map engine is not started from here.
            if (!(activity as MainActivity).checkLocationPermissions(false)) {
                (activity as MainActivity).requestAllLocationPermissions()
            } else if (!GPSLocationManager.isGPSEnabled) {
                GPSLocationManager.requestGPSLocation(requireActivity())
            } else {
                initialize()
            }
        } else {
            Storage.isDestinationReached = true
            activity?.onBackPressed()
        }
    }

    private fun initialize() {
        // Initializing HERE and App specific settings before using HERE SDK
        mapFragment = AndroidXMapFragment()
        // The transaction is allowed to run after state is saved; it may then be lost on restore.
        requireActivity().supportFragmentManager.beginTransaction().replace(R.id.mapFragment, mapFragment)
            .commitAllowingStateLoss()

        val ctx = ApplicationContext(requireContext())

        val appID: String = Storage.config?.navigation?.credentials?.appID ?: getString(R.string.here_app_id)
        val appCode: String = Storage.config?.navigation?.credentials?.appCode ?: getString(R.string.here_app_code)
        ctx.setAppIdCode(appID, appCode)

        val licenseKey: String = Storage.config?.navigation?.credentials?.licenseKey ?: getString(R.string.here_license_key)
        ctx.setLicenseKey(licenseKey)

        mapFragment.init(ctx) { error ->
            Storage.isHereInit = error == OnEngineInitListener.Error.NONE

            if (error == OnEngineInitListener.Error.NONE) {
                // The navigation and positioning singletons are taken only after the engine
                // initialised without error.
                navManager = NavigationManager.getInstance()
                positionManager = PositioningManager.getInstance()
                mapFragment.mapGesture?.addOnGestureListener(gestureListener, 100, true)
                mapFragment.addOnMapRenderListener(onMapRenderListener)
                mapFragment.setCopyrightLogoPosition(CopyrightLogoPosition.BOTTOM_LEFT)
                map = mapFragment.map
                navManager?.setTrafficAvoidanceMode(NavigationManager.TrafficAvoidanceMode.MANUAL)
                navManager?.setRouteRequestInterval(15)

                initTrafficToggle()
                initBtnOverview()

                // One try block guards all layer settings, so if one setter throws
                // AccessControlException, the ones after it are skipped and the defaults stay. The
                // error is logged and startup continues.
                try {
                    map?.setTrafficInfoVisible(Storage.isHereTrafficLayerVisible)
                    map?.setExtrudedBuildingsVisible(Storage.isExtrudedBuildingsEnabled)
                    map?.setLandmarksVisible(Storage.is3DLandmarksEnabled)
                    // The safety-spot layer is touched only when the remote config enables it.
                    // Otherwise the map keeps its own default.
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
                map?.zoomTo(box, Map.Animation.NONE, -1f)
                // This overrides the zoom chosen by the bounding-box fit; only the centre from the
                // box survives. For example, min 0 and max 20 gives zoom 10.
                map?.let { it.zoomLevel = (it.maxZoomLevel + it.minZoomLevel) / 2 }

                map?.addTransformListener(onTransformListener)

                // The engine callback is asynchronous, so the route observer is attached only if
                // the view still exists.
                view?.run {
                    initSelectedRouteObserver()
                }

                // The manager gets only a weak reference. The handler stays reachable through this
                // fragment's field, so it lives as long as the fragment does.
                positionManager?.addListener(WeakReference(mapPositionHandler))
                val res = positionManager?.start(PositioningManager.LocationMethod.GPS_NETWORK)
                // The failure is logged only on an explicit false. A null result, meaning no
                // positioning manager, logs nothing.
                if (res == false) {
                    ActionLoggingTask(
                        ActionType.Navigation.name,
                        "ToBeRemoved",
                        ""
                    ).execute { }
                }

                mapFragment.positionIndicator?.isVisible = true
                mapFragment.positionIndicator?.isAccuracyIndicatorVisible = true

                // The voice toggle stays hidden unless the voice skin reports it is downloaded.
                // The callback uses view? because it can arrive after the view is gone.
                requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.visibility = View.GONE

                // Loading the voice skin for turn-by-turn navigation
                configureVoiceSkin { downloaded ->
                    if (downloaded) {
                        view?.findViewById<ImageButton>(R.id.btnVoiceToggle)?.visibility = View.VISIBLE
                    }
                }

                // Enabling audio events
                navManager?.run {
                    val enabledAudioEvents = this.enabledAudioEvents
                    enabledAudioEvents.add(NavigationManager.AudioEvent.ROUTE)
                    if (Storage.config?.navigation?.safetySpotsEnabled == true && Storage.isSafetyCameraWarningEnabled) {
                        enabledAudioEvents.add(NavigationManager.AudioEvent.SAFETY_SPOT)
                    } else {
                        enabledAudioEvents.remove(NavigationManager.AudioEvent.SAFETY_SPOT)
                    }
                    this.enabledAudioEvents = enabledAudioEvents
                }

                createRoutes()
            } else {
                KuwaitFinderApplication.getInstance().logError(error.throwable)
                Toast.makeText(requireContext(), R.string.error_failed_here_init, Toast.LENGTH_SHORT)
                    .show()
                // The fragment falls back to the activity's back handling only when backPressed()
                // did not handle it.
                if (!backPressed())
                    activity?.onBackPressed()
            }
        }
    }

    /**
     * This returns false when the navigation manager has not been obtained yet.
     */
    fun isNavigating(): Boolean {
        return navManager?.runningState == NavigationManager.NavigationState.RUNNING
    }

    private val mapPositionHandler = object : PositioningManager.OnPositionChangedListener {
        override fun onPositionUpdated(
            locationMethod: PositioningManager.LocationMethod,
            geoPosition: GeoPosition,
            b: Boolean
        ) {
            if (mapFragment.map != null) {
                // The map recentres on every position update, without animation.
                mapFragment.map?.setCenter(
                    geoPosition.coordinate, Map.Animation.NONE
                )
            }
        }

        override fun onPositionFixChanged(
            locationMethod: PositioningManager.LocationMethod,
            locationStatus: PositioningManager.LocationStatus
        ) {

        }
    }

    private val gestureListener = object : MapGesture.OnGestureListener.OnGestureListenerAdapter() {
    }

    private val onTransformListener = object : Map.OnTransformListener {
        override fun onMapTransformStart() {
        }

        override fun onMapTransformEnd(mapState: MapState) {
        }
    }

    private val onMapRenderListener = object : OnMapRenderListener.OnMapRenderListenerAdapter() {
    }

    /**
     * Resets the direction views to their default state
     */
    private fun defaultingRunnable(fragment: NavFragment) {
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
        // This copies the toolbar distance, which was just set to "", so both distance labels end
        // up empty.
        fragment.requireView().findViewById<TextView>(R.id.tvHeadsUpDistance)?.text = fragment.requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text
    }
}
