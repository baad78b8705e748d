package kw.gov.paci.kuwaitfinderandroid.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.here.android.mpa.common.GeoBoundingBox
import com.here.android.mpa.common.PositioningManager
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.guidance.SafetySpotNotification
import com.here.android.mpa.mapping.MapRoute
import com.here.android.mpa.routing.CoreRouter
import com.here.android.mpa.routing.Route
import java.security.AccessControlException
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment() {
    private lateinit var coreRouter: CoreRouter
    private lateinit var mapRoute: MapRoute

    private var safetyCameraNotification: SafetySpotNotification? = null
    var navManager: NavigationManager? = null

    private var isNavigationCanceled = false
    private var isPIP = false
    private var positionManager: PositioningManager? = null
    private val defaultingHandler: Handler = Handler()
    private val defaultingRunnable: Runnable = Runnable {

    }
    private lateinit var directionsSheetBehavior: BottomSheetBehavior<View>

    private val gpsSwitchStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    private fun calculateDistanceAndETA(defaultToWholeRoute: Boolean = false) {
        var tempDist = navManager?.destinationDistance ?: 0L
        // Sentinel distances (Int.MAX_VALUE or Long.MAX_VALUE) become 0 before the negative check,
        // so only a truly negative value falls back to the full route length.
        if (tempDist == Integer.MAX_VALUE.toLong() || tempDist == Long.MAX_VALUE) tempDist = 0L
        if (tempDist < 0) tempDist = mapRoute.route?.length?.toLong() ?: 0
        // Live navigation times are used only when the OPTIMAL estimate exists. Otherwise the
        // whole-route estimate is used, but only if defaultToWholeRoute is set; if not, nothing is
        // updated.
        if (navManager?.getTta(Route.TrafficPenaltyMode.OPTIMAL, false) != null) {
            val durationWithTraffic = DateManager.getMinutes(
                navManager?.getTta(Route.TrafficPenaltyMode.OPTIMAL, false)?.duration ?: 0
            )
            val durationWithoutTraffic = DateManager.getMinutes(
                navManager?.getTta(Route.TrafficPenaltyMode.DISABLED, false)?.duration ?: 0
            )

            val distance = tempDist

            updateDirectionsHeader(
                durationWithTraffic,
                durationWithoutTraffic,
                distance
            )

            updateHeadsUpETA(durationWithTraffic)
        } else if (defaultToWholeRoute) {
            // Any failure is logged and swallowed, so the header and heads-up ETA keep their
            // previous values.
            try {
                val durationWithTraffic = DateManager.getMinutes(
                    mapRoute.route?.getTtaIncludingTraffic(Route.WHOLE_ROUTE)?.duration ?: 0
                )
                val durationWithoutTraffic = DateManager.getMinutes(
                    mapRoute.route?.getTtaExcludingTraffic(Route.WHOLE_ROUTE)?.duration ?: 0
                )
                val distance = tempDist

                updateDirectionsHeader(
                    durationWithTraffic,
                    durationWithoutTraffic,
                    distance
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
        // Runs after 2500 ms unless removeDefaultingRunnable is called first. removeCallbacks
        // drops every pending post of this runnable.
        defaultingHandler.postDelayed(defaultingRunnable, 2500)
    }

    private fun removeDefaultingRunnable() {
        defaultingHandler.removeCallbacks(defaultingRunnable)
    }

    private fun showSafetyCameraWarning() {
        // Shown only when fully hidden and not in picture-in-picture. A warning that is already
        // visible or mid-slide is left alone.
        if (requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).visibility == View.GONE && !isPIP) {
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead)
                .animate().cancel()
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).clearAnimation()
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).visibility = View.VISIBLE
            // setListener(null) clears the hide listener, which would otherwise set the view GONE
            // at the end of this slide-in, since ViewPropertyAnimator keeps its listener across
            // animate() calls.
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).animate()
                .translationY(0f).setListener(null).start()
            requireView().findViewById<ImageView>(R.id.tvSafetyCamera).animate().alpha(1f)
                .setDuration(300).setListener(null).start()
        }
    }

    private fun hideSafetyCameraWarning() {
        // The notification is cleared even when the banner is already hidden.
        safetyCameraNotification = null
        if (requireView().findViewById<TextView>(R.id.tvSafetySpotAhead)?.visibility == View.VISIBLE) {
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead)
                .animate().cancel()
            requireView().findViewById<TextView>(R.id.tvSafetySpotAhead).clearAnimation()
            // Slides the banner up by its own height and sets it GONE only once the animation
            // finishes, so it stays laid out while moving.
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

    private fun GeoBoundingBox.getDiagonalLength(): Double {
        // Returns the box diagonal scaled by 100000, e.g. height 3 and width 4 give 5 * 100000 =
        // 500000.
        return (height.pow(2) + width.pow(2)).pow(0.5) * 100000
    }

    override fun onResume() {
        super.onResume()

        if (isNavigating()) {
            pauseRoadView()
        }

        // Resume road view after a short delay
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (isNavigating()) {
                    resumeRoadView()
                }
            }
        }, 500)

        // Register receiver for GPS/Location provider changes
        activity?.registerReceiver(gpsSwitchStateReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    override fun onDestroy() {
        stopNavigation()
        positionManager?.stop()
        getSelectedRouteViewModel().routeObserver.removeObservers(this)
        // coreRouter is lateinit; reading it before assignment would throw, so it is checked
        // first.
        if (::coreRouter.isInitialized) {
            coreRouter.cancel()
        }
        KuwaitFinderApplication.getInstance().cancelPendingRequests()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. That case is logged instead of crashing.
            activity?.unregisterReceiver(gpsSwitchStateReceiver)
        } catch (e: IllegalArgumentException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }
    }

    fun backPressed(): Boolean {
        // Back is consumed in priority order: heads-up display, then expanded directions sheet,
        // then active navigation. Returning false lets the caller handle back.
        return if (requireView().findViewById<View>(R.id.layoutHeadsUpDisplay).visibility == View.VISIBLE) {
            toggleNavigationDisplay()
            true
        } else if (::directionsSheetBehavior.isInitialized && directionsSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            true
        } else if (navManager != null && isNavigating()) {
            // With map updates off, back first restores the road view. A second back cancels
            // navigation and returns to the overview.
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

    fun stopVoiceManager() {
        // Acts only when the heads-up layout is INVISIBLE; GONE or VISIBLE leaves audio untouched.
        if (requireView().findViewById<View>(R.id.layoutHeadsUpDisplay).visibility == View.INVISIBLE) {
            navManager?.audioPlayer?.stop()
            navManager?.setSpeedWarningEnabled(false)

            (activity as MainActivity).stopBeepSound()
        }
    }

    companion object
}
