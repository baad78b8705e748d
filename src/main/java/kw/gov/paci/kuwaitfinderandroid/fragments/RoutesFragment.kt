/*
 * Shows a destination card and a list of car routes from the device's current position to a
 * destination passed in the fragment arguments, calculated with the HERE routing engine.
 * onViewCreated reads the arguments, fills the card, starts MapEngine initialization and binds the
 * RecyclerView adapter to routeList. The engine's init callback then calls createRoute, which
 * calculates routes asynchronously and fills routeList sorted by travel time including traffic.
 * routeList is shared by the adapter, the click handler and onResume, which recalculates only once
 * routes exist. A main-thread Handler re-notifies the adapter every 60 seconds after a successful
 * calculation, and onDestroy removes that callback and cancels pending routing.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.here.android.mpa.common.ApplicationContext
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.common.MapEngine
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.routing.CoreRouter
import com.here.android.mpa.routing.DynamicPenalty
import com.here.android.mpa.routing.Route
import com.here.android.mpa.routing.RouteOptions
import com.here.android.mpa.routing.RoutePlan
import com.here.android.mpa.routing.RouteResult
import com.here.android.mpa.routing.RouteWaypoint
import com.here.android.mpa.routing.Router
import com.here.android.mpa.routing.RoutingError
import java.util.Locale
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.RoutesAdapter
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectedRouteViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.listeners.ListTouchListener

class RoutesFragment : Fragment() {

    /**
     * Destination coordinates from the arguments; createRoute passes endpointY as latitude and
     * endpointX as longitude, and both stay 0.0 when the keys are absent.
     */
    private var endpointX: Double = 0.0
    private var endpointY: Double = 0.0
    /**
     * Assigned only inside arguments?.apply, so the fragment must be created with arguments before
     * its view exists, because initCard reads these lateinit fields.
     */
    private lateinit var destinationTitle: String
    private lateinit var destinationDetails: String
    /**
     * Replaced by a fresh CoreRouter on every createRoute call; onDestroy cancels whichever one
     * was created last.
     */
    private var coreRouter: CoreRouter? = null
    private lateinit var selectedType: String
    /**
     * Created once by updateListContent and reused, so removeCallbacks in onResume and onDestroy
     * targets the same instance that was posted.
     */
    private var listUpdates: Runnable? = null

    /**
     * The same list instance is handed to RoutesAdapter, so clearing or filling it and then
     * calling notifyDataSetChanged is how the list changes; a non-empty list also tells onResume
     * that a calculation has already succeeded.
     */
    private val routeList = ArrayList<RouteResult>()
    /**
     * Scoped to the activity, so the route chosen here stays available after navigation replaces
     * this fragment.
     */
    private val selectedRouteViewModel: SelectedRouteViewModel by activityViewModels()

    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Bound to the main looper so the periodic refresh touches the adapter on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_routes_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view starts with no routes, so onResume leaves the calculation to the engine-init
        // callback.
        routeList.clear()

        // Get endpoint and destination details
        arguments?.apply {
            // Argument reading must come first: initCard and createRoute use these fields.
            endpointX = getDouble("kuwaitfinderandroid.endpoint.x", 0.0)
            endpointY = getDouble("kuwaitfinderandroid.endpoint.y", 0.0)
            // The current language picks which title key is read; a missing key yields an empty
            // string.
            destinationTitle = getString(
                if (Storage.isArabic()) "kuwaitfinderandroid.endpoint.title.arabic"
                else "kuwaitfinderandroid.endpoint.title.english", ""
            )
            destinationDetails = getString(
                if (Storage.isArabic()) "kuwaitfinderandroid.endpoint.details.arabic"
                else "kuwaitfinderandroid.endpoint.details.english", ""
            )
            // Compared against FeatureType values in initCard; an empty or unknown value falls
            // through to the generic pin icon.
            selectedType = getString("kuwaitfinder.selected.type", "")
        }

        // Set title
        (activity as? MainActivity)?.supportActionBar?.show()
        (activity as? MainActivity)?.findViewById<TextView>(R.id.toolbarTitle)?.setText(R.string.btn_routes)

        // Enable back button
        (activity as? MainActivity)?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Initialize destination card
        initCard()

        // Initialize HERE engine
        initializeEngine()

        // Initialize routes list
        initDirectionsList()

    }

    /**
     * Fills the destination card from fields already read in onViewCreated and picks an icon and
     * tint from selectedType.
     */
    private fun initCard() {
        // Add destination title and details
        requireView().findViewById<TextView>(R.id.tvAddressTitle).text = destinationTitle
        requireView().findViewById<TextView>(R.id.tvAddressDetails).text = destinationDetails

        // Hide the empty details
        if (destinationDetails.isEmpty())
            // With no details only the title line remains visible on the card.
            requireView().findViewById<TextView>(R.id.tvAddressDetails).visibility = View.GONE

        // Change the logo based on the selected type
        requireView().findViewById<ImageView>(R.id.ivAddressIcon).let { image ->
            when (selectedType) {
                FeatureType.GEO_EVENT.value -> {
                    image.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.event))
                    image.setColorFilter(ResourcesCompat.getColor(resources, R.color.light_blue, null))
                }
                FeatureType.FUNERAL.value -> {
                    image.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.person_pin))
                    image.setColorFilter(ResourcesCompat.getColor(resources, R.color.almost_black, null))
                }
                FeatureType.FAVORITE.value -> {
                    image.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.heart))
                    image.setColorFilter(ResourcesCompat.getColor(resources, R.color.red_balloon, null))
                }
                FeatureType.HOME.value -> {
                    image.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.home))
                    image.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                }
                FeatureType.WORK.value -> {
                    image.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.work))
                    image.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                }
                FeatureType.SAVED_PARKING.value -> {
                    image.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.parking))
                    image.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                }
                else -> {
                    // Unlike the other branches, no color filter is set here.
                    image.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.pinpoint))
                }
            }
        }
    }

    /**
     * Configures HERE credentials and starts the MapEngine; the asynchronous callback either
     * starts route calculation or leaves the screen. An IllegalStateException thrown while setting
     * up is only logged, so no route is calculated and the list stays empty.
     */
    private fun initializeEngine() {
        try {
            // Initialize MapEngine
            MapEngine.getInstance().also { mapEngine ->
                ApplicationContext(requireContext()).also { appContext ->
                    // Set App Info
                    val appId = Storage.config?.navigation?.credentials?.appID ?: getString(R.string.here_app_id)
                    // Each of the three credentials falls back to its string resource on its own,
                    // so a config that has appID but no licenseKey combines the configured ID with
                    // the resource key.
                    val appCode = Storage.config?.navigation?.credentials?.appCode ?: getString(R.string.here_app_code)
                    appContext.setAppIdCode(appId, appCode)

                    // Set License Key
                    val licenseKey = Storage.config?.navigation?.credentials?.licenseKey
                        ?: getString(R.string.here_license_key)
                    appContext.setLicenseKey(licenseKey)

                    // Initialize MapEngine
                    mapEngine.init(appContext) { error ->
                        Storage.isHereInit = error == OnEngineInitListener.Error.NONE
                        when (error) {
                            OnEngineInitListener.Error.NONE -> createRoute()
                            else -> {
                                KuwaitFinderApplication.getInstance().logError(error.throwable)
                                Toast.makeText(context, R.string.error_failed_here_init, Toast.LENGTH_SHORT).show()
                                // After a failed init the user is sent back, because this screen
                                // cannot show routes without the engine.
                                activity?.onBackPressed()
                            }
                        }
                    }
                }
            }
        } catch (ex: IllegalStateException) {
            // Log exception
            KuwaitFinderApplication.getInstance().logError(ex)
        }
    }

    /**
     * Builds a car route plan from the current GPS position to the destination and calculates up
     * to four alternatives asynchronously; the listener toggles the loading, list and empty views
     * and starts the periodic refresh on success.
     */
    private fun createRoute() {
        // Initialize CoreRouter
        coreRouter = CoreRouter()

        // Create new RoutePlan instance
        val routePlan = RoutePlan()

        // Create new RouteOptions instance and setup
        val routeOptions = RouteOptions().also {
            it.setTransportMode(RouteOptions.TransportMode.CAR)
            it.setRouteType(RouteOptions.Type.FASTEST)
            it.setRouteCount(4)
            it.setLocale(Locale(Storage.getCurrentLanguage().toString()))
            // The stored avoid preferences are inverted into allow flags, e.g. avoid highways on
            // gives setHighwaysAllowed(false).
            it.setHighwaysAllowed(!Storage.isAvoidHighways())
            it.setDirtRoadsAllowed(!Storage.isAvoidDirtRoads())
            it.setTunnelsAllowed(!Storage.isAvoidTunnels())
        }

        // Set RouteOptions to RoutePlan
        routePlan.setRouteOptions(routeOptions)

        // Get current location
        val currentLocation = GeoCoordinate(
            GPSLocationManager.locationY ?: 0.0, GPSLocationManager.locationX ?: 0.0, 0.0
        )

        // Add the current location and the end point to the route
        routePlan.addWaypoint(RouteWaypoint(currentLocation))
        routePlan.addWaypoint(RouteWaypoint(GeoCoordinate(endpointY, endpointX)))

        // Setup Dynamic Penalty
        val dynamicPenalty = DynamicPenalty()
        dynamicPenalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.OPTIMAL)
        // The non-null assertion holds because coreRouter was assigned at the start of this
        // method.
        coreRouter!!.setDynamicPenalty(dynamicPenalty)

        // Show page loading
        view?.findViewById<View>(R.id.layoutLoadingRoutes)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.RVRoutesList)?.visibility = View.GONE

        // Clear Route List
        routeList.clear()

        // Calculate Route
        coreRouter!!.calculateRoute(
            routePlan,
            object : Router.Listener<List<RouteResult>, RoutingError> {
                override fun onProgress(progress: Int) {
                    // Update the loading progress bar
                    view?.findViewById<ProgressBar>(R.id.progressBar)?.progress = progress
                }

                override fun onCalculateRouteFinished(
                    routeResults: List<RouteResult>, routingError: RoutingError
                ) {
                    // Hide page loading
                    view?.findViewById<View>(R.id.layoutLoadingRoutes)?.visibility = View.GONE

                    // If the route calculation was successful
                    if (routingError == RoutingError.NONE
                        || routingError == RoutingError.VIOLATES_OPTIONS
                        || routingError == RoutingError.ROUTING_CANCELLED) {

                        // Show the found routes in the list
                        if (routeResults.firstOrNull()?.route != null) {

                            // Show list
                            view?.findViewById<RecyclerView>(R.id.RVRoutesList)?.visibility = View.VISIBLE

                            // Add routes to the list sorted by travel time including traffic
                            routeList.addAll(routeResults.sortedBy {
                                // sortedBy puts results whose traffic duration is null before the
                                // rest; otherwise the shortest comes first, e.g. durations 900 and
                                // 600 are listed as 600 then 900.
                                it.route.getTtaIncludingTraffic(Route.WHOLE_ROUTE)?.duration
                            })

                            // Update the UI
                            adapter?.notifyDataSetChanged()

                            // Start real time list updates
                            updateListContent(60)

                        } else {
                            view?.findViewById<TextView>(R.id.tvEmptyList)?.visibility = View.VISIBLE
                            view?.findViewById<ImageView>(R.id.ivEmptyIcon)?.visibility = View.VISIBLE

                            // A cancelled calculation shows only the empty views without a
                            // snackbar; the activity and context checks guard getString, which
                            // throws when the fragment is detached.
                            if (routingError != RoutingError.ROUTING_CANCELLED && activity != null && context != null) {
                                MainActivity.showSnackbarMessage(getString(R.string.error_route_unavailable))
                            }
                        }

                    } else {
                        // Show list empty
                        view?.findViewById<TextView>(R.id.tvEmptyList)?.visibility = View.VISIBLE
                        view?.findViewById<ImageView>(R.id.ivEmptyIcon)?.visibility = View.VISIBLE

                        if (activity != null && context != null) {
                            MainActivity.showSnackbarMessage(getString(R.string.error_route_unavailable))
                        }
                    }
                }
            }
        )
    }

    /**
     * Binds RoutesAdapter to routeList and handles taps; it runs before any route is calculated,
     * so the list starts empty and createRoute fills it later.
     */
    private fun initDirectionsList() {
        // Create an instance of RoutesAdapter
        adapter = RoutesAdapter(routeList)

        // Set the adapter to the RecyclerView
        view?.findViewById<RecyclerView>(R.id.RVRoutesList)?.adapter = adapter

        // Set a linear layout manager to the RecyclerView
        view?.findViewById<RecyclerView>(R.id.RVRoutesList)?.layoutManager =
            LinearLayoutManager(context?.applicationContext)

        // Set a DefaultItemAnimator to the RecyclerView
        view?.findViewById<RecyclerView>(R.id.RVRoutesList)?.itemAnimator = DefaultItemAnimator()

        adapter?.notifyDataSetChanged()

        // Apply the ListTouchListener to the RecyclerView
        view?.findViewById<RecyclerView>(R.id.RVRoutesList)?.addOnItemTouchListener(
            ListTouchListener(
                requireContext(),
                view?.findViewById<RecyclerView>(R.id.RVRoutesList) as RecyclerView,
                object : ListTouchListener.OnTouchActionListener {

                    override fun onClick(view: View, position: Int) {
                        // Positions outside the list are ignored, e.g. a tap registered after
                        // routeList was cleared for a recalculation.
                        if (position in 0..<routeList.size) {

                            // Check if the GPS is enabled then start the navigation mode
                            if (GPSLocationManager.isGPSEnabled()) {
                                // Move to navigation view
                                selectedRouteViewModel.selectRoute(routeList[position].route)
                                (activity as? MainActivity)?.openHereNavigation(true)
                            } else {
                                // Without GPS the route is not selected; the user is asked to
                                // enable location and must tap again afterwards.
                                GPSLocationManager.requestGPSLocation(requireActivity())
                            }
                        }
                    }

                    // Swipes are received but have no effect on this list.
                    override fun onLeftSwipe(view: View, position: Int) {}

                    override fun onRightSwipe(view: View, position: Int) {}
                }
            )
        )
    }

    /**
     * Keeps at most one pending refresh chain. The Runnable is built only on the first call and
     * captures that call's refreshDuration, so a first call with 60 reposts every 60000 ms; a
     * later call with another value changes only the first delay.
     */
    private fun updateListContent(refreshDuration: Int) {
        if (listUpdates == null) {
            listUpdates = Runnable {
                // Refresh the list adapter
                adapter?.notifyDataSetChanged()

                // Schedule the next update
                handler.postDelayed(listUpdates!!, refreshDuration * 1000L)
            }
        }

        // Schedule the first update
        handler.removeCallbacks(listUpdates!!) // Remove any previous callbacks to prevent multiple updates
        handler.postDelayed(listUpdates!!, refreshDuration * 1000L)
    }

    /**
     * Stops the refresh loop and any routing still in progress before the fragment goes away, so
     * neither works on a destroyed fragment.
     */
    override fun onDestroy() {
        // Clear handler
        listUpdates?.let { handler.removeCallbacks(it) }

        // Cancel routing
        coreRouter?.cancel()

        // Removes the route observers registered with this fragment as lifecycle owner.
        selectedRouteViewModel.getRouteObserver().removeObservers(this)

        super.onDestroy()
    }

    /**
     * Recalculates only when routes were already shown, e.g. when returning from navigation; the
     * first calculation is left to the engine-init callback. The refresh loop is stopped first,
     * and createRoute restarts it only when the new calculation succeeds.
     */
    override fun onResume() {
        super.onResume()

        // Check if route is already created
        if (routeList.size > 0) {
            listUpdates?.let { handler.removeCallbacks(it) }
            createRoute()
        }
    }
}
