package kw.gov.paci.kuwaitfinderandroid.fragments

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.routing.Maneuver
import com.here.android.mpa.routing.Route
import java.util.ArrayList
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.DirectionsAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationChannelManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class NavFragment : Fragment() {

    private lateinit var directionsSheetBehavior: BottomSheetBehavior<View>

    private var currentRoute: Route? = null
    internal var navManager: NavigationManager? = null
    private var alternativeFasterRoute: Route? = null

    private var isPIP = false

    private lateinit var navigationNotificationBuilder: NotificationCompat.Builder
    private lateinit var navigationNotificationPublicVersionBuilder: NotificationCompat.Builder

    // Directions list
    private val directionsList: ArrayList<Maneuver> = ArrayList()
    private var isDarkMode = false
    private lateinit var destinationTitle: String
    private var adapter: DirectionsAdapter? = null

    /**
     * Like the other init functions, this must run only after the fragment's view exists, because
     * requireView throws otherwise.
     */
    private fun initDirectionsBottomSheet() {
        val bottomSheet = requireView().findViewById<ConstraintLayout>(R.id.directionsBottomSheet)
        directionsSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        directionsSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {}

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        directionsSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        requireView().findViewById<ConstraintLayout>(R.id.layoutDirectionsInfoContainer).setOnClickListener {
            // Any state other than collapsed, including half-expanded or dragging, collapses the
            // sheet on tap.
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
            pauseRoadView()

            setExtentToAllRoutes()

            requireView().findViewById<ImageButton>(R.id.btnOverview).visibility = View.GONE
        }
    }

    private fun initBtnAlternativeFasterRoute() {
        requireView().findViewById<MaterialButton>(R.id.btnAlternativeRoute).setOnClickListener {
            // Taps are ignored unless a faster route exists and its offer is currently on screen.
            if (alternativeFasterRoute != null && requireView().findViewById<View>(R.id.layoutFasterRoute).visibility == View.VISIBLE) {
                currentRoute = alternativeFasterRoute
                navManager?.setRoute(currentRoute)

                cancelFasterRouteBtn()

                ActionLoggingTask(ActionType.Navigation.name, ActionName.TakeFasterRoute.name,"").execute { }
            }
        }

        requireView().findViewById<ImageButton>(R.id.btnAlternativeRouteCancel).setOnClickListener {
            cancelFasterRouteBtn()
        }
    }

    internal fun initVoiceInstructionToggle() {
        requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.apply {
            isFocusable = true
        }
        requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.apply {
            isClickable = true
        }

        if (isNavigating()) {
            requireView().findViewById<ImageButton>(R.id.btnVoiceToggle)?.apply {
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift in picture-in-picture. Outside navigation, visibility is left as it was.
                visibility = if (isPIP) View.INVISIBLE else View.VISIBLE
            }
        }

        // Applies the saved mute state whenever the toggle is initialised, so voice output matches
        // the stored setting.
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

            // This flips the stored flag only after acting on its old value. Moving it above the
            // if would reverse the toggle.
            Storage.isVoiceInstructionMuted = !Storage.isVoiceInstructionMuted
        }
    }

    private fun initDirectionsList() {
        // destinationTitle must be set before this runs, or the lateinit read throws. The same
        // applies to resetNavigationToolbar.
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
        val intent = Intent(requireContext(), MainActivity::class.java).apply {
            // Tapping the notification brings back the running MainActivity instead of stacking a
            // new one. If it is already on top, it gets the intent through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Android 12 and later reject a PendingIntent that declares neither FLAG_MUTABLE nor
        // FLAG_IMMUTABLE. Older versions use FLAG_UPDATE_CURRENT, so an existing intent with
        // request code 0 gets this intent's data.
        val notificationPendingIntent : PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(requireContext(), 0, intent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(requireContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // This is the lock-screen form of the notification. It shares the channel, the group, the
        // tap intent and the default custom layout with the full version.
        navigationNotificationPublicVersionBuilder = NotificationCompat.Builder(requireContext(), NotificationChannelManager.navigationNotificationChannelId)
            .setSmallIcon(R.drawable.navigation)
            .setColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
            .setColorized(true)
            .setAutoCancel(false)
            .setOngoing(true)
            .setGroup("NavigationNotificationGroup")
            .setCustomContentView(createCustomNotificationRemoteViews())
            .setContentIntent(notificationPendingIntent)

        // The priority only matters before Android 8; from then on, the channel's importance
        // decides. With ongoing set and auto-cancel off, the notification stays until it is
        // cancelled in code.
        navigationNotificationBuilder = NotificationCompat.Builder(requireContext(), NotificationChannelManager.navigationNotificationChannelId)
            .setSmallIcon(R.drawable.navigation)
            .setColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
            .setColorized(true)
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(false)
            .setOngoing(true)
            .setGroup("NavigationNotificationGroup")
            .setCustomContentView(createCustomNotificationRemoteViews())
            .setContentIntent(notificationPendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            navigationNotificationBuilder.setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            navigationNotificationPublicVersionBuilder.setCategory(NotificationCompat.CATEGORY_NAVIGATION)
        }

        // This must run after the category block so the public version carries the navigation
        // category. The public version is built once here, so later changes to its builder are not
        // reflected.
        navigationNotificationBuilder.setPublicVersion(navigationNotificationPublicVersionBuilder.build())
    }

    /**
     * The defaults (-1 and blank strings) leave the layout's own icon and text in place. Any icon
     * id of 0 or more is applied.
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


    private fun resetNavigationToolbar() {
        requireView().findViewById<TextView>(R.id.tvToTitle)?.text = destinationTitle
        requireView().findViewById<LinearLayout>(R.id.llToolbarIconContainer).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.navigationToolbarBackIcon).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.containerToolbarOverview).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.toolbarContainerDirection).visibility = View.GONE
    }

}
