package kw.gov.paci.kuwaitfinderandroid.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.guidance.SafetySpotChecker
import com.here.android.mpa.guidance.SafetySpotNotification
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.routing.Route
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment() {

    private var currentRoute: Route? = null

    private var isPIP = false

    private var map: Map? = null
    private lateinit var mapFragment: AndroidXMapFragment

    private var isAudioCommandPlaying = false

    internal var navManager: NavigationManager? = null

    private var adapter: DirectionsAdapter? = null

    private var isDarkMode = false
    private var isNavigationCanceled = false

    private var safetyCameraNotification: SafetySpotNotification? = null

    fun changeUIToPIP() {
        isPIP = true

        // toggleNavigationDisplay flips the heads-up display, so it is called only while that
        // display is shown; calling it unconditionally would open the display in
        // picture-in-picture.
        if (view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).visibility == View.VISIBLE)
            toggleNavigationDisplay()

        view!!.findViewById<ConstraintLayout>(R.id.navigationFooterContainer).visibility = View.GONE
        view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet).visibility = View.GONE

        view!!.findViewById<View>(R.id.layoutToolbar).visibility = View.GONE

        hideSafetyCameraWarning()

        resumeRoadView()

        view!!.findViewById<View>(R.id.containerSpeed).visibility = View.GONE

        // Only controls that are VISIBLE become INVISIBLE, and changeUIToFullscreen restores only
        // INVISIBLE ones, so a control that was GONE before picture-in-picture stays GONE
        // afterwards.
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
        // The bottom margin is cleared so the map fills the small window; requestLayout makes the
        // changed margins take effect.
        view!!.findViewById<FrameLayout>(R.id.navFragment).requestLayout()
        view!!.findViewById<FrameLayout>(R.id.navFragment).refreshDrawableState()
        // The map fragment is told about the mode after the layout changes, so it works with the
        // final size.
        mapFragment.onPictureInPictureModeChanged(isPIP)
    }

    fun changeUIToFullscreen() {
        isPIP = false

        view!!.findViewById<ConstraintLayout>(R.id.navigationFooterContainer).visibility = View.VISIBLE
        view!!.findViewById<ConstraintLayout>(R.id.directionsBottomSheet).visibility = View.VISIBLE

        view!!.findViewById<View>(R.id.layoutToolbar).visibility = View.VISIBLE

        // The safety camera warning comes back only if the setting allows it, a notification was
        // stored, and its first spot is still ahead.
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
        // The map again leaves room at the bottom, equal to margin_bottom_navigation, for the
        // navigation footer.
        view!!.findViewById<FrameLayout>(R.id.navFragment).requestLayout()
        view!!.findViewById<FrameLayout>(R.id.navFragment).refreshDrawableState()

        // The transformation center is set again because the map area has changed size.
        setNavigationTransformationCenter()
        mapFragment.onPictureInPictureModeChanged(isPIP)
    }

    private fun initTrafficToggle(){
        view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setOnClickListener {
            // The stored flag is flipped first, and both the map layer and the icon color follow
            // it.
            Storage.isHereTrafficLayerVisible = !Storage.isHereTrafficLayerVisible
            map?.setTrafficInfoVisible(Storage.isHereTrafficLayerVisible)
            if (Storage.isHereTrafficLayerVisible) {
                if (isDarkMode)
                    view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.holo_red_light, null))
                else
                    view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, R.color.material_red, null))
            } else {
                // When the layer is off, the icon is gray in both dark and light mode.
                if (isDarkMode)
                    view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
                else
                    view!!.findViewById<ImageButton>(R.id.btnTrafficToggle)?.setColorFilter(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
            }
        }

    }

    private fun initSelectedRouteObserver() {
        getSelectedRouteViewModel().routeObserver.observe(viewLifecycleOwner) {
            it?.let { route ->
                view!!.findViewById<View>(R.id.layoutLoading).visibility = View.GONE

                view!!.findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer).visibility = View.VISIBLE

                addRoute(route)

                // A null adapter marks the first route delivered, so the listeners are attached
                // only once and not on every later route.
                if (adapter == null) {
                    initDirectionsList()
                    initBtnResume()
                    initHeadsUpToggle()
                    initBtnAlternativeFasterRoute()
                    initNavigationActionBtn()
                    view!!.findViewById<Button>(R.id.btnNavigationAction)?.text = activity?.resources?.getString(R.string.btn_start)
                }

                // The camera is fitted to all routes only before guidance starts, so the view is
                // not moved while navigating.
                if (!isNavigating())
                    setExtentToAllRoutes()

                // Clearing the selection stops the same route from being handled again; the null
                // that follows is ignored by the let above.
                getSelectedRouteViewModel().selectRoute(null)
            }
        }
    }

    private fun initNavigationActionBtn() {
        view!!.findViewById<Button>(R.id.btnNavigationAction).isEnabled = true
        view!!.findViewById<Button>(R.id.btnNavigationAction).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        view!!.findViewById<Button>(R.id.btnNavigationAction).setOnClickListener {
            // Starting requires, in order, location permission, GPS on and the disclaimer
            // approved. A failed check opens its prompt and stops there.
            if (navManager?.runningState == NavigationManager.NavigationState.IDLE) {
                if (!(activity as MainActivity).checkLocationPermissions(false)) {
                    (activity as MainActivity).requestAllLocationPermissions()
                } else if (!GPSLocationManager.isGPSEnabled()) {
                    GPSLocationManager.requestGPSLocation(requireActivity())
                } else if (!Storage.isDisclaimerApproved()) {
                    showDialog()
                } else {
                    // The button is disabled before starting, so a second tap cannot start
                    // navigation twice.
                    view!!.findViewById<Button>(R.id.btnNavigationAction).isEnabled = false

                    if (!isAudioCommandPlaying)
                        startNavigation()
                }
            } else {
                // Any state other than IDLE means this tap cancels. The flag is set before
                // returning to the route overview.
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
     * The positive button starts simulation and the negative one starts real navigation.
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
        view!!.findViewById<View>(R.id.layoutHeadsUpDisplay).setOnClickListener {
            toggleHUDBtns()
        }

        view!!.findViewById<ImageButton>(R.id.btnFlipHeadsUp).setOnClickListener {
            flipHeadsUp()
        }

        view!!.findViewById<ImageButton>(R.id.btnCloseHUD).setOnClickListener {
            toggleNavigationDisplay()
        }

        view!!.findViewById<ImageButton>(R.id.btnHeadsUpToggle).setOnClickListener {
            // The heads-up display can be opened only while navigating.
            if (isNavigating())
                toggleNavigationDisplay()
        }
    }

    private fun initNavigationToolbar() {
        resetNavigationToolbar()

        view!!.findViewById<ImageView>(R.id.navigationToolbarBackIcon).setOnClickListener {
            // The back icon works only while idle. When backPressed returns false, the activity
            // handles the back press.
            if (navManager?.runningState == NavigationManager.NavigationState.IDLE)
                if (!backPressed())
                    activity?.onBackPressed()
        }
    }

}
