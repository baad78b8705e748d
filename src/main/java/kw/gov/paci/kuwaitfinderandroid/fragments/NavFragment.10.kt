package kw.gov.paci.kuwaitfinderandroid.fragments

import android.graphics.PointF
import android.os.CountDownTimer
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.here.android.mpa.common.GeoBoundingBox
import com.here.android.mpa.common.PositioningManager
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.guidance.VoiceCatalog
import com.here.android.mpa.mapping.Map
import com.here.android.mpa.mapping.MapCircle
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.routing.Route
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter

class NavFragment : Fragment() {
    var navManager: NavigationManager? = null
    private var positionManager: PositioningManager? = null
    private var map: Map? = null
    private lateinit var mapRoute: MapRoute

    private var mapTransformCenter: PointF? = null
    private lateinit var timer: CountDownTimer

    private lateinit var directionCircle: MapCircle
    private val roadViewListener = object : NavigationManager.RoadView.Listener() {
        override fun onPositionAnimationFinished(roadview: NavigationManager.RoadView?) {
            // In picture-in-picture mode this runs only after resumeRoadView, which sets
            // returningToRoadViewMode; otherwise it runs after every position animation while
            // navigating.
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
    private var lastZoomLevelInRoadViewMode: Double = 0.00
    private var returningToRoadViewMode: Boolean = false
    private val tiltLevel = TILT_LEVEL_NAVIGATION
    private var isNavigationCanceled: Boolean = false
    private lateinit var routesExtent: GeoBoundingBox
    private val currentAlternativeRoutes: ArrayList<MapRoute> = arrayListOf()
    private var alternativeFasterRoute: Route? = null
    private var adapter: DirectionsAdapter? = null
    private var isDarkMode: Boolean = false
    private var isPIP: Boolean = false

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
            // The changed set is assigned back so the manager receives it.
            val events = it.enabledAudioEvents
            events.remove(NavigationManager.AudioEvent.MANEUVER)
            it.enabledAudioEvents = events
            // Ends an announcement that is already playing, not just future ones.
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
        // Downloads again even for a local skin unless the caller says skins are installed.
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

    companion object

    private fun showFasterRouteBtn() {
        // INVISIBLE in picture-in-picture mode keeps the layout's space while hiding it.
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

                override fun onFinish() {
                    alternativeFasterRoute = null
                    requireView().findViewById<View>(R.id.layoutFasterRoute)?.visibility = GONE
                }
            }
        // One timer is reused for every offer; cancelling before starting restarts the 30 second
        // count instead of running two.
        timer.cancel()
        timer.start()
    }

    private fun cancelFasterRouteBtn() {
        if (::timer.isInitialized) {
            // cancel alone does not call onFinish, so it is called directly to clear the offered
            // route and hide the layout at once.
            timer.cancel()
            timer.onFinish()
        }
    }

    private fun pauseRoadView() {
        if (isNavigating()) {
            if (!isPIP) {
                // While a return to road view is animating, pause requests are ignored; the flag
                // is cleared only by roadViewListener once that animation finishes.
                if (returningToRoadViewMode == true) {
                    return
                }

                val btnNavigationResume =
                    requireView().findViewById<MaterialButton>(R.id.btnNavigationResume)
                // A visible resume button means road view is already paused, so the saved zoom
                // level is not overwritten.
                if (btnNavigationResume != null && btnNavigationResume.visibility == VISIBLE) {
                    return
                }

                // Stops the navigation manager from moving the map, and the listener is removed so
                // a finished animation cannot restore road view orientation.
                navManager?.setMapUpdateMode(NavigationManager.MapUpdateMode.NONE)
                navManager?.roadView?.removeListener(roadViewListener)
                // Saved for resumeRoadView, which zooms one level closer, e.g. 16.0 is restored as
                // 17.0; 0.00 is stored when there is no map.
                lastZoomLevelInRoadViewMode = map?.zoomLevel ?: 0.00
                mapTransformCenter?.let {
                    map?.setTransformCenter(it)
                }

                // Any exception while finding or posting to the button is logged rather than
                // thrown.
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
                // Marks the animation started by setCenter so roadViewListener can finish the
                // switch and pauseRoadView leaves it alone until then.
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

        // The direction circle is removed whenever road view resumes, even if the position manager
        // is null.
        if (::directionCircle.isInitialized) {
            map?.removeMapObject(directionCircle)
            directionCircle.isVisible = false
        }
    }

    private fun backToRouteOverview() {
        // Does nothing until a route has been set.
        if (::mapRoute.isInitialized) {
            requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = GONE
            // The heads-up display is switched back before navigation stops.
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
            if (isNavigationCanceled)
                resetNavigationToolbar()

            requireView().findViewById<View>(R.id.containerSpeed).visibility = GONE
            requireView().findViewById<ImageButton>(R.id.btnTrafficToggle).visibility = GONE

            mapRoute.route?.let {
                updateDirectionsList(it.maneuvers)
            }
            adapter?.updateCurrentIndex(-1)
        }
    }

    private fun setExtentToAllRoutes() {
        val boxes = arrayListOf<GeoBoundingBox>()

        currentAlternativeRoutes.forEach {
            it.route?.boundingBox?.let { box -> boxes.add(box) }
        }

        mapRoute.route?.boundingBox?.let { boxes.add(it) }
        routesExtent = GeoBoundingBox.mergeBoxes(boxes)
        // Pads by a quarter of the diagonal on each axis, e.g. a diagonal of 4000 gives 1000.
        val ePadding = 25 * getDiagonalLength(routesExtent) / 100
        routesExtent.expand(ePadding.toFloat(), ePadding.toFloat())
        // Orientation 0 and tilt 0 show all routes north-up and flat; the selected route is then
        // centered at that zoom.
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

}
