package kw.gov.paci.kuwaitfinderandroid

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_main.*
import kw.gov.paci.kuwaitfinderandroid.behaviors.ThreeStagesBottomSheetBehavior
import kw.gov.paci.kuwaitfinderandroid.fragments.AutoCompleteFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.CategoriesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.CurrentLocationBottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoriteEditorFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoritesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FeedbackFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.HistoryFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapSettingsBottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavigationMapSettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavigationOptionsBottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.PushNotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.QuickSearchFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutePreferenceFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SafetyCameraOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SpeedOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.WhatIsHereFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MainActivity : BaseActivity() {

    companion object {
        lateinit var snackbar: Snackbar

        /**
         * Does nothing until snackbar has been assigned, so early messages are dropped. The null
         * action clears any button left from an earlier message.
         */
        fun showSnackbarMessage(message: String) {
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                snackbar.setAction(null) { }
                snackbar.show()
            }
        }
    }

    private lateinit var calloutSheetBehavior: ThreeStagesBottomSheetBehavior<View>
    private var fromRoutes = false
    private var isStreetViewExpanded = false
    private lateinit var resultsListSheetBehavior: BottomSheetBehavior<View>
    private val isStreetViewEnabled = false
    private var activeFragmentTag: String? = null
    /**
     * Fragments are looked up by tag here, and each tag is the fragment class's simple name, so
     * renaming a fragment class changes its tag.
     */
    private val transaction: FragmentManager = supportFragmentManager

    /**
     * Back is routed by activeFragmentTag; each branch handles only its own tag, and everything
     * else falls to the final else.
     */
    override fun onBackPressed() {
        if (isStreetViewEnabled && layoutStreetView.visibility == View.VISIBLE && isStreetViewExpanded) {
            collapseStreetView()
        } else if (activeFragmentTag == MenuFragment::class.java.simpleName) {
            navigation.selectedItemId = R.id.item_map
        } else if (activeFragmentTag == FuneralsFragment::class.java.simpleName) {
            navigation.selectedItemId = R.id.item_map
        } else if (activeFragmentTag == FavoritesFragment::class.java.simpleName) {
            backToMapView()
            KuwaitFinderApplication.instance.hideKeyboard(searchView)
        } else if (activeFragmentTag == FavoriteEditorFragment::class.java.simpleName) {
            if (toolbarTitle.text == getString(R.string.toolbar_add_place)) {
                backToMapView()
                KuwaitFinderApplication.instance.hideKeyboard(searchView)
            } else {
                openFragment(FavoritesFragment::class.java.simpleName)
                KuwaitFinderApplication.instance.hideKeyboard(searchView)
            }
        } else if (activeFragmentTag == WhatIsHereFragment::class.java.simpleName) {
            backToMapView()
        } else if (activeFragmentTag == RoutesFragment::class.java.simpleName) {
            backToMapView()
        } else if (activeFragmentTag == NavFragment::class.java.simpleName) {
            // While the destination is not reached, NavFragment gets back first; if it consumes
            // it, the voice manager is stopped and nothing else happens.
            if (!Storage.isDestinationReached) {
                val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
                if (fragment != null && fragment.backPressed()) {
                    (transaction.findFragmentByTag(activeFragmentTag) as NavFragment?)?.stopVoiceManager()
                    return
                }
            }
            // Relaunch the activity to leave navigation, then restore the previous view
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Runs 700 ms later on the main thread, after the relaunch has been started. The
            // routes view comes back only if navigation began from routes and the destination was
            // not reached.
            Handler(Looper.getMainLooper()).postDelayed({
                (transaction.findFragmentByTag(activeFragmentTag) as? NavFragment)?.onDestroy()
                if (fromRoutes && !Storage.isDestinationReached) {
                    openRoutesView(selectionViewModel.selectedItem)
                } else {
                    backToMapView()
                }
            }, 700L)
        } else if (activeFragmentTag == QuickSearchFragment::class.java.simpleName) {
            // While spinnerToolbar is visible, back is ignored. Otherwise it goes up one level in
            // QuickSearchFragment, and the map tab is selected only when drillUp reports no level
            // left.
            if (spinnerToolbar.visibility != View.VISIBLE) {
                val fragment = transaction.findFragmentByTag(activeFragmentTag) as? QuickSearchFragment
                if (fragment != null && !fragment.drillUp()) {
                    navigation.selectedItemId = R.id.item_map
                }
            }
        } else if (activeFragmentTag == HistoryFragment::class.java.simpleName) {
            openFragment(AutoCompleteFragment::class.java.simpleName)
        } else if (activeFragmentTag == CategoriesFragment::class.java.simpleName) {
            openFragment(AutoCompleteFragment::class.java.simpleName)
        } else if (activeFragmentTag == AutoCompleteFragment::class.java.simpleName) {
            backToMapView()
        } else if (activeFragmentTag == SettingsFragment::class.java.simpleName) {
            // The tab is switched only when menu is not already selected; when it is, MenuFragment
            // is opened directly.
            if (navigation.selectedItemId != R.id.item_menu) {
                navigation.selectedItemId = R.id.item_menu
            } else {
                openFragment(MenuFragment::class.java.simpleName)
            }
            showNavigationBar()
        } else if (activeFragmentTag == PushNotificationsFragment::class.java.simpleName) {
            openFragment(SettingsFragment::class.java.simpleName)
        } else if (activeFragmentTag == NavigationMapSettingsFragment::class.java.simpleName) {
            openFragment(SettingsFragment::class.java.simpleName)
        } else if (activeFragmentTag == RoutePreferenceFragment::class.java.simpleName) {
            openFragment(SettingsFragment::class.java.simpleName)
        } else if (activeFragmentTag == SpeedOptionsFragment::class.java.simpleName) {
            openFragment(SettingsFragment::class.java.simpleName)
        } else if (activeFragmentTag == SafetyCameraOptionsFragment::class.java.simpleName) {
            openFragment(SettingsFragment::class.java.simpleName)
        } else if (activeFragmentTag == NotificationsFragment::class.java.simpleName
                && navigation.selectedItemId == R.id.item_menu) {
            openFragment(MenuFragment::class.java.simpleName)
            showNavigationBar()
        } else if (activeFragmentTag == NotificationsFragment::class.java.simpleName
                && navigation.selectedItemId == R.id.item_map) {
            backToMapView()
        } else if (activeFragmentTag == FeedbackFragment::class.java.simpleName) {
            if (navigation.selectedItemId == R.id.item_map) {
                backToMapView()
                KuwaitFinderApplication.instance.hideKeyboard(searchView)
            } else {
                if (navigation.selectedItemId != R.id.item_menu) {
                    navigation.selectedItemId = R.id.item_menu
                } else {
                    openFragment(MenuFragment::class.java.simpleName)
                }
                showNavigationBar()
                KuwaitFinderApplication.instance.hideKeyboard(searchView)
            }
        } else {
            // Collapsed and expanded callouts toggle. A hidden callout cancels the search. The
            // results list is checked only when the callout is in any other state.
            if (calloutSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                toggleCalloutExpansion()
            } else if (calloutSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                toggleCalloutExpansion()
            } else if (calloutSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                cancelSearch()
            } else if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                resultsListSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else if (searchView.query.isNotEmpty()) {
                cancelSearch()
            } else {
                // With nothing left to close, the task moves to the background and the activity is
                // not finished.
                moveTaskToBack(true)
            }
        }
    }

    fun toggleSelectedMapLayer() {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.changeBaseMap()
    }

    fun loadTrafficLayer() {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.loadTrafficLayer()
    }

    fun removeTrafficLayer() {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.removeLayer("Traffic")
    }

    fun openMapSettingsBottomSheetDialog() {
        // Requires snackbar to be assigned; unlike showSnackbarMessage there is no isInitialized
        // check.
        snackbar.dismiss()
        // The sheet opens only on the map fragment with the map tab selected; otherwise the call
        // only dismisses the snackbar.
        if (activeFragmentTag == MapFragment::class.java.simpleName && navigation.selectedItemId == R.id.item_map) {
            val fragment = MapSettingsBottomSheetDialogFragment()
            fragment.show(supportFragmentManager, MapSettingsBottomSheetDialogFragment::class.java.simpleName)
        }
    }

    private fun openNavigationOptionsBottomSheetDialog() {
        snackbar.dismiss()
        val fragment = NavigationOptionsBottomSheetDialogFragment()
        fragment.show(supportFragmentManager, NavigationOptionsBottomSheetDialogFragment::class.java.simpleName)
    }

    fun openShareLocationBottomSheetDialog() {
        snackbar.dismiss()
        if (activeFragmentTag == MapFragment::class.java.simpleName && navigation.selectedItemId == R.id.item_map) {
            val fragment = CurrentLocationBottomSheetDialogFragment()
            fragment.show(supportFragmentManager, CurrentLocationBottomSheetDialogFragment::class.java.simpleName)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one and not the launch
        // intent.
        setIntent(intent)
        handleIntent(intent, true)
    }
}
