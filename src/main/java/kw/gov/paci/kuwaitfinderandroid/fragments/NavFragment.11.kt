package kw.gov.paci.kuwaitfinderandroid.fragments

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.here.android.mpa.common.Image
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapCircle
import com.here.android.mpa.mapping.MapMarker
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.routing.Maneuver
import com.here.android.mpa.routing.Route
import java.io.IOException
import java.util.ArrayList
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment() {
    private val currentAlternativeRoutes: ArrayList<MapRoute> = arrayListOf()
    private var currentRoute: Route? = null
    private var directionCircle: MapCircle? = null
    private var mapRoute: MapRoute? = null
    private var adapter: DirectionsAdapter? = null
    private val directionsList: ArrayList<Maneuver> = arrayListOf()
    private var navManager: NavigationManager? = null
    private var map: Map? = null
    private var destinationEndMarker: MapMarker? = null
    private var endIcon: Image? = null
    /**
     * Reuses one MapRoute across calls by swapping its route; only the first call creates it, adds
     * it to the map and sets its colours.
     */
    private fun addRoute(route: Route) {
        if (mapRoute != null) {
            currentRoute = route
            mapRoute!!.route = route
        } else {
            mapRoute = MapRoute(route)
            mapRoute!!.zIndex = 10
            mapRoute!!.isTrafficEnabled = true
            // Add the MapRoute to the map
            try {
                map?.addMapObject(mapRoute)

                // Setting behavior of the route when we pass it
                mapRoute!!.renderType = MapRoute.RenderType.USER_DEFINED
                mapRoute!!.setTraveledColor(ContextCompat.getColor(requireContext(), R.color.light_gray_disabled))
                mapRoute!!.color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                mapRoute!!.outlineColor = ContextCompat.getColor(requireContext(), R.color.colorPrimaryVariant)
            } catch (e: NullPointerException){
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }

        // Must run after mapRoute is set, since the end marker takes its coordinate from
        // mapRoute's route destination.
        addEndMarker()
        // A new route hides any highlighted maneuver circle.
        if(directionCircle != null && directionCircle!!.isVisible){
            map?.removeMapObject(directionCircle!!)
            directionCircle!!.isVisible = false
        }

        // If navigation runs without map updates, switch back to road view
        if(this.isNavigating && navManager?.mapUpdateMode == NavigationManager.MapUpdateMode.NONE){
            resumeRoadView()
        }

        // Hide maneuver numbers on the route
        mapRoute!!.isManeuverNumberVisible = false
        calculateDistanceAndETA(true)
        updateDirectionsList(route.maneuvers)
    }

    private fun drawAlternativeRoute(route: Route?) {
        try {
            // Each call adds a new MapRoute; every one is kept in currentAlternativeRoutes as well
            // as drawn on the map.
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

    private fun addEndMarker() {
        // If either object is missing, both are recreated and the new marker is added to the map;
        // otherwise the existing marker is only updated.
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

            // Icon is scaled to a square of 48 dp in pixels, e.g. density 2.0 gives 96 x 96 px.
            val dp = 48
            val px: Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
            endIcon!!.bitmap = Bitmap.createScaledBitmap(bitMap, px, px, false)
            destinationEndMarker!!.icon = endIcon

            // The marker keeps its old coordinate when the route has no destination.
            mapRoute!!.route?.destination?.let {destinationEndMarker!!.coordinate = it}

        } catch (e: IOException) {
            KuwaitFinderApplication.getInstance().logError(e)
            e.printStackTrace()
        }
    }

    private fun addSelectedDirectionMarker(direction: Maneuver) {
        // Maneuvers without a coordinate draw nothing.
        direction.coordinate?.let {
            // Only one circle is ever created; later calls move it and make it visible again.
            if(directionCircle == null) {
                directionCircle = MapCircle(24.0, it)
                directionCircle!!.fillColor = ContextCompat.getColor(
                    requireContext(),
                    R.color.colorYellowTransparent
                )
            }
            try {
                directionCircle!!.center = it
                directionCircle!!.isVisible = true
                map?.addMapObject(directionCircle!!)
            } catch (e: IOException) {
                KuwaitFinderApplication.getInstance().logError(e)
                e.printStackTrace()
            } catch (e: NullPointerException){
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }
    }

    private fun updateDirectionsList(list: List<Maneuver>) {
        // Replaces the contents rather than the list object, then highlights the navigation
        // manager's next maneuver (-1 when there is none).
        directionsList.clear()
        directionsList.addAll(list)
        adapter?.updateCurrentIndex(getManeuverIndex(navManager?.nextManeuver))
    }

    /**
     * Matches on coordinate, action, road name and turn rather than reference, so an equal
     * maneuver held in another object still finds its row. Returns the first match, or -1 for null
     * or no match.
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

    private fun showDialog(){
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.layout_dialog_disclaimer)
        dialog.findViewById<TextView>(R.id.tvDisclaimer)?.run {
            // Text follows the app language and falls back to empty when the config has no
            // disclaimer.
            text = (if (Storage.isArabic()) Storage.getConfig()?.navigation?.warningDisclaimer?.arabic
            else Storage.getConfig()?.navigation?.warningDisclaimer?.english).orEmpty()
        }
        dialog.findViewById<Button>(R.id.btnGotIt).setOnClickListener {
            // Approval is stored before navigation starts.
            Storage.setDisclaimerApproved(true)
            startNavigation()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun toggleNavigationDisplay(){
        // An invisible map layout means the heads-up display is showing; this branch returns to
        // the map view and leaves fullscreen.
        if(view!!.findViewById<View>(R.id.layoutMapDisplay).visibility == View.INVISIBLE){
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            view!!.findViewById<View>(R.id.layoutMapDisplay).visibility = View.VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet).visibility = View.VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.navigationFooterContainer).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).visibility = View.INVISIBLE
            ActionLoggingTask(ActionType.Navigation.name, ActionName.ExitHUD.name, "").execute {  }
        }
        else {
            // Entering the heads-up display always shows its flip and close buttons, even if they
            // were hidden before.
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).visibility = View.VISIBLE
            view!!.findViewById<ImageButton>(R.id.btnCloseHUD).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.layoutMapDisplay).visibility = View.INVISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet).visibility = View.INVISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.navigationFooterContainer).visibility = View.INVISIBLE
            ActionLoggingTask(ActionType.Navigation.name, ActionName.DisplayHUD.name, "").execute {  }
        }
    }

    private fun toggleHUDBtns() {
        // Both buttons are toggled together, keyed on the flip button's state.
        if (view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).visibility == View.VISIBLE){
            view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).visibility = View.GONE
            view!!.findViewById<ImageButton>(R.id.btnCloseHUD).visibility = View.GONE
        }
        else{
            view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).visibility = View.VISIBLE
            view!!.findViewById<ImageButton>(R.id.btnCloseHUD).visibility = View.VISIBLE

        }
    }

    private fun flipHeadsUp(){
        // Negates the current horizontal scale over 300 ms, e.g. 1 becomes -1 (mirrored); a second
        // call restores it.
        view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).animate().scaleX(-1 * view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).scaleX).setDuration(300).start()
    }
}
