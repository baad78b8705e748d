package kw.gov.paci.kuwaitfinderandroid.fragments

import android.graphics.PointF
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.here.android.mpa.common.GeoBoundingBox
import com.here.android.mpa.common.Image
import com.here.android.mpa.common.PositioningManager
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.guidance.SafetySpotNotification
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapCircle
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.routing.CoreRouter
import com.here.android.mpa.routing.Maneuver
import com.here.android.mpa.routing.Route
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter

// Turn-by-turn navigation on the map. Holds the state shared by the navigation screen:
// route objects, map markers and circles, the bottom sheet, notification builders, the
// positioning and navigation managers, and the listeners and receivers used by the class.
class NavFragment : Fragment() {
    private var mapRoute: MapRoute? = null
    private var alternativeFasterRoute: Route? = null
    private var currentRoute: Route? = null
    /**
     * A val fixed at 0f, so the tilt can never change at run time.
     */
    private val tiltLevel = 0f
    private var lastZoomLevelInRoadViewMode = 0.0
    private var returningToRoadViewMode = false
    /**
     * Public and mutable, so code outside this fragment may read or replace it.
     */
    var navManager: NavigationManager? = null
    private var map: Map? = null
    private var positionManager: PositioningManager? = null
    private var mapFragment: AndroidXMapFragment? = null
    private var routesExtent: GeoBoundingBox? = null
    private var hasSelectedRoute = false
    /**
     * Each lateinit property here throws UninitializedPropertyAccessException if it is read before
     * it has been assigned.
     */
    private lateinit var handler: Handler
    private lateinit var defaultingHandler: Handler
    private lateinit var defaultingRunnable: Runnable
    private var destinationDetails: String? = null
    private var destinationTitle: String? = null
    private var isNavigationCanceled = false
    private var isAudioCommandPlaying = false
    private var hasSevereNotification = false
    private var counter = 0
    private var topLeftX: Double = 0.0
    private var topLeftY: Double = 0.0
    private var bottomRightX: Double = 0.0
    private var bottomRightY: Double = 0.0
    private var endpointX: Double = 0.0
    private var endpointY: Double = 0.0
    private var directionsSheetBehavior: BottomSheetBehavior<View>? = null
    private var adapter: DirectionsAdapter? = null
    /**
     * Both lists are vals, so the list objects are fixed while their contents can change; contents
     * are cleared or edited rather than the lists being replaced.
     */
    private val currentAlternativeRoutes = ArrayList<MapRoute>()
    private val directionsList: ArrayList<Maneuver> = ArrayList()
    private var coreRouter: CoreRouter? = null
    private var isDarkMode = false
    var isVoicePackageLoaded = false
    private var isPIP = false
    private var navigationNotificationBuilder: NotificationCompat.Builder? = null
    private var navigationNotificationPublicVersionBuilder: NotificationCompat.Builder? = null
    private var mapTransformCenter: PointF? = null
    private var endIcon: Image? = null
    private var destinationEndMarker: MapMarker? = null
    private var directionCircle: MapCircle? = null
    private var timer: CountDownTimer? = null
    private var safetyCameraNotification: SafetySpotNotification? = null
    /**
     * Created lazily on first access and scoped to this fragment through viewModels(), so it
     * outlives configuration changes but must not be read before the fragment is attached.
     */
    private val selectedRouteViewModel: SelectedRouteViewModel by viewModels()

    /**
     * The listeners and the receiver are lateinit rather than nullable, so every one must be
     * assigned before any code that reads it runs.
     */
    private lateinit var gpsSwitchStateReceiver: GpsSwitchStateReceiver
    private var notificationUpdates: Runnable? = null
    private lateinit var mapPositionHandler: MapPositionHandler
    private lateinit var gestureListener: GestureListener
    private lateinit var roadViewListener: NavigationManager.RoadView.Listener
    private lateinit var safetySpotListener: SafetySpotListener
    private lateinit var onTransformListener: OnTransformListener
    private lateinit var audioFeedbackListener: AudioFeedbackListener
    private lateinit var trafficRoutesListener: TrafficRoutesListener
    private lateinit var gpsSignalListener: GpsSignalListener
    private lateinit var navigationManagerEventListener: NavigationManagerEventListener
    private lateinit var instructListener: InstructListener
    private lateinit var onMapRenderListener: OnMapRenderListener
    private lateinit var onRealisticViewShow: OnRealisticViewShow
    private lateinit var rerouteListener: RerouteListener
    private lateinit var alternativeRoutesListener: AlternativeRoutesListener
    private lateinit var trafficWarnerListener: TrafficWarnerListener

    companion object {
        /**
         * Posting again under the same id replaces the earlier notification instead of adding a
         * second one.
         */
        private const val NAVIGATION_NOTIFICATION_ID = 111
        /**
         * Notifications that share this group key are bundled together in the shade.
         */
        private const val NAVIGATION_NOTIFICATION_GROUP = "NavigationNotificationGroup"
    }

}
