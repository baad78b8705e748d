package kw.gov.paci.kuwaitfinderandroid

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Rational
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import kw.gov.paci.kuwaitfinderandroid.fragments.AutoCompleteFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.CategoriesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoriteEditorFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoritesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FeedbackFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.HistoryFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavigationMapSettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.PushNotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.QuickSearchFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutePreferenceFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SafetyCameraOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SpeedOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.WhatIsHereFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MainActivity : BaseActivity() {

    private var activeFragmentTag: String = ""

    private val transaction: FragmentManager = supportFragmentManager

    private var exitNavDialog: AlertDialog? = null
    private var isLoginFromCallout = false
    private var isOpenFromNotification = false
    private var isLoginFromBtnFavorites = false
    private var isLoginFromParking = false

    override fun onUserLeaveHint() {
        // Picture-in-picture needs API 24 (N). On older releases, leaving the app just sends it to
        // the background.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return
        }
        if (activeFragmentTag == NavFragment::class.java.simpleName) {
            val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
            // Only an active navigation session shrinks into picture-in-picture. A null fragment
            // or one that is not navigating fails this `!= true` test and returns.
            if (fragment?.isNavigating() != true) return
            // Some API 24+ devices still lack the feature, so this check keeps the call below from
            // running there.
            if (!packageManager.hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE
                )
            ) {
                return
            }
            // Close the exit-navigation dialog before entering picture-in-picture
            exitNavDialog?.dismiss()
            // Any failure to enter picture-in-picture is logged instead of crashing. The user then
            // leaves the app without the small window.
            try {
                // PictureInPictureParams only exists from API 26 (O). 10:11 is about 0.91,
                // slightly taller than wide. API 24–25 use the no-argument form with the system's
                // default ratio.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    enterPictureInPictureMode(
                        PictureInPictureParams.Builder()
                            .setAspectRatio(Rational(10, 11)).build()
                    )
                } else {
                    enterPictureInPictureMode()
                }
            } catch (ex: Exception) {
                KuwaitFinderApplication.getInstance().logError(ex)
            }
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        config: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, config)
        // The view model is told about every mode change, even when navigation is not the active
        // screen.
        getPipViewModel().updatePIP(isInPictureInPictureMode)
        // The layout is swapped only while the navigation screen is active and still navigating.
        // Otherwise the current UI is left as is.
        if (isInPictureInPictureMode) {
            // PIP mode
            if (activeFragmentTag == NavFragment::class.java.simpleName) {

                // Looking up a tag that has no fragment returns null, and `== true` treats null as
                // not navigating.
                val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
                if (fragment?.isNavigating() == true) {
                    val fragment1 =
                        transaction.findFragmentByTag(
                            activeFragmentTag
                        ) as? NavFragment
                    fragment1?.changeUIToPIP()
                }
            }
        } else {
            if (activeFragmentTag == NavFragment::class.java.simpleName) {
                // Same check as above on the way back to full screen, so changeUIToFullscreen only
                // runs on a navigating fragment.
                val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
                if (fragment?.isNavigating() == true) {
                    val fragment1 =
                        transaction.findFragmentByTag(
                            activeFragmentTag
                        ) as? NavFragment
                    fragment1?.changeUIToFullscreen()
                }
            }
        }
    }

    /**
     * activeFragmentTag is the only record of which screen is showing. onResume rebuilds the
     * search bar, action bar and navigation bar from it.
     */
    override fun onResume() {
        super.onResume()
        /** Update firebase user. */
        getUserViewModel().updateUser(AccountManager.getCurrentUser())

        // When opened from a notification, this resume skips the tag-based restore and intent
        // handling. The flag is cleared in the else branch below, so the next resume restores
        // normally.
        if (!isOpenFromNotification) {
            // Handle the fragment appearance according to the active fragment tag
            if (activeFragmentTag.isEmpty()) {
                // An empty tag means no screen has been recorded yet, so the map is shown.
                backToMapView()
            } else {
                handleFragmentAppearance(activeFragmentTag)
            }
        }

        // Resume Map Fragment if it exists
        val mapFragment =
            transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment
        // Called directly whether or not the map is the active screen. It does nothing when no map
        // fragment has been added.
        mapFragment?.onResume()

        // Handle the launch intent and restore the bars, unless opened from a notification
        if (!isOpenFromNotification) {
            // The activity's current intent is processed on every resume not caused by a
            // notification, so handling it must tolerate being repeated.
            handleIntent(intent)
            // Each branch sets the bars for its screen. Tags not listed here, such as the
            // navigation screen, leave the bars as they were.
            when (activeFragmentTag) {
                CategoriesFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.toolbar_categories)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }
                HistoryFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.toolbar_history)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }
                QuickSearchFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    showNavigationBar()
                    val qsFragment =
                        transaction.findFragmentByTag(
                            activeFragmentTag
                        ) as? QuickSearchFragment
                    // Quick search sets up its own action bar instead of a fixed toolbar title.
                    qsFragment?.customizeActionBar()
                }
                FavoritesFragment::class.java.simpleName -> {
                    hideSearchBar()
                    hideNavigationBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.toolbar_favorites)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }
                FuneralsFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.hide()
                    showNavigationBar()
                }
                MenuFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.hide()
                    showNavigationBar()
                }
                SettingsFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.menu_settings)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                    hideNavigationBar()
                    val settingsFragment =
                        transaction.findFragmentByTag(
                            activeFragmentTag
                        ) as? SettingsFragment
                    settingsFragment?.refreshView()
                }
                PushNotificationsFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.title_push_notifications)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                    hideNavigationBar()
                }
                NavigationMapSettingsFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.title_navigation_map_preferences)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                    hideNavigationBar()
                }
                RoutePreferenceFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.title_route_preferences)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                    hideNavigationBar()
                }
                SpeedOptionsFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.title_speed_options)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                    hideNavigationBar()
                }
                SafetyCameraOptionsFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.title_safety_camera_preferences)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                    hideNavigationBar()
                }
                NotificationsFragment::class.java.simpleName -> {
                    hideSearchBar()
                    supportActionBar?.show()
                    findViewById<TextView>(R.id.toolbarTitle).text =
                        getString(R.string.menu_notifications)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                    hideNavigationBar()
                }
                MapFragment::class.java.simpleName -> {
                    showSearchBar()
                    supportActionBar?.hide()
                    // The navigation bar stays hidden while an item is selected or the search
                    // results sheet should be shown.
                    if (!getSelectionViewModel().hasSelectedIndex() && !shouldShowSearchResultsSheet()) {
                        showNavigationBar()
                    }
                }
                AutoCompleteFragment::class.java.simpleName -> {
                    showSearchBar()
                    supportActionBar?.hide()
                }
                FavoriteEditorFragment::class.java.simpleName -> {
                    // These screens also hide the callout and keep whatever text is already in
                    // toolbarTitle.
                    hideCallout()
                    hideSearchBar()
                    hideNavigationBar()
                    supportActionBar?.show()
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }
                FeedbackFragment::class.java.simpleName -> {
                    hideCallout()
                    hideNavigationBar()
                    hideSearchBar()
                    supportActionBar?.show()
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }
                RoutesFragment::class.java.simpleName -> {
                    hideCallout()
                    hideNavigationBar()
                    hideSearchBar()
                    supportActionBar?.show()
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }
                WhatIsHereFragment::class.java.simpleName -> {
                    hideCallout()
                    hideNavigationBar()
                    hideSearchBar()
                    supportActionBar?.show()
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }

            }
        } else {
            isOpenFromNotification = false
        }

        // Handle user login from favorites button
        if (isLoginFromBtnFavorites) {
            isLoginFromBtnFavorites = false
            if (Storage.hasLoggedInUser()) {
                // Open favorites fragment
                hideNavigationBar()
                hideCallout()
                hideResultsListBottomSheet()
                openFragment(FavoritesFragment::class.java.simpleName)
            }
        } else if (isLoginFromCallout) {
            // Handle user login from callout add favorites button
            isLoginFromCallout = false
            if (Storage.hasLoggedInUser()) {
                // Open favorite editor
                val item = getSelectionViewModel().getSelectedItem()
                // If the selection was cleared in the meantime, there is nothing to add and the
                // editor is not opened.
                if (item != null) {
                    hideCallout()
                    openFavoriteEditor(item, getString(R.string.toolbar_add_place))
                    hideSearchBar()
                }
            }
        } else if (isLoginFromParking) {
            // Handle user login from parking
            isLoginFromParking = false
            if (Storage.hasLoggedInUser()) {
                // Add parking
                addParking()
            }
        }
    }
}
