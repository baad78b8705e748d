package kw.gov.paci.kuwaitfinderandroid.fragments

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.os.TransactionTooLargeException
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.guidance.VoiceCatalog
import com.here.android.mpa.guidance.VoicePackage
import com.here.android.mpa.mapping.Map
import java.lang.ref.WeakReference
import kw.gov.paci.kuwaitfinderandroid.BaseActivity
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

@Suppress("NAME_SHADOWING")
class NavFragment : Fragment() {

    /**
     * Posting to the main looper keeps the notification refresh on the UI thread, where it can
     * read views through requireView.
     */
    private val handler = Handler(Looper.getMainLooper())

    var navManager: NavigationManager? = null

    var isVoicePackageLoaded = false
    private var map: Map? = null
    private var mapTransformCenter: PointF? = null
    private lateinit var directionsSheetBehavior: BottomSheetBehavior<View>
    private lateinit var navigationNotificationBuilder: NotificationCompat.Builder
    private lateinit var navigationNotificationPublicVersionBuilder: NotificationCompat.Builder
    private lateinit var notificationUpdates: Runnable
    private var isAudioCommandPlaying: Boolean = false
    private var hasSevereNotification: Boolean = false
    private var isPIP: Boolean = false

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

        // Restores the saved transform center, undoing the downward shift applied by
        // setNavigationTransformationCenter.
        mapTransformCenter?.let { center ->
            map?.setTransformCenter(center)
        }
        navManager?.stop()

        // With NONE the map stops following the navigation position once guidance has stopped.
        navManager?.mapUpdateMode = NavigationManager.MapUpdateMode.NONE

        requireView().findViewById<Button>(R.id.btnNavigationAction)?.text = activity?.resources?.getString(R.string.btn_start)
        requireView().findViewById<Button>(R.id.btnNavigationAction)?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        // The sheet behavior is lateinit, so this guard lets stopNavigation run before it has been
        // assigned.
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
            val result = it.projectToPixel(it.center).result
            // With a map height of 1000 px the rotation point lands at y = 800, leaving more map
            // visible ahead of the position.
            result.y = it.height - it.height / 5f
            it.setTransformCenter(result)
        }
    }

    private fun startNavigationNotification() {
        // The runnable is built once and reused, so removeCallbacks below can always find and
        // cancel the same instance.
        if (!::notificationUpdates.isInitialized) {
            notificationUpdates = Runnable {
                try {
                    navigationNotificationBuilder.setCustomContentView(createCustomNotificationRemoteViews(
                        distance = requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text.toString()
                    ))
                    navigationNotificationPublicVersionBuilder.setCustomContentView(createCustomNotificationRemoteViews(
                        distance = requireView().findViewById<TextView>(R.id.navigationToolbarDistance)?.text.toString()
                    ))
                    // The public version is built before the full notification, so both carry the
                    // same distance text.
                    navigationNotificationBuilder.setPublicVersion(navigationNotificationPublicVersionBuilder.build())
                    // Id 111 must match the cancel call in stopNavigationNotification, or the
                    // notification would be left showing.
                    NotificationManagerCompat.from(requireContext()).notify(
                        111,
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
            // Removing pending callbacks first keeps repeated calls from running two refresh loops
            // in parallel.
            handler.removeCallbacks(notificationUpdates)
            handler.postDelayed(notificationUpdates, 1500)
        } else {
            (activity as MainActivity).initGPSLoggingService(navigationNotificationBuilder.build())
            handler.removeCallbacks(notificationUpdates)
            handler.postDelayed(notificationUpdates, 1500)
        }
    }

    private fun stopNavigationNotification() {
        // Clear the notification and stop the foreground service
        (activity as MainActivity).stopForegroundService()
        // GPS logging restarts without the foreground notification only when permission is already
        // granted, and showDialog = false keeps the user from being prompted.
        if ((activity as MainActivity).checkLocationPermissions(showDialog = false)) {
            (activity as? MainActivity)?.initGPSLoggingService()
        }
        NotificationManagerCompat.from(requireContext()).cancel(111)
        if (::notificationUpdates.isInitialized) {
            // Stop the periodic notification updates.
            handler.removeCallbacks(notificationUpdates)
        }
    }

    private fun addNavigationListeners() {
        // The navigation manager gets only weak references, so each listener must stay referenced
        // elsewhere for its events to keep arriving.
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

    private fun removeNavigationListeners() {
        navManager?.removeNavigationManagerEventListener(navigationManagerEventListener)
        navManager?.removeRerouteListener(rerouteListener)
        navManager?.removeAlternativeRoutesListener(alternativeRoutesListener)
        // Same condition as when adding, so the safety spot listener is removed only in the case
        // where it was registered.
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
     * The callback receives false if either the catalog download or the voice skin download fails.
     */
    private fun configureVoiceSkin(onDownloadDone: (Boolean) -> Unit) {
        downloadVoiceCatalog { catalogDownloadSuccess ->
            if (catalogDownloadSuccess) {
                // Get the list of Voice packages available in the catalog. We want to
                // find out which Voice package has female gender
                val voicePackages = VoiceCatalog.getInstance().catalogList

                // The id stays -1 when the catalog is empty or no female package matches the
                // language.
                var id: Long = -1
                var isInstalled = false
                if (voicePackages.size > 0) {
                    // The MARC code is compared without regard to case, and the first matching
                    // package wins.
                    val language = if (Storage.isArabic) "ara" else "eng"
                    for (item in voicePackages) {
                        if (item.marcCode.compareTo(language, ignoreCase = true) == 0 && item.gender == VoicePackage.Gender.FEMALE) {
                            id = item.id
                            isInstalled = item.isLocal
                            break
                        }
                    }
                }
                downloadVoiceSkin(id, isInstalled) {
                    if (!it) {
                        onDownloadDone(false)
                        return@downloadVoiceSkin
                    }
                    // The voice skin is set only after a successful download, so the local skin
                    // for this id is available.
                    navManager?.setVoiceSkin(VoiceCatalog.getInstance().getLocalVoiceSkin(id))
                    onDownloadDone(true)
                }
            } else {
                onDownloadDone(false)
            }
        }
    }

    private fun downloadVoiceCatalog(onDownloadDone: (Boolean) -> Unit) {
        // A local catalog is used as is, and success is then reported synchronously without any
        // network call.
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

    companion object

}
