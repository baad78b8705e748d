package kw.gov.paci.kuwaitfinderandroid.fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.here.android.mpa.common.GeoBoundingBox
import com.here.android.mpa.common.GeoCoordinate
import com.here.android.mpa.mapping.MapRoute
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
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment() {

    private lateinit var coreRouter: CoreRouter
    private lateinit var mapRoute: MapRoute
    private lateinit var routesExtent: GeoBoundingBox
    private var hasSelectedRoute: Boolean = false

    private var endpointY: Double = 0.0

    private var endpointX: Double = 0.0

    /**
     * Builds a car route from the current GPS fix to (endpointY, endpointX) and draws the results:
     * the first one is selected unless a route is already selected, and the others are drawn as
     * alternatives.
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
            // Up to four routes, so that alternatives can be drawn next to the selected one.
            routeCount = 4
            locale = Locale(Storage.getCurrentLanguage().toString())
            // The Storage flags mean "avoid", so they are negated to get the "allowed" setting.
            setHighwaysAllowed(!Storage.isAvoidHighways)
            setDirtRoadsAllowed(!Storage.isAvoidDirtRoads)
            setTunnelsAllowed(!Storage.isAvoidTunnels)
        }
        routePlan.routeOptions = routeOptions
        // Without a GPS fix, the start falls back to coordinate 0.0, 0.0.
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

        penalty.trafficPenaltyMode = Route.TrafficPenaltyMode.OPTIMAL
        coreRouter.dynamicPenalty = penalty

        // Trigger the route calculation,results will be called back via the listener
        coreRouter.calculateRoute(routePlan,
            object : Router.Listener<List<RouteResult>, RoutingError> {

                override fun onProgress(progress: Int) {
                    val progressBar = view!!.findViewById<ProgressBar>(R.id.progressBar)
                    progressBar?.progress = progress
                }

                override fun onCalculateRouteFinished(routeResults: List<RouteResult>, routingError: RoutingError) {
                    /* Calculation is done. Let's handle the result */
                    if (routingError == RoutingError.NONE || routingError == RoutingError.VIOLATES_OPTIONS) {
                        if (routeResults.firstOrNull()?.route != null) {
                            // The extent covers every returned route, and routes without a
                            // bounding box are skipped.
                            routesExtent =
                                GeoBoundingBox.mergeBoxes(routeResults.mapNotNull { it.route.boundingBox })
                            if(!hasSelectedRoute ) {
                                selectedRouteViewModel.selectRoute(routeResults.first().route)
                                for (i in 1 until routeResults.size) {
                                    drawAlternativeRoute(routeResults[i].route)
                                }
                            }else{
                                // A route is already selected, so every result except the one
                                // shown in mapRoute is drawn. If mapRoute is not initialized,
                                // nothing is drawn.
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

    private fun displayRouteCalculationFailure() {
        // requireContext() and view!! throw once the fragment has lost its context or view, so
        // such errors are logged instead of thrown.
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

}
