/*
 * Runs the main map screen: a search bar, a bottom navigation bar, a search-results bottom sheet
 * and a callout sheet for the selected place, all laid over one container whose fragments are
 * added, shown and hidden by tag. activeFragmentTag records which fragment is on top; openFragment
 * and the open* helpers hide the previous fragment before setting it, and
 * handleFragmentAppearance, onResume and onBackPressed read it to choose the bars to show and
 * where Back goes. Search results flow from SearchViewModel into searchResultsArray and its
 * adapter, and the selected place flows from SelectionViewModel into onSelectedItemChanged, which
 * shows or hides the callout. Launcher shortcuts, notifications and search intents reach
 * handleIntent from onCreate, onNewIntent and onResume, and an active navigation can hold them
 * back behind a confirmation dialog. Network tasks for saving, deleting, sharing and document
 * lookup report back through callbacks that post messages on one shared snackbar.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.util.TypedValue
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.here.android.mpa.common.ApplicationContext
import com.here.android.mpa.common.MapEngine
import com.here.android.mpa.common.MapSettings
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.odml.MapLoader
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_map_layout.*
import kw.gov.paci.kuwaitfinderandroid.adapters.SearchResultsAdapter
import kw.gov.paci.kuwaitfinderandroid.behaviors.ThreeStagesBottomSheetBehavior
import kw.gov.paci.kuwaitfinderandroid.bridge.JSApiViewModel
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.DeleteFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.DocumentSearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.share.GetURLShareTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.share.ShareCurrentLocationTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.RemoveSavedPlaceTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.SavePlaceTask
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.enums.NotificationType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AdvanceSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FuneralItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.GeoEventItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.IdentifySearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.NotificationItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SavedPlaceItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.PIPViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.UserViewModel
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
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.NavigationOptionsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.listeners.ListTouchListener
import kw.gov.paci.kuwaitfinderandroid.receivers.ApplicationSelectorReceiver
import wendu.dsbridge.DWebView
import wendu.dsbridge.OnReturnValue

/**
 * Silences warnings for the deprecated platform and Material calls used below, such as
 * onActivityResult and setOnNavigationItemSelectedListener, and for the unchecked casts applied to
 * results parsed with Gson.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class MainActivity : BaseActivity(){

    /**
     * Created once in initList over searchResultsArray. Later updates change that list in place
     * and then call notifyDataSetChanged, so the list object must stay the same instance for the
     * adapter to see new results.
     */
    private var resultsListAdapter : RecyclerView.Adapter<*>? = null
    /**
     * Drives the callout sheet. hideCallout parks it in STATE_HALF_EXPANDED with the view
     * INVISIBLE, and showCalloutTask shows it by moving it to STATE_HIDDEN with hiding turned off.
     * In this code, STATE_HIDDEN is therefore the resting stage of a visible callout, and
     * toggleCalloutExpansion moves between it and STATE_EXPANDED.
     */
    private lateinit var calloutSheetBehavior: ThreeStagesBottomSheetBehavior<View>
    /**
     * Drives the results-list sheet. Its state callback cancels the whole search when the user
     * hides it on the map, so code that hides it programmatically goes through
     * hideResultsListBottomSheet.
     */
    private lateinit var resultsListSheetBehavior: BottomSheetBehavior<View>
    /**
     * Holds the last non-zero width and height of layoutApp, recorded by the layout listener in
     * onCreate. expandStreetView sizes the street view to them, and both stay 0 until the first
     * layout pass.
     */
    private var fullscreenWidth = 0
    private var fullscreenHeight = 0
    /**
     * Kept so that showing a new exit-navigation dialog first dismisses the old one, and so that
     * onUserLeaveHint can close it before entering picture-in-picture.
     */
    private var exitNavDialog: AlertDialog? = null
    /**
     * True when NavFragment was opened while RoutesFragment was on top. After navigation ends,
     * onBackPressed then reopens the routes screen instead of the map. openRoutesView resets it to
     * false.
     */
    private var fromRoutes = false
    /**
     * These four flags record which action sent the user to LoginActivity. onResume reads them in
     * this order: favorites button or shortcut, then callout save, then parking. It clears the
     * flags of the branch it takes, even when the login did not succeed.
     */
    private var isLoginFromBtnFavorites = false
    private var isLoginFromCallout = false
    private var isLoginFromParking = false
    private var isLoginFromShortCut = false
    /**
     * True while the slide-down animation of the navigation bar runs. The end listener sets the
     * bar to GONE only while this is still true, so showNavigationBar clearing it stops a pending
     * hide from taking effect.
     */
    private var isNavigationBarAnimating = false
    /**
     * Set by searchText and sent with every search request, including the paging requests in
     * initList, so all pages of one search use the same nearby mode.
     */
    private var isNearBySearch = false
    /**
     * Set when a general-notification intent is handled. The next onResume then skips its
     * appearance and intent handling once and clears the flag, so it does not undo the screen the
     * notification opened.
     */
    private var isOpenFromNotification = false
    /**
     * Set by search(). onSelectedItemChanged keeps the query text when the selection is cleared
     * only while this is false and no results are listed.
     */
    var isSearchBar = false
    /**
     * True between the start of the expand animation and collapseStreetView. onBackPressed
     * collapses the street view first while this is set, and the web view's touch handler stops
     * consuming taps once it is set.
     */
    private var isStreetViewExpanded = false
    /**
     * Guards paging so that only one next-page request is in flight. It is cleared by the search
     * observer and by the request's completion callback.
     */
    private var isUpdatingList = false
    /**
     * These scroll figures are refreshed by onScrolled on each downward scroll and compared to
     * decide when the list bottom is reached.
     */
    private var pastVisibleItems = 0
    /**
     * Coordinates of the last item shown in the callout. When the street-view page reports ready,
     * its observer uses them to request the view for that place.
     */
    private var selectedX: Double? = null
    private var selectedY: Double? = null
    private var totalItemCount = 0
    private var visibleItemCount = 0
    /**
     * Text that backToMapView puts back into the search view. A submitted search sets it to the
     * query. Selecting a place without a results list sets it to a place label or to the "y, x"
     * pair.
     */
    var searchString = ""
    /**
     * Read once when the activity is built. A null config or a missing street-view section gives
     * false, which turns off every street-view step in this class.
     */
    private val isStreetViewEnabled = Storage.config?.streetView?.enabled == true
    /**
     * True while the callout is parked. onSlide makes the street-view thumbnail visible again only
     * when this is false, so a sheet sliding during parking does not bring it back.
     */
    private var hideStreetView = true
    /**
     * Simple class name of the fragment on top. It is empty until the first fragment is opened,
     * which onResume treats as the cue to open the map.
     */
    private var activeFragmentTag = ""

    private val pipViewModel: PIPViewModel by viewModels()
    private val userViewModel: UserViewModel by viewModels()
    internal val searchViewModel: SearchViewModel by viewModels()
    private val selectionViewModel: SelectionViewModel by viewModels()
    /**
     * View model for the street-view page. Its ready and has-image observers in
     * initCalloutStreetView decide when to request an image and when to show the thumbnail.
     */
    private val streetViewModel: JSApiViewModel by viewModels()

    /**
     * This is the support FragmentManager, despite its name. Each use below begins its own
     * FragmentTransaction, and most of them commit with commitNowAllowingStateLoss, so the change
     * is in place before the next line runs.
     */
    private val transaction: FragmentManager = supportFragmentManager

    /**
     * Placeholders that are replaced each time the matching delayed action is scheduled. Keeping
     * the latest reference lets handler.removeCallbacks cancel a pending one before a newer one is
     * posted.
     */
    private var runnableResultsSheet: Runnable = Runnable { }
    private var runnableCallout: Runnable = Runnable { }
    private var runnableMap: Runnable = Runnable { }
    /**
     * Main-thread handler used to post and cancel the results-sheet, callout and back-to-map
     * runnables.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Backing list of the results adapter. Its emptiness is what shouldShowSearchResultsSheet
     * reports, and its size is the offset sent with the next page request.
     */
    private val searchResultsArray = ArrayList<BaseSearchItem>()
    /**
     * Set by onSelectedItemChanged for a new selection. The callout's next STATE_HIDDEN callback
     * passes it once to recenterToSelection and then clears it.
     */
    private var isFirstOpenCallout = false

    companion object {
        /**
         * Shared by every instance and assigned in onCreate. showSnackbarMessage checks whether it
         * is initialized, while methods such as openFragment call dismiss on it directly and rely
         * on onCreate having run.
         */
        lateinit var snackbar: Snackbar

        /**
         * Intent actions used by launcher shortcuts and notifications, matched in handleIntent.
         * While navigation is running, these are the actions that trigger the exit confirmation.
         */
        const val ACTION_SEARCH_KF = "android.intent.action.SEARCH_KF"
        const val ACTION_QUICK_SEARCH = "android.intent.action.QUICK_SEARCH"
        const val ACTION_FUNERALS = "android.intent.action.FUNERALS"
        const val ACTION_FAVORITES = "android.intent.action.FAVORITES"
        const val ACTION_GENERAL_NOTIFICATION = "android.intent.action.KF.GENERAL.NOTIFICATION"
        /**
         * Shortcut ids that openFragment reports to ShortcutManager when the matching screen
         * opens.
         */
        const val ID_SEARCH_KF = "search_kf"
        const val ID_QUICK_SEARCH = "quick_search"
        const val ID_FUNERALS = "funerals"
        const val ID_FAVORITES = "favorites"

        /**
         * Reuses the one snackbar for every message. Passing a null label to setAction removes the
         * Settings action that onRequestPermissionsResult may have attached earlier. Before
         * onCreate has assigned the snackbar, the call does nothing.
         */
        fun showSnackbarMessage(message: String) {
            if (::snackbar.isInitialized) {
                snackbar.apply {
                    setText(message)
                    setAction(null, {
                    })
                    this.show()
                }
            }
        }

        /**
         * Reacts to every change of the selected item; the observer registered in
         * initSelectionCallout calls it. A non-null item brings the map to the front, shows the
         * callout and, when no results list is showing, writes a label for the place into the
         * search view. Null hides the callout and brings back either the results sheet or the
         * navigation bar.
         */
        private fun onSelectedItemChanged(activity: MainActivity, item: BaseSearchItem?) = item.let { item ->
            if ((item != null)) {
                // When the bottom bar is on another item, selecting item_map fires its listener,
                // which opens MapFragment. When the bar already shows the map but another fragment
                // is on top, backToMapView restores it instead.
                if ((activity.activeFragmentTag != MapFragment::class.java.simpleName) && activity.findViewById<BottomNavigationView>(
                        R.id.navigation,
                    ).selectedItemId != R.id.item_map
                ) {
                    activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId =
                        R.id.item_map
                } else if (activity.activeFragmentTag != MapFragment::class.java.simpleName) {
                    activity.backToMapView()
                }
                // The callout takes the bottom of the screen, so the navigation bar slides away
                // before showCallout schedules the sheet.
                activity.hideNavigationBar()
                activity.isFirstOpenCallout = true
                activity.showCallout(item)
                // This only happens when there is no results list, because otherwise the query
                // text must keep showing the search.
                if (!activity.shouldShowSearchResultsSheet()) {
                    // Saved places show their label. Any other item shows latitude first: an item
                    // at x 47.98 and y 29.37 becomes "29.37, 47.98".
                    activity.searchString = when (item.featureType) {
                        FeatureType.HOME.value -> activity.getString(R.string.txt_home)
                        FeatureType.WORK.value -> activity.getString(R.string.txt_work)
                        FeatureType.SAVED_PARKING.value -> activity.getString(R.string.txt_parking)
                        else -> "${item.y}, ${item.x}"
                    }
                    activity.findViewById<SearchView>(R.id.searchView).setQuery(
                        activity.searchString,
                        false,
                    )
                }
            } else {
                // Null selection: with results listed, or when another screen is on top, the
                // results sheet is made visible again. Otherwise the navigation bar returns.
                activity.hideCallout()
                if (activity.shouldShowSearchResultsSheet() || (activity.activeFragmentTag != MapFragment::class.java.simpleName)) {
                    activity.findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).visibility =
                        View.VISIBLE
                } else {
                    activity.showNavigationBar()
                }
                // The query is cleared only when it came from a selection, not from a submitted
                // search or a results list.
                if (!activity.shouldShowSearchResultsSheet() && !activity.isSearchBar) {
                    activity.searchString = ""
                    activity.findViewById<SearchView>(R.id.searchView).setQuery(
                        activity.searchString,
                        false,
                    )
                }
            }
        }
    }

    /**
     * Builds the whole screen. Several steps depend on order: the results sheet is created before
     * the callout because hideCallout reads resultsListSheetBehavior, the snackbar exists before
     * any task can report, and restored fragments are removed before handleIntent opens any new
     * ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Records the first launch once; later launches skip the write.
        if (Storage.firstRun)
            Storage.saveFirstRun()

        setContentView(R.layout.activity_main)

        // Starts the map engine without waiting for it. Storage.isHereInit becomes true only in
        // the engine callback, and navigation entry points check that flag.
        initHereEngine()

        // Remove query text after 500 ms
        Handler(Looper.getMainLooper()).postDelayed({
            // SearchView does not submit an empty query even when submit is true, so this only
            // clears text restored into the field, without starting a search.
            findViewById<SearchView>(R.id.searchView).setQuery("", true)
        }, 500)

        // When picture-in-picture turns on but NavFragment is missing or no longer navigating, the
        // flag is reset and this activity is started again. return@run leaves only this block, so
        // an active navigation keeps picture-in-picture.
        pipViewModel.getPIPObserver().observe(this){
            if (it){
                run {
                    (transaction.findFragmentByTag(activeFragmentTag) as? NavFragment)?.let{ navFragment ->
                        if (navFragment.isNavigating()) return@run
                    }
                    pipViewModel.updatePIP(false)
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }

        // View models scoped to this activity outlive recreation, so the old selection and results
        // are cleared here and are not carried into a recreated screen.
        selectionViewModel.updateSelectedItem(null)
        searchViewModel.clearSearchResult()

        // Must run before initSelectionCallout, whose call to hideCallout sets
        // resultsListSheetBehavior.state.
        initResultsListBottomSheetView()

        // The toolbar's title is copied into the custom title view and the built-in title is
        // turned off. handleFragmentAppearance later changes only toolbarTitle.
        setSupportActionBar(findViewById(R.id.mainToolbar))
        this.findViewById<TextView>(R.id.toolbarTitle).text = this.findViewById<Toolbar>(R.id.mainToolbar).title
        supportActionBar?.setDisplayShowTitleEnabled(false)

        (findViewById<ConstraintLayout>(R.id.layoutApp)).addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            if (view != null && view.height > 0 && view.width > 0) {
                // Only non-zero sizes are kept, so a layout pass during which the view is
                // collapsed does not reset the full-screen size used by expandStreetView.
                fullscreenWidth = view.width
                fullscreenHeight = view.height
            }
        }

        // The map is the first screen, and it shows the search bar instead of the action bar.
        supportActionBar?.hide()

        // A short snackbar anchored to the content root. Its text and action are set per message
        // by showSnackbarMessage and onRequestPermissionsResult.
        Companion.snackbar = Snackbar.make(findViewById(android.R.id.content),"", Snackbar.LENGTH_SHORT)
        Companion.snackbar.addCallback(SnackbarShownCallback())

        // Seeds the user view model, which fires the observer below right away.
        val user = AccountManager.getCurrentUser()
        userViewModel.updateUser(user)

        // Colours the favourites button by login state. If the view model is null while Storage
        // still reports a logged-in user, it reloads the user, which fires this observer again
        // with a value. Saved places are refetched on every change.
        userViewModel.userObserver.observe(this) {
            if (it != null) {
                findViewById<ImageButton>(R.id.btnFavorites).setColorFilter(
                    ResourcesCompat.getColor(resources, R.color.red_balloon, null)
                )
            } else if (Storage.hasLoggedInUser()) {
                val currentUser = AccountManager.getCurrentUser()
                userViewModel.updateUser(currentUser)
            } else { // Se não tem utilizador, colocar ícone a cinza.
                findViewById<ImageButton>(R.id.btnFavorites).setColorFilter(
                    ResourcesCompat.getColor(resources, android.R.color.darker_gray, null)
                )
            }

            searchViewModel.getSavedPlaces()
        }

        // Bottom navigation, then the callout, then (only when enabled) the street view, then the
        // search widget. The callout has to exist before the street-view observers, which read
        // calloutSheetBehavior.
        initNavigation()
        initSelectionCallout()
        if(isStreetViewEnabled)
            initCalloutStreetView()

        initSearchWidget()

        // Removes fragments the system restored into the manager, so openFragment rebuilds each
        // screen from scratch. The synchronous commit empties the manager before MapFragment is
        // added below.
        transaction.fragments.forEach { fragment ->
            fragment?.let {
                supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
        }

         // For normal launches the map is not added here. activeFragmentTag stays empty, and
         // onResume opens the map through backToMapView. An Info notification adds the map now, so
         // that handleIntent can lay the notifications list over it.
         if (intent.action != ACTION_SEARCH_KF && intent.action != ACTION_QUICK_SEARCH && intent.action != ACTION_FUNERALS && intent.action != ACTION_FAVORITES){
             // getStringExtra returns null when the extra is missing, and null.equals(...) in
             // Kotlin is false, so only an explicit Info type adds the map here.
             if(intent.getStringExtra("kuwaitfinderandroid.selected.notification.type").equals(NotificationType.Info.name, true)) {
                 activeFragmentTag = MapFragment::class.java.simpleName
                 transaction.beginTransaction().add(R.id.container, MapFragment(), MapFragment::class.java.simpleName)
                     .commitNowAllowingStateLoss()
             }
        }

        // Handles the launch intent. onResume calls handleIntent again, but handleIntent rewrites
        // the action to ACTION_VIEW once it is handled, so the second call does nothing for the
        // same intent.
        handleIntent(intent)
    }

    /**
     * Configures the search bar. The hint comes from the configured placeholder in the current
     * language and falls back to the bundled hint when that is null or empty. The method also
     * wires the buttons and the query and focus listeners.
     */
    private fun initSearchWidget() {
        findViewById<SearchView>(R.id.searchView).queryHint = if(Storage.isArabic()) Storage.config?.search?.placeholder?.arabic else Storage.config?.search?.placeholder?.english
        if (findViewById<SearchView>(R.id.searchView).queryHint.isNullOrEmpty())
            findViewById<SearchView>(R.id.searchView).queryHint = getString(R.string.txt_search_hint)

        // Consumes clicks on the search container.
        findViewById<ConstraintLayout>(R.id.searchContainer).setOnClickListener {
        }

        // The listener is attached to the view's ViewPropertyAnimator, so it also applies to the
        // fades started later by hideSearchBar and showSearchBar. Only a fade that ends at alpha 0
        // sets the bar to GONE.
        findViewById<ConstraintLayout>(R.id.searchContainer).animate().setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (findViewById<ConstraintLayout>(R.id.searchContainer).alpha == 0f)
                    findViewById<ConstraintLayout>(R.id.searchContainer).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        // Links the widget to the searchable configuration of this activity, so voice or keyboard
        // searches come back as ACTION_SEARCH intents that handleIntent reads.
        val searchManager = (getSystemService(Context.SEARCH_SERVICE) as? SearchManager)

        if(searchManager != null) {
            findViewById<SearchView>(R.id.searchView).setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // Keeps the field expanded instead of collapsing it to an icon.
            findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)
            searchManager.getSearchableInfo(componentName)?.voiceLanguageId
        }

        // The clear (X) button inside the field is redirected to searchIconClicked, which clears
        // the search on the map but keeps remembered text elsewhere.
        findViewById<SearchView>(R.id.searchView).findViewById<ImageView>(R.id.search_close_btn).setOnClickListener {
            searchIconClicked(it)
        }

        // Opens favourites, or sends the user to log in first.
        findViewById<ImageButton>(R.id.btnFavorites).setOnClickListener {
            favoritesClicked(it)
        }

        // This one button serves as both search and back. searchFocusChanged swaps its icon to an
        // arrow, and backToMapView swaps it back.
        findViewById<ImageButton>(R.id.btnSearch).setOnClickListener {
            searchButtonClicked(it)
        }

        // Focus gained opens the autocomplete screen, and focus lost resets the cursor.
        findViewById<SearchView>(R.id.searchView).setOnQueryTextFocusChangeListener { view, hasFocus ->
            searchFocusChanged(view, hasFocus)
        }

        // Receives every text change, and is told when a query was submitted so it can tell a
        // submit apart from typing.
        val searchQueryListener = SearchQueryListener(this)

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Returning true tells SearchView that the submit was handled, so it does not also
            // start its own search intent.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchQueryListener.isQuerySubmitted = true

                search(query)
                // A search submitted from another screen returns to the map so the results show.
                if (activeFragmentTag != MapFragment::class.java.simpleName) {
                    backToMapView()
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // A null query is passed on as an empty string.
                searchQueryListener.onQueryTextChange(newText.orEmpty())
                return true
            }
        })
    }

    /**
     * Submits text through the search view rather than calling search() directly, so the same
     * onQueryTextSubmit path runs. An empty selectedText submits the current query again, and if
     * that is empty as well, SearchView submits nothing.
     */
    fun searchText(selectedText: String, isNearBySearch: Boolean = false) {
        // Stored before the submit, because search() reads this field when building the request.
        this.isNearBySearch = isNearBySearch
        findViewById<SearchView>(R.id.searchView).setQuery(
            if (!selectedText.isEmpty()) {
                selectedText
            } else {
                findViewById<SearchView>(R.id.searchView).query
            },
            true
        )
    }

    /**
     * Fills the field without submitting, so the user can edit the text first. Focus and the
     * keyboard are requested only when the field does not already have focus, which avoids
     * reopening the autocomplete screen.
     */
    fun autoFillSearchText(searchText: String) {
        // Put the selected text into the search field,
        // then open the keyboard and give the focus to the search field
        findViewById<SearchView>(R.id.searchView).setQuery(searchText, false)
        if (!findViewById<SearchView>(R.id.searchView).hasFocus()) {
            KuwaitFinderApplication.getInstance().showKeyboard(findViewById<SearchView>(R.id.searchView))
            findViewById<SearchView>(R.id.searchView).requestFocus()
        }
    }

    /**
     * On the map, clearing cancels the search and the selection on the map as well as the results.
     * On other screens the text is only cleared, and searchString keeps it for backToMapView when
     * a results list or a selection still depends on it.
     */
    private fun searchIconClicked(view: View) {
        if (activeFragmentTag == MapFragment::class.java.simpleName) {
            val mapFragment = transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment
            mapFragment?.run {
                cancelSearchAndSelection()
            }
            cancelSearch()
        } else {
            // check if there is an open result search result sheet to reapply its result on search bar
            searchString =
                // check if the selection sheet is opened
                if (shouldShowSearchResultsSheet() || selectionViewModel.hasSelectedIndex()) {
                    findViewById<SearchView>(R.id.searchView).query.toString()
                } else {
                    ""
                }
            // Clear the search view
            findViewById<SearchView>(R.id.searchView).setQuery("", false)
        }
    }

    /**
     * A logged-in user gets the favourites screen with the bars and sheets cleared away. Otherwise
     * isLoginFromBtnFavorites is set so that onResume opens favourites after a successful login.
     */
    private fun favoritesClicked(view: View) {
        if (Storage.hasLoggedInUser()) {
            hideNavigationBar()
            hideCallout()
            hideResultsListBottomSheet()
            openFragment(FavoritesFragment::class.java.simpleName)
        } else {
            // Ask the user to log in first
            isLoginFromBtnFavorites = true
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * While autocomplete is open the button shows a back arrow, and pressing it drops focus and
     * returns to the map. Otherwise it focuses the field, which opens autocomplete through
     * searchFocusChanged.
     */
    private fun searchButtonClicked(view: View) {
        if (activeFragmentTag != AutoCompleteFragment::class.java.simpleName) {
            findViewById<SearchView>(R.id.searchView).requestFocus()
        } else {
            // Back button: leave the auto complete list
            findViewById<SearchView>(R.id.searchView).clearFocus()
            backToMapView()
        }
    }

    /**
     * Losing focus moves the cursor to the start, so a long query shows its beginning. Gaining
     * focus opens autocomplete, unless autocomplete is already open while a map exists.
     */
    private fun searchFocusChanged(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            // Selecting from 0 to 0 puts the cursor at the start and leaves nothing selected.
            findViewById<SearchView>(R.id.searchView).findViewById<EditText>(R.id.search_src_text).setSelection(0, 0)
        }
        // The second alternative covers autocomplete being on top with no map yet, for example
        // when launched from the search shortcut, so the bar is still set up in that case.
        if (hasFocus && (activeFragmentTag != AutoCompleteFragment::class.java.simpleName
                    || (activeFragmentTag == AutoCompleteFragment::class.java.simpleName
                    && transaction.findFragmentByTag(MapFragment::class.java.simpleName) == null))
        ) {
            // Show keyboard
            KuwaitFinderApplication.getInstance().showKeyboard(view)
            // Show back button
            findViewById<ConstraintLayout>(R.id.searchContainer)
                .backgroundTintList = ContextCompat.getColorStateList(this, android.R.color.transparent)
            // The search icon becomes a back arrow while autocomplete is open. backToMapView
            // restores the icon.
            findViewById<ImageButton>(R.id.btnSearch).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.arrow_back
                )
            )

            // Hide favourite button
            findViewById<ImageButton>(R.id.btnFavorites).visibility = View.GONE
            findViewById<View>(R.id.dividerSearchBar).visibility = View.GONE

            // Hide navigation bar
            hideNavigationBar()

            // Hide callout
            hideCallout()

            // Hide BottomSheet
            hideResultsListBottomSheet()

            // The screen is opened before results are requested, so the fragment exists when they
            // arrive.
            openFragment(AutoCompleteFragment::class.java.simpleName)

            // Get auto complete results
            searchViewModel.getAutoCompleteResult(
                getMapExtent(),
                searchString
            )
        } else {
            // Cancel pending runnables if there are any
            if (hasFocus && activeFragmentTag == AutoCompleteFragment::class.java.simpleName) {
                // Regaining focus while autocomplete is already open cancels any delayed
                // back-to-map, results-sheet or callout runnable, so it cannot pull the screen
                // away from autocomplete.
                handler.removeCallbacks(runnableMap)
                handler.removeCallbacks(runnableResultsSheet)
                handler.removeCallbacks(runnableCallout)
            }
        }
    }

    /**
     * Clears the current search from the map, the results sheet, the view model and the search
     * field, then brings back the navigation bar. When a MapFragment exists but
     * clearResultsGraphic returns false, nothing else is changed.
     */
    private fun cancelSearch() {
        // Cancel search initiated by the close icon in results bottom sheet OR close icon inside search bar beside search text
        val mapFragment = transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment
        // Clear the results from map
        if (mapFragment == null || mapFragment.clearResultsGraphic()) {
            // Hide the bottom sheet
            hideResultsListBottomSheet()

            searchViewModel.clearSearchResult()

            // Clear searchView and show navigation bar
            findViewById<SearchView>(R.id.searchView).clearFocus()
            searchString = ""
            findViewById<SearchView>(R.id.searchView).setQuery("", false)
            // The shared list is emptied in place and the adapter is notified, so
            // shouldShowSearchResultsSheet is false from here on.
            searchResultsArray.clear()
            resultsListAdapter?.notifyDataSetChanged()
            showNavigationBar()
        }
    }

    /**
     * Without animation the bar is set to GONE at once. With animation it fades over 100 ms, and
     * the listener from initSearchWidget sets it to GONE when the fade reaches alpha 0.
     */
    private fun hideSearchBar(withAnimation: Boolean = false) {
        if (withAnimation) {
            findViewById<ConstraintLayout>(R.id.searchContainer).animate().alpha(0F).setDuration(100)
                .start()
        } else {
            findViewById<ConstraintLayout>(R.id.searchContainer).visibility = View.GONE
        }
    }

    /**
     * Visibility is set before the fade, so a bar left GONE by a faded hide reappears and animates
     * back to full alpha.
     */
    private fun showSearchBar() {
        findViewById<ConstraintLayout>(R.id.searchContainer).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.searchContainer).animate().alpha(1F).setDuration(100)
            .start()
    }

    /**
     * Searching for location text
     * @param q search text
     */
    private fun search(q: String?) {
        // Records the query for backToMapView and marks it as a search-bar search, which stops
        // onSelectedItemChanged from clearing the text later.
        searchString = q ?: ""
        isSearchBar = true

        // Dropping focus here also ends the autocomplete path in searchFocusChanged.
        findViewById<SearchView>(R.id.searchView).clearFocus()
        // Old results and the map's current selection are cleared before the request, so the first
        // page fills an empty list.
        searchResultsArray.clear()
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.run {
            cancelSearchAndSelection()
        }
        // Offset 0 requests the first page. Further pages are requested from the scroll listener
        // in initList, with the current list size as the offset.
        searchViewModel.getSearchResult(
            getMapExtent(),
            q,
            0,
            isNearBySearch,
            // Hide the loading spinner
            SpinnerHider(this)
        )
    }

    /**
     * Returns the visible map area when a MapFragment exists and reports one; otherwise it returns
     * MapFragment.defaultExtent. The return@getMapExtent label leaves the whole function from
     * inside run.
     */
    fun getMapExtent(): MapExtent {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.run {
            mapExtent?.let {
                return@getMapExtent it
            }
        }
        return MapFragment.defaultExtent
    }

    /**
     * The property getter would also compile to getMapExtent(), which would clash with the
     * function above, so JvmName gives it a different JVM name.
     */
    val mapExtent: MapExtent
        @JvmName("mapExtentProperty") get() = getMapExtent()

    /* ----------------------------------------------------------------------------------------------------------
     ------------------------------------------- Navigation Handling --------------------------------------------
    -----------------------------------------------------------------------------------------------------------*/

    private fun initNavigation() {
        // Each bottom item opens its top-level screen. Returning true marks the item as selected.
        // Setting selectedItemId in code also runs this listener, which is how
        // onSelectedItemChanged, backToMapView and handleIntent switch screens.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener { item ->
            findViewById<BottomNavigationView>(R.id.navigation).visibility
            when (item.itemId) {
                R.id.item_map -> {
                    openFragment(MapFragment::class.java.simpleName)
                }

                R.id.item_funerals -> {
                    openFragment(FuneralsFragment::class.java.simpleName)
                }

                R.id.item_quick_search -> {
                    openFragment(QuickSearchFragment::class.java.simpleName)
                }

                R.id.item_menu -> {
                    openFragment(MenuFragment::class.java.simpleName)
                }
            }
            true
        }

        // Selecting the item that is already current resets that screen: quick search returns to
        // its first level, funerals reload the calendar, and the menu refreshes. Reselecting the
        // map does nothing.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemReselectedListener { item ->
            when (item.itemId) {
                R.id.item_quick_search -> {
                    (transaction.findFragmentByTag(activeFragmentTag) as? QuickSearchFragment)?.run { resetAdvanceSearchList() }
                }

                R.id.item_funerals -> {
                    (transaction.findFragmentByTag(activeFragmentTag) as? FuneralsFragment)?.run { this.refreshCalender() }
                }

                R.id.item_menu -> {
                    (transaction.findFragmentByTag(activeFragmentTag) as? MenuFragment)?.run { this.refreshView() }
                }
            }
        }
    }

    /**
     * Switches the bottom bar between the map colour set on the primary colour and the default
     * colour set on white.
     */
    private fun colorBottomNavigationBar(isColored: Boolean) {
        if (isColored) {
            findViewById<BottomNavigationView>(R.id.navigation).itemIconTintList =
                ContextCompat.getColorStateList(this, R.color.bottom_navigation_colors_map)
            findViewById<BottomNavigationView>(R.id.navigation).itemTextColor =
                ContextCompat.getColorStateList(this, R.color.bottom_navigation_colors_map)
            findViewById<BottomNavigationView>(R.id.navigation).setBackgroundColor(
                ResourcesCompat.getColor(resources, R.color.colorPrimary, null)
            )
        } else {
            findViewById<BottomNavigationView>(R.id.navigation).itemIconTintList =
                ContextCompat.getColorStateList(this, R.color.bottom_navigation_colors)
            findViewById<BottomNavigationView>(R.id.navigation).itemTextColor =
                ContextCompat.getColorStateList(this, R.color.bottom_navigation_colors)
            findViewById<BottomNavigationView>(R.id.navigation).setBackgroundColor(
                ResourcesCompat.getColor(resources, android.R.color.white, null)
            )
        }
    }

    /**
     * Returns to the map from any screen and restores the search bar, then the callout or results
     * sheet, then the navigation bar. The work is posted with no delay so it runs after the
     * current event. Any earlier pending return is removed first, and searchFocusChanged can still
     * cancel it before it runs.
     */
    private fun backToMapView() {
        handler.removeCallbacks(runnableMap)
        // Runs later on the main thread, so it reads the selection and results as they are at that
        // time, not when backToMapView was called.
        runnableMap = Runnable {
            // Change the background of search bar to gray
            findViewById<ConstraintLayout>(R.id.searchContainer)
                .backgroundTintList = ContextCompat.getColorStateList(this, R.color.lighter_gray)

            // Display search icon
            findViewById<ImageButton>(R.id.btnSearch).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.search
                )
            )

            // Display favourite button
            findViewById<ImageButton>(R.id.btnFavorites).visibility = View.VISIBLE
            // The favourites button and its divider were hidden while autocomplete was open.
            findViewById<View>(R.id.dividerSearchBar).visibility = View.VISIBLE

            // Show callout if there is a selected index
            if (selectionViewModel.hasSelectedIndex()) {
                // Make the search view display the selected text
                findViewById<SearchView>(R.id.searchView).setQuery(searchString, false)
                // The search text is restored before the callout is scheduled, so the field shows
                // the selected place.
                showCallout(selectionViewModel.selectedItem)
            }

            // Show back the bottom sheet
            if (shouldShowSearchResultsSheet()) {
                // Make the search view display the selected text
                findViewById<SearchView>(R.id.searchView).setQuery(searchString, false)
                // Results take the bottom of the screen in place of the navigation bar. The bar
                // returns only when neither results nor a selection is showing.
                showResultsListBottomSheet()
            } else if (!selectionViewModel.hasSelectedIndex()) {
                //if no search result sheet is open show the navigation
                showNavigationBar()
            }

            // Open map fragment
            openFragment(MapFragment::class.java.simpleName)
            // This makes the bottom bar match. Its selection listener opens MapFragment again,
            // which is harmless because that fragment is already active.
            findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.item_map
        }

        handler.postDelayed(runnableMap, 0)
    }

    /**
     * Shows the fragment with the given tag, adding it the first time, then hides the previous one
     * and makes this tag active. Some screens refresh when shown again. A tag with no matching
     * branch adds nothing, but it still hides the previous screen and becomes the active tag.
     */
    fun openFragment(fragmentTag: String){
        // A message from the previous screen would otherwise stay on top of the new one.
        snackbar.dismiss()
        // Check if this fragment already exists
        if (transaction.findFragmentByTag(fragmentTag) != null){
            // Autocomplete slides in and its list returns to the top, so old suggestions scroll
            // back into view.
            if (fragmentTag == AutoCompleteFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .show(transaction.findFragmentByTag(fragmentTag)!!)
                    .commitNowAllowingStateLoss()
                val resultsList = findViewById<RecyclerView?>(R.id.RVautoCompleteList)
                resultsList?.scrollToPosition(0) //Scroll list to top

            } else {
                // Favourites are told whether they were opened from the map. activeFragmentTag
                // still holds the previous screen at this point.
                if (fragmentTag == FavoritesFragment::class.java.simpleName){
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                    (transaction.findFragmentByTag(fragmentTag) as? FavoritesFragment)?.refreshFavoritesList(activeFragmentTag == MapFragment::class.java.simpleName)
                } else if (fragmentTag == HistoryFragment::class.java.simpleName){
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                    (transaction.findFragmentByTag(fragmentTag) as? HistoryFragment)?.refreshHistory()
                } else if (fragmentTag == NotificationsFragment::class.java.simpleName){
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                    (transaction.findFragmentByTag(fragmentTag) as? NotificationsFragment)?.refreshNotifications()
                } else if (fragmentTag == FuneralsFragment::class.java.simpleName){
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                    (transaction.findFragmentByTag(fragmentTag) as? FuneralsFragment)?.refreshView()
                }
                else {
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                }
            }
        } else {
            // First time this fragment needs to be loaded (i.e create and add it)
            if (fragmentTag == MapFragment::class.java.simpleName){
                // Every new fragment goes into R.id.container with its simple class name as tag,
                // which is how each later findFragmentByTag call finds it.
                transaction.beginTransaction()
                    .add(R.id.container, MapFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == AutoCompleteFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .add(R.id.container, AutoCompleteFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == CategoriesFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, CategoriesFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == HistoryFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, HistoryFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == QuickSearchFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, QuickSearchFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == FavoritesFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, FavoritesFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == FuneralsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, FuneralsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == MenuFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, MenuFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == SettingsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, SettingsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == PushNotificationsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, PushNotificationsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == NavigationMapSettingsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, NavigationMapSettingsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
            else if (fragmentTag == RoutePreferenceFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, RoutePreferenceFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
            else if (fragmentTag == SpeedOptionsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, SpeedOptionsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
            else if (fragmentTag == SafetyCameraOptionsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, SafetyCameraOptionsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
            else if (fragmentTag == NotificationsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, NotificationsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
        }

        //Hide the previous fragment
        if (transaction.findFragmentByTag(activeFragmentTag) != null){
            //Hide previous fragment only if this is not the same as the active fragment
            if(activeFragmentTag != fragmentTag) {
                // The previous screen is hidden, not removed, so its state is kept for when it is
                // shown again. Reopening the active tag skips the hide.
                transaction.beginTransaction()
                    .hide(transaction.findFragmentByTag(activeFragmentTag)!!)
                    .commitNowAllowingStateLoss()
            }
        }

        // Set current fragment as the active fragment
        activeFragmentTag = fragmentTag

        //Report usage of the matching launcher shortcut
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Reports launcher-shortcut use on API 25 and above, where ShortcutManager exists, so
            // the launcher can rank the matching shortcut.
            if (fragmentTag == AutoCompleteFragment::class.java.simpleName){ // Search (Autocomplete) shortcut
                val shortcutManager = getSystemService(ShortcutManager::class.java)
                shortcutManager?.reportShortcutUsed(ID_SEARCH_KF)

            } else if (fragmentTag == QuickSearchFragment::class.java.simpleName){ // Quick search shortcut
                val shortcutManager = getSystemService(ShortcutManager::class.java)
                shortcutManager?.reportShortcutUsed(ID_QUICK_SEARCH)

            } else if (fragmentTag == FuneralsFragment::class.java.simpleName){ // Funerals shortcut
                val shortcutManager = getSystemService(ShortcutManager::class.java)
                shortcutManager?.reportShortcutUsed(ID_FUNERALS)

            } else if (fragmentTag == FavoritesFragment::class.java.simpleName){ // Favorites shortcut
                val shortcutManager = getSystemService(ShortcutManager::class.java)
                shortcutManager?.reportShortcutUsed(ID_FAVORITES)
            }
        }

        //Adjust views for selected fragment
        handleFragmentAppearance(fragmentTag) //Adjust the layout for the currently active fragment
    }

    // Adjusts the toolbar, search bar and navigation bar for the fragment being shown.
    private fun handleFragmentAppearance(fragmentTag: String) {
        // Sets the toolbar, search bar and navigation bar for the given screen. Every screen other
        // than the map hides the results sheet first.
        if (fragmentTag != MapFragment::class.java.simpleName) hideResultsListBottomSheet()
        when (fragmentTag) {
            MapFragment::class.java.simpleName -> {
                // Saved places are refetched each time the map returns, so home, work and parking
                // reflect changes made on other screens.
                searchViewModel.getSavedPlaces()
                showSearchBar()
                supportActionBar?.hide()
                // The navigation bar returns only when no callout and no results list claims the
                // bottom of the screen.
                if (!selectionViewModel.hasSelectedIndex() && !shouldShowSearchResultsSheet()) showNavigationBar()
            }
            CategoriesFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolbar_categories)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
            HistoryFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolbar_history)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
            QuickSearchFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                showNavigationBar()
                // Until the quick-search fragment exists, a default title is used. After that the
                // fragment sets a title for its current drill-down level.
                val quickSearchFragment: QuickSearchFragment? = transaction.findFragmentByTag(fragmentTag) as? QuickSearchFragment
                if (quickSearchFragment == null) findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolbar_governorates)
                else quickSearchFragment.customizeActionBar()
            }
            FavoritesFragment::class.java.simpleName  -> {
                hideSearchBar()
                hideNavigationBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolbar_favorites)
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
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.menu_settings)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                // Settings refresh each time they are shown, so values changed on their
                // sub-screens appear.
                hideNavigationBar()
                (transaction.findFragmentByTag(activeFragmentTag) as? SettingsFragment)?.refreshView()
            }
            PushNotificationsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_push_notifications)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            NavigationMapSettingsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_navigation_map_preferences)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            RoutePreferenceFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_route_preferences)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            SpeedOptionsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_speed_options)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            SafetyCameraOptionsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_safety_camera_preferences)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            NotificationsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.menu_notifications)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            // Navigation takes the whole screen: no bars, no action bar, no callout.
            NavFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.hide()
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
                hideNavigationBar()
                hideCallout()
            }
            else -> {
                // The remaining tags, such as autocomplete, the favourite editor, feedback, routes
                // and what-is-here, land here and get the search bar. onResume sets the bars for
                // several of these again after calling this.
                showSearchBar()
                supportActionBar?.hide()
            }
        }
    }

    /**
     * Opens the add or edit form for a favourite. The title argument is how onBackPressed tells
     * the two apart: with the add-place title Back returns to the map, otherwise it returns to
     * favourites. The saved name uses the title in the current language.
     */
    fun openFavoriteEditor(selectedItem: BaseSearchItem, title: String) {
        snackbar.dismiss()
        val newFragment = FavoriteEditorFragment()
        val bundle = Bundle()
        bundle.putString("kuwaitfinderandroid.title", title)
        // A null id is passed as an empty string, and the item's coordinates are passed as they
        // are.
        bundle.putString("kuwaitfinderandroid.id", selectedItem.ID.orEmpty())
        bundle.putDouble("kuwaitfinderandroid.x", selectedItem.x)
        bundle.putDouble("kuwaitfinderandroid.y", selectedItem.y)

        if (Storage.isArabic()) bundle.putString("kuwaitfinderandroid.favoritetitle", selectedItem.titleArabic)
        else bundle.putString("kuwaitfinderandroid.favoritetitle", selectedItem.titleEnglish)
        newFragment.arguments = bundle

        // The previous screen is hidden before the tag changes, because the hide looks it up by
        // the old tag.
        if (transaction.findFragmentByTag(activeFragmentTag) != null) {
            transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!).commitNowAllowingStateLoss()
        }

        activeFragmentTag = FavoriteEditorFragment::class.java.simpleName
        transaction.beginTransaction().add(R.id.container, newFragment, activeFragmentTag).commitNowAllowingStateLoss()
    }

    /**
     * Opens the what-is-here screen, passing the civil id of the item as a string, or an empty
     * string when there is none. The five listed subtypes are read directly. Any other subtype
     * goes through the else branch's cast to SearchItem, which throws when the item is not a
     * SearchItem.
     */
    private fun openWhatIsHere(selectedItem: BaseSearchItem) {
        snackbar.dismiss()
        val newFragment = WhatIsHereFragment()
        val bundle = Bundle()

        val civilIdString = when (selectedItem) {
            is SearchItem -> selectedItem.civilID?.toString()
            is AdvanceSearchItem -> selectedItem.civilID?.toString()
            is GeoEventItem -> selectedItem.civilID?.toString()
            is IdentifySearchItem -> selectedItem.civilID?.toString()
            is FavoritesSearchItem -> selectedItem.civilID?.toString()
            else ->  (selectedItem as SearchItem).civilID?.toString()
        }.orEmpty()
        bundle.putString("kuwaitfinderandroid.civil.id",civilIdString)


        newFragment.arguments = bundle
        if (transaction.findFragmentByTag(activeFragmentTag) != null) transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!).commitNowAllowingStateLoss()
        activeFragmentTag = WhatIsHereFragment::class.java.simpleName
        if (transaction.findFragmentByTag(WhatIsHereFragment::class.java.simpleName) !=null) transaction.findFragmentByTag(activeFragmentTag)?.onDestroy()
        transaction.beginTransaction().add(R.id.container, newFragment, activeFragmentTag).commitNowAllowingStateLoss()
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it follows the same per-screen back
     * rules as the system Back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the routes screen to the given item. A null item does nothing. The endpoint
     * coordinates, titles, details and feature type are passed as arguments, and the request is
     * logged.
     */
    private fun openRoutesView(selectedItem: BaseSearchItem?) {
        if (selectedItem != null) {
            // Cleared here. openHereNavigation sets it again only when routes are on top at that
            // moment.
            fromRoutes = false
            // Dismiss any possible snackbar

            snackbar.dismiss()

            val fragment = RoutesFragment()

            val arguments = Bundle()
            arguments.putDouble("kuwaitfinderandroid.endpoint.x", selectedItem.x)
            arguments.putDouble("kuwaitfinderandroid.endpoint.y", selectedItem.y)

            arguments.putString(
                "kuwaitfinderandroid.endpoint.title.arabic",
                selectedItem.titleArabic
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.title.english",
                selectedItem.titleEnglish
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.details.arabic",
                selectedItem.detailsArabic
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.details.english",
                selectedItem.detailsEnglish
            )
            arguments.putString(
                "kuwaitfinder.selected.type",
                selectedItem.featureType
            )


            fragment.arguments = arguments

            if (transaction.findFragmentByTag(activeFragmentTag) != null) {
                transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!).commitNowAllowingStateLoss()
            }
            activeFragmentTag = RoutesFragment::class.java.simpleName

            if (transaction.findFragmentByTag(activeFragmentTag) != null) {
                transaction.findFragmentByTag(activeFragmentTag)?.onDestroy()
            }

            transaction.beginTransaction()
                .add(R.id.container, fragment, activeFragmentTag).commitNowAllowingStateLoss()

            // The log message names the GPS position and the current selection, latitude first,
            // for example "From (29.3, 47.9) To (29.4, 48.0)". It reads the selection view model,
            // not the item passed in.
            ActionLoggingTask(
                ActionType.Navigation.name,
                ActionName.RetrieveRoutes.name,
                "From (" + GPSLocationManager.locationY + ", " + GPSLocationManager.locationX + ") To (" + selectionViewModel.selectedItem?.y + ", " + selectionViewModel.selectedItem?.x + ")"
            ).execute(RoutesViewCallback)
        }
    }

    /**
     * Starts in-app turn-by-turn navigation to the current selection when the map engine has
     * initialised; otherwise it shows a toast. The visible map extent becomes the starting
     * bounding box, and hasSelectedRoute tells the fragment whether a route was already chosen on
     * the routes screen.
     */
    fun openHereNavigation(hasSelectedRoute: Boolean) {
        if (Storage.isHereInit) {
            // Dismiss any possible snackbar
            snackbar.dismiss()

            val selectedItem = selectionViewModel.selectedItem

            val fragment = NavFragment()

            val boundingBox = mapExtent

            val arguments = Bundle()
            // Latitude grows northward, so the top-left corner pairs xMin with yMax and the
            // bottom-right pairs xMax with yMin. An extent from 47.8 to 48.1 in x and 29.2 to 29.5
            // in y gives top-left (47.8, 29.5) and bottom-right (48.1, 29.2).
            arguments.putDouble("kuwaitfinderandroid.boundingbox.topLeft.x", boundingBox.xMin)
            arguments.putDouble("kuwaitfinderandroid.boundingbox.topLeft.y", boundingBox.yMax)
            arguments.putDouble("kuwaitfinderandroid.boundingbox.bottomRight.x", boundingBox.xMax)
            arguments.putDouble("kuwaitfinderandroid.boundingbox.bottomRight.y", boundingBox.yMin)
            arguments.putBoolean("kuwaitfinderandroid.has.selected.route", hasSelectedRoute)
            // With no selection, the endpoint falls back to 0.0, 0.0.
            arguments.putDouble("kuwaitfinderandroid.endpoint.x", selectedItem?.x ?: 0.0)
            arguments.putDouble("kuwaitfinderandroid.endpoint.y", selectedItem?.y ?: 0.0)

            arguments.putString(
                "kuwaitfinderandroid.endpoint.title.arabic",
                selectedItem?.titleArabic
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.title.english",
                selectedItem?.titleEnglish
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.details.arabic",
                selectedItem?.detailsArabic
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.details.english",
                selectedItem?.detailsEnglish
            )


            fragment.arguments = arguments

            if (transaction.findFragmentByTag(activeFragmentTag) != null) {
                transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!)
                    .commitNowAllowingStateLoss()
            }

            // Recorded before the tag changes, because afterwards the tag no longer shows where
            // navigation started from.
            if (activeFragmentTag == RoutesFragment::class.java.simpleName) {
                fromRoutes = true
            }

            activeFragmentTag = NavFragment::class.java.simpleName

            // An older navigation fragment under the same tag is removed and the new one is added
            // in one transaction, so there is never more than one.
            if (transaction.findFragmentByTag(activeFragmentTag) != null) {
                val f = transaction.findFragmentByTag(activeFragmentTag)
                if (f != null) {
                    transaction.beginTransaction().remove(f)
                        .add(R.id.container, fragment, activeFragmentTag).commitNowAllowingStateLoss()
                }

            } else {
                transaction.beginTransaction()
                    .add(R.id.container, fragment, activeFragmentTag).commitNowAllowingStateLoss()
            }

            // Navigation has no search bar, callout, action bar or bottom bar; onBackPressed
            // restores them through backToMapView.
            hideSearchBar()
            hideCallout()
            supportActionBar?.hide()
            hideNavigationBar()
        }
        else {
            Toast.makeText(
                this,
                R.string.error_failed_here_init,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Hands navigation to the Google Maps app through a directions link with driving mode and
     * immediate navigation. The destination is the selection, latitude first. With no selection,
     * Kotlin concatenation writes the text "null" into the link.
     */
    fun openGoogleMapsNavigation() {
        // Dismiss any possible snackbar
        snackbar.dismiss()

        ActionLoggingTask(ActionType.Navigation.name, ActionName.NavigateViaGoogleMaps.name, "From (" + GPSLocationManager.locationY + ", " + GPSLocationManager.locationX + ") To (" + selectionViewModel.selectedItem?.y + ", " + selectionViewModel.selectedItem?.x + ")").execute(GoogleMapsNavigationCallback)

        val uri = Uri.parse(
            "https://www.google.com/maps/dir/" +
                    "?api=1" +
                    "&destination=" + selectionViewModel.selectedItem?.y + "," + selectionViewModel.selectedItem?.x +
                    "&travelmode=driving" +
                    "&dir_action=navigate"
        )

        val intent = Intent(Intent.ACTION_VIEW, uri)
        // With no app that can open the link, the failure is only logged and nothing is shown to
        // the user.
        try {
            startActivity(intent)

        } catch (ex: ActivityNotFoundException) { KuwaitFinderApplication.instance.logError(ex) }
    }


    /**
     * Hands navigation to an external navigator app, whose package name comes from a string
     * resource. If the app is installed, a deep link with the stop and navigate=true is sent to
     * that package; otherwise the app's store page opens. The attempt is logged either way.
     */
    fun openEsriNavigator() {
        // Dismiss any possible snackbar
        snackbar.dismiss()

        ActionLoggingTask(ActionType.Navigation.name, ActionName.NavigateViaEsriNavigator.name, "From (" + GPSLocationManager.locationY + ", " + GPSLocationManager.locationX + ") To (" + selectionViewModel.selectedItem?.y + ", " + selectionViewModel.selectedItem?.x + ")").execute(EsriNavigatorCallback)


        if (NavigationOptionsManager.isAppInstalled(getString(R.string.package_name_esri_navigator),
                this)) {
            val uri = Uri.parse(
                "arcgis-navigator://?stop=" + selectionViewModel.selectedItem?.y + "," + selectionViewModel.selectedItem?.x + "&navigate=true"
            )

            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Restricting the intent to that package keeps another app from claiming the deep
            // link.
            intent.setPackage(getString(R.string.package_name_esri_navigator))

            try {
                startActivity(intent)

            } catch (ex: ActivityNotFoundException) {
                KuwaitFinderApplication.instance.logError(ex)
            }

        } else {
            // Navigator not installed: open its store page instead
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.package_name_esri_navigator))
                    )
                )

            } catch (ex: ActivityNotFoundException) {
                KuwaitFinderApplication.instance.logError(ex)

            }
        }
    }

    /**
     * Opens the feedback form over a cleared screen. With an item, its type, coordinates, id and
     * title and details in the current language are passed; without one the form gets empty
     * arguments. A new fragment replaces the role of any earlier feedback form under the same tag.
     */
    fun openFeedbackForm(selectedItem: BaseSearchItem? = null) {
        // Dismiss any possible snackbar
        snackbar.dismiss()

        hideCallout()
        hideNavigationBar()
        hideSearchBar()

        val fragment = FeedbackFragment()

        val arguments = Bundle()

        // When no item is passed, as with a general feedback entry, no selected-place keys are set
        // and the form receives empty arguments.
        if (selectedItem != null) {
            arguments.putString("kuwaitfinder.selected.type", selectedItem.featureType)
            arguments.putDouble("kuwaitfinder.selected.x", selectedItem.x)
            arguments.putDouble("kuwaitfinder.selected.y", selectedItem.y)
            arguments.putString("kuwaitfinder.selected.id", selectedItem.ID)
            arguments.putString("kuwaitfinder.selected.title", if (Storage.isArabic()) selectedItem.titleArabic else selectedItem.titleEnglish)
            arguments.putString("kuwaitfinder.selected.details", if (Storage.isArabic()) selectedItem.detailsArabic else selectedItem.detailsEnglish)
        }

        fragment.arguments = arguments

        if (transaction.findFragmentByTag(activeFragmentTag) != null) {
            transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!).commitNowAllowingStateLoss()
        }

        activeFragmentTag = FeedbackFragment::class.java.simpleName

        if (transaction.findFragmentByTag(activeFragmentTag) != null) {
            transaction.findFragmentByTag(activeFragmentTag)?.onDestroy()
        }

        transaction.beginTransaction()
            .add(R.id.container, fragment, activeFragmentTag).commitNowAllowingStateLoss()
    }

    /**
     * Back is decided by the active screen, in order: an expanded street view collapses first,
     * then each screen has its own rule, and the map steps through callout, results and query
     * before sending the task to the background.
     */
    override fun onBackPressed() {
        if (isStreetViewEnabled && layoutStreetView.visibility == View.VISIBLE && isStreetViewExpanded) {
            collapseStreetView()
        } else if (activeFragmentTag == MenuFragment::class.java.simpleName) {
            // Selecting the map item runs the bottom-bar listener, which opens the map.
            navigation.selectedItemId = R.id.item_map
        } else if (activeFragmentTag == FuneralsFragment::class.java.simpleName) {
            navigation.selectedItemId = R.id.item_map
        } else if (activeFragmentTag == FavoritesFragment::class.java.simpleName) {
            backToMapView()
            KuwaitFinderApplication.instance.hideKeyboard(searchView)
        } else if (activeFragmentTag == FavoriteEditorFragment::class.java.simpleName) {
            // The editor's toolbar title tells add from edit. An add started from the callout
            // returns to the map, and an edit returns to the favourites list.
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
            // While the destination is not reached, NavFragment may take Back itself, for example
            // to close one of its own panels. A true result keeps navigation and only stops its
            // voice output.
            if (!Storage.isDestinationReached) {
                val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
                if (fragment != null && fragment.backPressed()) {
                    (transaction.findFragmentByTag(activeFragmentTag) as NavFragment?)?.stopVoiceManager()
                    return
                }
            }
            // Relaunch the activity to leave navigation, then restore the previous view
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // After 700 ms the navigation fragment is torn down. Back then goes to routes when
            // navigation started there and the destination was not reached, and to the map
            // otherwise.
            Handler(Looper.getMainLooper()).postDelayed({
                (transaction.findFragmentByTag(activeFragmentTag) as? NavFragment)?.onDestroy()
                if (fromRoutes && !Storage.isDestinationReached) {
                    openRoutesView(selectionViewModel.selectedItem)
                } else {
                    backToMapView()
                }
            }, 700L)
        } else if (activeFragmentTag == QuickSearchFragment::class.java.simpleName) {
            // While the toolbar spinner is showing, a quick-search level is still loading, so Back
            // is ignored. drillUp returns false at the top level, and Back then returns to the
            // map.
            if (spinnerToolbar.visibility != View.VISIBLE) {
                val fragment = transaction.findFragmentByTag(activeFragmentTag) as? QuickSearchFragment
                if (fragment != null && !fragment.drillUp()) {
                    navigation.selectedItemId = R.id.item_map
                }
            }
        } else if (activeFragmentTag == HistoryFragment::class.java.simpleName) {
            // History and categories are reached from autocomplete, so Back returns there.
            openFragment(AutoCompleteFragment::class.java.simpleName)
        } else if (activeFragmentTag == CategoriesFragment::class.java.simpleName) {
            openFragment(AutoCompleteFragment::class.java.simpleName)
        } else if (activeFragmentTag == AutoCompleteFragment::class.java.simpleName) {
            backToMapView()
        } else if (activeFragmentTag == SettingsFragment::class.java.simpleName) {
            // Selecting the menu item opens the menu through the bar listener. If the menu item is
            // already selected, the listener would not run, so the menu is opened directly.
            if (navigation.selectedItemId != R.id.item_menu) {
                navigation.selectedItemId = R.id.item_menu
            } else {
                openFragment(MenuFragment::class.java.simpleName)
            }
            showNavigationBar()
        } else if (activeFragmentTag == PushNotificationsFragment::class.java.simpleName) {
            // Each settings sub-screen returns to the settings screen.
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
            // Feedback opened from the map returns to the map; feedback opened elsewhere returns
            // to the menu, by the same reasoning as the settings branch.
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
            // On the map, Back first toggles a visible callout, which is at its resting or
            // expanded stage. The parked state falls through to the next checks: collapse an
            // expanded results list, then clear a query, then leave the app.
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
                // Moves the task to the background rather than finishing, so returning keeps the
                // map and its state.
                moveTaskToBack(true)
            }
        }
    }

    /**
     * These pass map-layer commands from the settings sheets to MapFragment, and do nothing when
     * no map exists.
     */
    fun toggleSelectedMapLayer() {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.changeBaseMap()
    }

    fun loadTrafficLayer() {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.loadTrafficLayer()
    }

    /**
     * Removes the traffic overlay by its layer name "Traffic".
     */
    fun removeTrafficLayer() {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.removeLayer("Traffic")
    }

    /**
     * The map settings sheet opens only while the map is on top and the map item is selected.
     */
    fun openMapSettingsBottomSheetDialog() {
        snackbar.dismiss()
        if (activeFragmentTag == MapFragment::class.java.simpleName && navigation.selectedItemId == R.id.item_map) {
            val fragment = MapSettingsBottomSheetDialogFragment()
            fragment.show(supportFragmentManager, MapSettingsBottomSheetDialogFragment::class.java.simpleName)
        }
    }

    /**
     * Shown when more than one navigation provider is enabled, so the user can choose.
     */
    private fun openNavigationOptionsBottomSheetDialog() {
        snackbar.dismiss()
        val fragment = NavigationOptionsBottomSheetDialogFragment()
        fragment.show(supportFragmentManager, NavigationOptionsBottomSheetDialogFragment::class.java.simpleName)
    }

    /**
     * Like the map settings sheet, this opens only on the map screen.
     */
    fun openShareLocationBottomSheetDialog() {
        snackbar.dismiss()
        if (activeFragmentTag == MapFragment::class.java.simpleName && navigation.selectedItemId == R.id.item_map) {
            val fragment = CurrentLocationBottomSheetDialogFragment()
            fragment.show(supportFragmentManager, CurrentLocationBottomSheetDialogFragment::class.java.simpleName)
        }
    }

    /**
     * setIntent keeps getIntent pointing at the new intent, which handlePassedInDocumentID,
     * handlePassedInTextSearch and the exit-navigation dialog read. The true flag allows the
     * exit-navigation dialog to appear.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent, true)
    }

    /**
     * Acts on the intent's action, then rewrites it to ACTION_VIEW, so the handleIntent call in
     * onResume sees an already handled intent and does nothing. While navigation is running, the
     * listed actions are held back, and only a new intent asks whether to leave navigation.
     */
    private fun handleIntent(intent: Intent, isFromNewIntent: Boolean = false) {

        val isNavActive = activeFragmentTag == NavFragment::class.java.simpleName



        if (isNavActive) {
            val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
            // The held-back path returns before the action is rewritten. The intent keeps its
            // action, and the exit dialog's OK button can later handle it again.
            if (fragment != null && fragment.isNavigating() && intent.action in arrayListOf(
                    ACTION_SEARCH_KF,
                    ACTION_QUICK_SEARCH,
                    ACTION_FUNERALS,
                    ACTION_FAVORITES,
                    ACTION_GENERAL_NOTIFICATION
                )
            ) {
                // ask user if they want to exit navigation
                if (isFromNewIntent) {
                    // The dialog is shown after 1000 ms, once the activity has resumed with the
                    // new intent.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showExitNavigationConfirmationDialog()
                    }, 1000)
                }
                return
            }
        }

        when (intent.action) {
            // Searches arriving through the searchable configuration, such as voice search, fill
            // the field, search, and return to the map so the results can show.
            Intent.ACTION_SEARCH -> {
                // set searchView query
                val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
                findViewById<SearchView>(R.id.searchView).setQuery(query, false)
                search(query)

                if (activeFragmentTag != MapFragment::class.java.simpleName) {
                    backToMapView()
                }
            }
            // Opens quick search, and moves the bottom bar to its item so the two stay in step.
            ACTION_QUICK_SEARCH -> {
                openFragment(QuickSearchFragment::class.java.simpleName)

                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId =
                    R.id.item_quick_search
            }
            ACTION_FAVORITES -> {
                // Without a login, the shortcut starts LoginActivity, and onResume opens
                // favourites if the user returns signed in.
                if (Storage.hasLoggedInUser()) {
                    // show favorites list

                    hideNavigationBar()
                    hideCallout()
                    hideResultsListBottomSheet()

                    openFragment(FavoritesFragment::class.java.simpleName)
                } else {
                    // login

                    isLoginFromShortCut = true

                    // isLoginFromShortCut is set before login starts, so that onResume opens the
                    // favorites once the user returns signed in.
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
            ACTION_FUNERALS -> {
                openFragment(FuneralsFragment::class.java.simpleName)

                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId =
                    R.id.item_funerals
            }
            // Focusing the field opens autocomplete through searchFocusChanged.
            ACTION_SEARCH_KF -> {
                findViewById<SearchView>(R.id.searchView).requestFocus()
            }
            // A notification without a type, or with the Id or Text type, returns to the map and
            // tries both a document lookup and a text search. Each of those does nothing when its
            // extra is missing. Every other type opens the notifications list.
            ACTION_GENERAL_NOTIFICATION -> {
                // check notification type
                isOpenFromNotification = true
                val notificationType =
                    intent.getStringExtra("kuwaitfinderandroid.selected.notification.type")

                if (notificationType.isNullOrEmpty()
                    || notificationType.equals(NotificationType.Id.name, true)
                    || notificationType.equals(NotificationType.Text.name, true)
                ) {
                    if (activeFragmentTag != MapFragment::class.java.simpleName) {
                        backToMapView()
                    }

                    handlePassedInDocumentID()
                    handlePassedInTextSearch()
                } else {
                    handleInfoNotification()
                }
            }
        }

        // Marks the intent as handled for the next onResume; see the note at the top of this
        // method.
        intent.action = Intent.ACTION_VIEW
    }


    /**
     * Slides the bar down and sets it to GONE at the end. A bar that is not VISIBLE is left alone,
     * so repeated calls do not restart the animation.
     */
    private fun hideNavigationBar() {
        if (findViewById<BottomNavigationView>(R.id.navigation).visibility == View.VISIBLE) {
            // cancel in-progress animations
            findViewById<BottomNavigationView>(R.id.navigation).animate().cancel()
            findViewById<BottomNavigationView>(R.id.navigation).clearAnimation()

            val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
            findViewById<BottomNavigationView>(R.id.navigation).startAnimation(animation)

            isNavigationBarAnimating = true

            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    // If showNavigationBar has cleared the flag in the meantime, the bar must stay
                    // visible, so the GONE step is skipped.
                    if (isNavigationBarAnimating) {
                        findViewById<BottomNavigationView>(R.id.navigation).visibility =
                            View.GONE

                        isNavigationBarAnimating = false
                    }
                }
            })
        }
    }

    /**
     * Shows the bar with a slide-up when it is hidden. On the four screens with a bottom bar it
     * also interrupts a hide that is still running, because that bar would otherwise finish
     * sliding away.
     */
    private fun showNavigationBar() {
        if (findViewById<BottomNavigationView>(R.id.navigation).visibility != View.VISIBLE
            || (isNavigationBarAnimating && (
                    // EDGE CASE
                    activeFragmentTag == MapFragment::class.java.simpleName
                            || activeFragmentTag == QuickSearchFragment::class.java.simpleName
                            || activeFragmentTag == FuneralsFragment::class.java.simpleName
                            || activeFragmentTag == MenuFragment::class.java.simpleName
                    )))
        {
            // Clearing the flag before the old animation is stopped keeps the hide's end listener
            // from setting the bar to GONE.
            isNavigationBarAnimating = false

            // cancel in-progress animations
            findViewById<BottomNavigationView>(R.id.navigation).animate().cancel()
            findViewById<BottomNavigationView>(R.id.navigation).clearAnimation()

            findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE

            val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
            findViewById<BottomNavigationView>(R.id.navigation).startAnimation(animation)
        }
    }

    ///////////////////////////////////////////////////
    // region Dialogs
    ///////////////////////////////////////////////////

    internal fun showShareDialog(shareURL: String) {
        // plain text share intent
        val intent = Intent().apply {
            // A plain-text send intent carrying the share link as its only content.
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareURL)
            type = "text/plain"
        }
        // receiver for app selection
        val receiver = Intent(this, ApplicationSelectorReceiver::class.java).apply {
            // When the user picks an app, the chooser broadcasts to ApplicationSelectorReceiver
            // through this PendingIntent, and the link travels with it as an extra. On API 31 and
            // above the PendingIntent must be mutable so the system can add the chosen component.
            // FLAG_UPDATE_CURRENT replaces the link held by any earlier PendingIntent with request
            // code 0.
            putExtra("kuwaitfinderandroid.share.url", shareURL)
        }
        // pending intent to handle app selection
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT

        // show chooser
        startActivity(
            Intent.createChooser(
                intent,
                getString(R.string.title_share),
                PendingIntent.getBroadcast(this, 0, receiver, flags).intentSender
            )
        )
    }

    /**
     * Asks whether to leave navigation for a held-back intent. OK removes the fragment under the
     * active tag, which is the navigation fragment, then handles the activity's current intent
     * again. With the fragment gone, the navigation check in handleIntent no longer blocks it.
     */
    private fun showExitNavigationConfirmationDialog() {
        // dismiss existing dialog
        exitNavDialog?.dismiss()
        // show new dialog
        exitNavDialog = AlertDialog.Builder(this).setMessage(getString(R.string.dialog_exit_navigation))
            .setPositiveButton(
                getString(android.R.string.ok)
            ) { _, _ ->
                // remove nav fragment
                val fragment = transaction.findFragmentByTag(activeFragmentTag)
                // activeFragmentTag still names NavFragment after the removal, so the later lookup
                // in handleIntent finds nothing and skips the block.
                if (fragment != null) {
                    transaction.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
                }

                // handle intent
                handleIntent(intent, false)
            }
            .setNegativeButton(getString(android.R.string.cancel), ::showExitNavigationConfirmationDialogListener).show().apply {
                // The buttons and message are styled after show(), because AlertDialog creates its
                // button and message views only when it is shown.
                getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.material_red,
                        null
                    )
                )
                getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        android.R.color.black,
                        null
                    )
                )

                findViewById<TextView>(android.R.id.message)?.typeface =
                    Typeface.create(
                        ResourcesCompat.getFont(
                            this@MainActivity,
                            R.font.product_sans_regular
                        ), Typeface.NORMAL
                    )
            }
    }

    // endregion


    private fun hideAllBottomSheetDialogs() {
        // remove all bottom sheets
        transaction.fragments.forEach {
            // Removes every open bottom-sheet dialog, such as the map settings, share-location and
            // navigation-option sheets, so a notification's result is not covered.
            // commitAllowingStateLoss is asynchronous, so the sheets may still be there for a
            // moment.
            if (it is BottomSheetDialogFragment) {
                transaction.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }


    /**
     * Initialises the map engine with credentials from the config, falling back to string
     * resources, and sets the disk cache under the app's external files folder. The init completes
     * later, and only its callback sets Storage.isHereInit.
     */
    private fun initHereEngine() {
        // get map engine instance
        val mapEngine: MapEngine = MapEngine.getInstance()

        // set application context
        val context = ApplicationContext(this)
        // set app_id & app_code
        context.setAppIdCode(
            Storage.config?.navigation?.credentials?.appID ?: getString(R.string.here_app_id),
            Storage.config?.navigation?.credentials?.appCode ?: getString(R.string.here_app_code)
        )
        // set license_key
        context.setLicenseKey(
            Storage.config?.navigation?.credentials?.licenseKey ?: getString(R.string.here_license_key)
        )

        // set external files path
        MapSettings.setDiskCacheRootPath(applicationContext.getExternalFilesDir(null).toString() + File.separator + ".here-maps")

        // init map engine
        mapEngine.init(context) {
            // Any error code other than NONE leaves the flag false. openHereNavigation and
            // onCalloutActionClick check this flag before opening anything that uses the engine.
            Storage.isHereInit = (it == OnEngineInitListener.Error.NONE)

            if (Storage.isHereInit) {
                // load up-to-date map
                val mapLoader = MapLoader.getInstance()
                // Map data updates are started only after a successful init, and only when the
                // loader reports one.
                if (mapLoader.checkForMapDataUpdate()) {
                    mapLoader.performMapDataUpdate()
                }
            }
        }
    }

    /**
     * Looks up a document by id and selects the first result, which the selection observer then
     * turns into a callout. The id comes from the argument, or from the intent extra when the
     * argument is blank. A missing id does nothing, and failures show a snackbar message.
     */
    fun handlePassedInDocumentID(id: String = "") {
        hideAllBottomSheetDialogs()

        var documentId = id
        if (documentId.isBlank())
            documentId =
                intent.getStringExtra("kuwaitfinderandroid.selected.document.id") ?: ""

        if (documentId.isNotEmpty()) {
            KuwaitFinderApplication.getInstance()
                .hideKeyboard(findViewById(R.id.searchView))
            findViewById<SearchView>(R.id.searchView).clearFocus()

            val searchTask = DocumentSearchTask(documentId)
            // With no result and no internet, the no-internet message is shown. Otherwise a result
            // that failed shows its error message, and an empty list shows the no-results message.
            searchTask.execute { taskResult ->
                if (taskResult != null || isInternetAvailable()) {
                    if (taskResult != null && taskResult.isSuccessful && taskResult.result != null) {
                        val gson = Gson()
                        val searchItem: Any? = try {
                            // The two literals differ, so this comparison is false and the result
                            // is always read as a list. Each element is turned back into JSON and
                            // parsed again, which gives Gson's own map type for every entry.
                            if ("Array" == "Object") {
                                gson.fromJson(
                                    gson.toJson(taskResult.result),
                                    Any::class.java
                                )
                            } else { //Array
                                val items = arrayListOf<Any?>()
                                for (obj in (taskResult.result as ArrayList<*>)) {
                                    items.add(gson.fromJson(gson.toJson(obj), Any::class.java))
                                }
                                items
                            }
                        } catch (t: Exception) {
                            KuwaitFinderApplication.getInstance().logError(t)
                            null
                        }

                        // A result that cannot be read counts as no results.
                        val searchList = searchItem as ArrayList<Any>? ?: arrayListOf()
                        if (searchList.size > 0) {
                            val itemList: ArrayList<*>
                            val item = searchList[0]
                            // The FeatureType value of the first entry picks one target class for
                            // the whole list, and the comparison ignores case. For example, a list
                            // whose first entry is a funeral converts every entry to
                            // FuneralItem.LocationData.
                            if (((item as LinkedTreeMap<*, *>)["FeatureType"] as String?).equals(
                                    FeatureType.FUNERAL.value, ignoreCase = true
                                )
                            ) {
                                val gsonFunerals = Gson()
                                val funeralItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFunerals.fromJson(
                                            gsonFunerals.toJson(taskResult.result),
                                            FuneralItem.LocationData::class.java
                                        )
                                    } else { //Array
                                        val funeralList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            funeralList.add(
                                                gsonFunerals.fromJson(
                                                    gsonFunerals.toJson(obj),
                                                    FuneralItem.LocationData::class.java
                                                )
                                            )
                                        }
                                        funeralList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                // When a conversion fails, this branch's value is null, and the
                                // non-null cast here then throws inside the task callback.
                                itemList = funeralItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.FAVORITE.value, ignoreCase = true
                                )
                            ) {
                                // Favourites, saved places (home, work, parking), geo events and
                                // everything else each repeat the same list conversion with their
                                // own item class.
                                val gsonFavorites = Gson()
                                val favoriteItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            FavoritesSearchItem::class.java
                                        )
                                    } else { //Array
                                        val favoriteList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            favoriteList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    FavoritesSearchItem::class.java
                                                )
                                            )
                                        }
                                        favoriteList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = favoriteItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.HOME.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val homeItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            SavedPlaceItem::class.java
                                        )
                                    } else { //Array
                                        val homeList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            homeList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    SavedPlaceItem::class.java
                                                )
                                            )
                                        }
                                        homeList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = homeItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.WORK.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val workItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            SavedPlaceItem::class.java
                                        )
                                    } else { //Array
                                        val workList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            workList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    SavedPlaceItem::class.java
                                                )
                                            )
                                        }
                                        workList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = workItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.SAVED_PARKING.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val parkingItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            SavedPlaceItem::class.java
                                        )
                                    } else { //Array
                                        val parkingList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            parkingList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    SavedPlaceItem::class.java
                                                )
                                            )
                                        }
                                        parkingList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = parkingItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.GEO_EVENT.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val geoEventItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            NotificationItem::class.java
                                        )
                                    } else { //Array
                                        val geoEventList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            geoEventList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    NotificationItem::class.java
                                                )
                                            )
                                        }
                                        geoEventList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = geoEventItems as ArrayList<*>
                            } else {
                                val gsonDefault = Gson()
                                val defaultItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonDefault.fromJson(
                                            gsonDefault.toJson(taskResult.result),
                                            SearchItem::class.java
                                        )
                                    } else { //Array
                                        val defaultList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            defaultList.add(
                                                gsonDefault.fromJson(
                                                    gsonDefault.toJson(obj),
                                                    SearchItem::class.java
                                                )
                                            )
                                        }
                                        defaultList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = defaultItems as ArrayList<*>
                            }

                            hideCallout()
                            // The first converted entry becomes the selection. The selection
                            // observer then brings the map forward and shows the callout, so the
                            // hideCallout call just before it clears any older callout first.
                            selectionViewModel.updateSelectedItem(itemList[0] as BaseSearchItem)
                        } else {
                            showSnackbarMessage(getString(R.string.msg_no_results))
                        }
                    } else if (taskResult?.error != null) {
                        // When the error has no message, a fixed "Server Error" text is shown.
                        showSnackbarMessage(taskResult.error.errorMessage ?: "Server Error")
                    }
                } else {
                    showSnackbarMessage(getString(R.string.txt_no_internet))
                }
            }
        }
    }

    /**
     * Asks the server for a link to the current location and opens the share chooser with it. A
     * null result with no internet shows the no-internet message; a failed result shows its error.
     */
    fun shareCurrentLocation() {
        val shareTask = ShareCurrentLocationTask()
        shareTask.execute { taskResult ->
            if (taskResult != null || isInternetAvailable()) {
                if (taskResult != null && taskResult.isSuccessful) {
                    val generatedUrl: Any? = run {
                        val gson = Gson()
                        val obj: Any? = try {

                            // These literals are equal, so the single-value branch runs and the
                            // result is read as one String.
                            if ("Object" == "Object") {
                                val inputJsonObj: String? =
                                    gson.fromJson(gson.toJson(taskResult.result), String::class.java)
                                inputJsonObj
                            } else { //Array
                                val searchItems = arrayListOf<Any?>()
                                for (obj in (taskResult.result as ArrayList<*>)) {
                                    searchItems.add(gson.fromJson(gson.toJson(obj), String::class.java))
                                }
                                searchItems
                            }
                        } catch (t: Exception) {
                            KuwaitFinderApplication.getInstance().logError(t)
                            null
                        }
                        obj
                    }

                    // The parsed String is passed on as the link to share; a result that gives no
                    // String shares nothing.
                    (generatedUrl as String?)?.let { showShareDialog(it) }
                } else if (taskResult?.error != null) {
                    showSnackbarMessage(taskResult.error.errorMessage ?: "Server Error")
                }
            } else {
                showSnackbarMessage(getString(R.string.txt_no_internet))
            }
        }
    }

    /**
     * Runs a text search carried by a notification. The nearby extra is parsed with toBoolean,
     * which is true only for "true" in any case, so "yes" or a missing extra counts as false.
     */
    private fun handlePassedInTextSearch() {
        hideAllBottomSheetDialogs()

        val textSearch = intent.getStringExtra("kuwaitfinderandroid.selected.text.search")
        val hasNearByText = (intent.getStringExtra(
            "kuwaitfinderandroid.selected.text.nearby"
        ) ?: "false").toBoolean()

        if (!textSearch.isNullOrEmpty()) {
            KuwaitFinderApplication.getInstance()
                .hideKeyboard(findViewById(R.id.searchView))
            findViewById<SearchView>(R.id.searchView).clearFocus()
            // Goes through searchText, so the query appears in the field and is submitted like a
            // typed search.
            searchText(textSearch, hasNearByText)
        }
    }

    /**
     * Clears the callout and results, then lays the notifications list over the current screen.
     */
    private fun handleInfoNotification() {
        hideCallout()
        hideResultsListBottomSheet()

        openFragment(NotificationsFragment::class.java.simpleName)
    }

    /**
     * Only the GPS-enable request is handled. Any other request code is left to the superclass.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // The GPS request restarts location display only when the user accepted and GPS is now on.
        // The map fragment is found by its simple class name, so that tag must match the one it
        // was added under.
        if (requestCode == KuwaitFinderApplication.GPS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK &&
                GPSLocationManager.isGPSEnabled()
            ) {
                val mapFragment = transaction.findFragmentByTag(MapFragment::class.java.simpleName)
                (mapFragment as? MapFragment)?.startLocationDisplay()
            }
        }
    }

    /**
     * Runs after any permission request. It checks the notification permission again, starts the
     * location display once location is granted, and, if location was denied permanently, offers a
     * Settings button on the snackbar instead.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        checkNotificationPermission()

        if (checkLocationPermissions(false)) {
            val mapFragment = transaction.findFragmentByTag(
                MapFragment::class.java.simpleName
            )
            (mapFragment as? MapFragment)?.startLocationDisplay()
        } else if (isPermissionDeniedForever()) {
            // This action stays on the shared snackbar until showSnackbarMessage next clears it.
            snackbar.setAction(
                getString(R.string.btn_settings)
            ) { //Settings
                openAppSettings()
            }
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorYellow))
            snackbar.setText(getString(R.string.error_location_permission))
            snackbar.show()
        }
    }

    /**
     * Pauses the map, and stops the GPS logging service unless navigation is running. Navigation
     * therefore keeps logging while the app is in the background or in picture-in-picture.
     */
    override fun onPause() {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.onPause()
        val currentFragment: NavFragment? =
            transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
        if (currentFragment == null || !currentFragment.isNavigating()) {
            stopGPSLoggingService()
        }

        super.onPause()
    }

    /**
     * When the user leaves the app during active navigation, switches to picture-in-picture. This
     * needs API 24 or above and the system feature; otherwise the app simply goes to the
     * background.
     */
    override fun onUserLeaveHint() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return
        }
        if (activeFragmentTag == NavFragment::class.java.simpleName) {
            val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
            if (fragment?.isNavigating() != true) return
            if (!packageManager.hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE
                )
            ) {
                return
            }
            // Close the exit-navigation dialog before entering picture-in-picture
            exitNavDialog?.dismiss()
            try {
                // API 26 and above take an explicit aspect ratio. 10:11 is about 0.91, so the
                // window is slightly taller than it is wide.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    enterPictureInPictureMode(
                        PictureInPictureParams.Builder()
                            .setAspectRatio(Rational(10, 11)).build()
                    )
                } else {
                    enterPictureInPictureMode()
                }
            } catch (ex: Exception) {
                // A failure to enter picture-in-picture is only logged, and the app goes to the
                // background as usual.
                KuwaitFinderApplication.getInstance().logError(ex)
            }
        }
    }

    /**
     * Passes the picture-in-picture state to pipViewModel, whose observer in onCreate starts the
     * activity again if navigation has ended while in picture-in-picture. The running navigation
     * fragment switches between its compact and full layouts.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        config: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, config)
        pipViewModel.updatePIP(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            // PIP mode
            if (activeFragmentTag == NavFragment::class.java.simpleName) {

                val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
                if (fragment?.isNavigating() == true) {
                    fragment.changeUIToPIP()
                }
            }
        } else {
            if (activeFragmentTag == NavFragment::class.java.simpleName) {
                val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
                if (fragment?.isNavigating() == true) {
                    fragment.changeUIToFullscreen()
                }
            }
        }
    }

    /**
     * On each resume: refreshes the user, restores the bars for the active screen, resumes the
     * map, handles any pending intent, then completes a login flow that was waiting. The
     * notification flag skips the first two steps once.
     */
    override fun onResume() {
        super.onResume()
        /** Update firebase user. */
        userViewModel.updateUser(AccountManager.getCurrentUser())

        if (!isOpenFromNotification) {
            // Handle the fragment appearance according to the active fragment tag
            if (activeFragmentTag.isEmpty()) {
                // An empty tag means no screen has been opened yet, as on a normal first launch,
                // so the map is opened now.
                backToMapView()
            } else {
                handleFragmentAppearance(activeFragmentTag)
            }
        }

        // Resume Map Fragment if it exists
        val mapFragment =
            transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment
        // MapFragment's own onResume is called directly because it stays hidden rather than
        // removed while other screens are on top.
        mapFragment?.onResume()

        // Handle the launch intent and restore the bars, unless opened from a notification
        if (!isOpenFromNotification) {
            // The intent's action was rewritten to ACTION_VIEW the first time it was handled, so
            // this acts only on an intent that has not been handled yet.
            handleIntent(intent)
            // This block repeats handleFragmentAppearance for most screens. For the favourite
            // editor, feedback, routes and what-is-here screens, it overrides that method's
            // default branch, which would have shown the search bar.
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
                    // Same rule as in handleFragmentAppearance: the navigation bar returns only
                    // when no callout and no results list is showing.
                    if (!selectionViewModel.hasSelectedIndex() && !shouldShowSearchResultsSheet()) {
                        showNavigationBar()
                    }
                }
                AutoCompleteFragment::class.java.simpleName -> {
                    showSearchBar()
                    supportActionBar?.hide()
                }
                FavoriteEditorFragment::class.java.simpleName -> {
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
            // The resume caused by the notification has been skipped, so the next resume handles
            // the screen normally.
            isOpenFromNotification = false
        }

        // Handle user login from favorites button or shortcut
        if (isLoginFromBtnFavorites || isLoginFromShortCut) {
            // Only one pending login flow is completed per resume, and its flag is cleared even
            // when the user came back without logging in, so a cancelled login does not fire
            // later.
            isLoginFromBtnFavorites = false
            isLoginFromShortCut = false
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
                val item = selectionViewModel.selectedItem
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

    /**
     * Clears the shared selection and results, and destroys the map through its own onDestroy,
     * before the activity goes away.
     */
    override fun onDestroy() {
        searchViewModel.clearSearchResult()
        selectionViewModel.updateSelectedItem(null)
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName)as? MapFragment)?.onDestroy()
        super.onDestroy()
    }

    //region Bottom Sheet - Search Result List Init
    private fun initResultsListBottomSheetView() {
        // Sets up the results sheet and its list, and subscribes to search results. The sheet
        // starts hidden.
        resultsListSheetBehavior =
            BottomSheetBehavior.from(findViewById<View>(R.id.resultsListBottomSheet))
        resultsListSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // On the map, hiding the sheet cancels the whole search, unless a callout is open,
                // in which case the list only made room for it. On any other screen, each state
                // change hides the sheet again.
                if(activeFragmentTag==MapFragment::class.java.simpleName) {
                    if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                        if (selectionViewModel.hasSelectedIndex() == true) {
                            return
                        }
                        (transaction.findFragmentByTag(MapFragment::class.java.simpleName)as? MapFragment)?.cancelSearchAndSelection()
                        cancelSearch()
                    } else {
                        if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                            // The list is refreshed on expanding, because pages that arrived while
                            // it was collapsed were only stored.
                            resultsListAdapter?.notifyDataSetChanged()
                        }
                    }
                }else{
                    hideResultsListBottomSheet()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        // Tapping the sheet's header toggles it between collapsed and expanded, but only on the
        // map.
        findViewById<View>(R.id.viewSearchResultsToolbar).setOnClickListener {
            if(activeFragmentTag==MapFragment::class.java.simpleName) {
                if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    resultsListSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    resultsListSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }
        initList()

        // Receives each search result list from SearchViewModel. It ends any paging spinner,
        // cancels the search when nothing came back, and otherwise copies the list and opens or
        // refreshes the sheet.
        searchViewModel.searchObserver.observe(this, { array ->
            isUpdatingList = false
            findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
            if (!isInternetAvailable()) {
                showSnackbarMessage(getString(R.string.txt_no_internet))
            }
            // A null list when nothing is stored yet, or an empty list, counts as no results and
            // runs cancelSearch, which also brings back the navigation bar.
            if (array == null && searchResultsArray.size == 0 || array != null && array.size == 0) {
                cancelSearch()
            }
            if ( array!=null && array.size > 0) {
                // The incoming list replaces the stored one, so every page delivery carries the
                // full list loaded so far.
                searchResultsArray.clear()
                searchResultsArray.addAll(array)
                if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    resultsListAdapter?.notifyDataSetChanged()
                } else {
                    // A collapsed sheet is only reopened while the navigation bar is showing
                    if ((shouldShowSearchResultsSheet() && resultsListSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED)
                        || (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED
                                && findViewById<BottomNavigationView>(R.id.navigation).visibility != View.GONE)) {
                        // The sheet is opened for a new search, and the list is redrawn only while
                        // it holds no more than one page. With a page size of 20, a first page of
                        // 20 redraws; a total of 40 does not.
                        showResultsListBottomSheet(true)
                        if (searchResultsArray.size <= (Storage.config?.search?.pageSize ?: 20)) {
                            resultsListAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
        hideResultsListBottomSheet()
    }


    /**
     * Non-empty results decide whether the bottom of the map belongs to the results sheet instead
     * of the navigation bar.
     */
    private fun shouldShowSearchResultsSheet(): Boolean = searchResultsArray.isNotEmpty()

    /**
     * Attaches the adapter, layout manager and item animator to the results list, then wires taps
     * and scroll paging.
     */
    private fun initList() {
        resultsListAdapter = SearchResultsAdapter(searchResultsArray)
        findViewById<RecyclerView>(R.id.RVsearchResultsList).adapter = resultsListAdapter
        val layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.RVsearchResultsList).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.RVsearchResultsList).itemAnimator = DefaultItemAnimator()
        resultsListAdapter?.notifyDataSetChanged()

        findViewById<RecyclerView>(R.id.RVsearchResultsList).addOnItemTouchListener(
                ListTouchListener(this, findViewById<RecyclerView>(R.id.RVsearchResultsList),
                        object : ListTouchListener.OnTouchActionListener {
                            override fun onLeftSwipe(view: View, position: Int) {
                            }

                            override fun onRightSwipe(view: View, position: Int) {
                            }

                            override fun onClick(view: View, position: Int) {
                                // The position is checked against the list, because a tap can
                                // arrive after the list has shrunk.
                                if (position >= 0 && position < searchResultsArray.size) {
                                    // Selecting an item brings up its callout through the
                                    // selection observer, and the list drops to collapsed behind
                                    // it.
                                    selectionViewModel.updateSelectedItem(searchResultsArray[position])
                                    resultsListSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                                }
                            }
                        }
                    )
            )
        findViewById<RecyclerView>(R.id.RVsearchResultsList).addOnScrollListener(object : RecyclerView.OnScrollListener() {

                // When a downward scroll shows the last item, requests the next page, with the
                // number of results already loaded as the offset. For example, 8 visible items
                // from position 12 of 20 gives 8 + 12 = 20, which reaches the end.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = layoutManager.childCount
                        totalItemCount = layoutManager.itemCount
                        pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            if (!isUpdatingList) {
                                isUpdatingList = true
                                // The spinner shows only when the list size is a whole number of
                                // pages, such as 40 with a page size of 20. A total of 37 shows no
                                // spinner, yet the request is still sent.
                                if(( searchResultsArray.size) % (Storage.config?.search?.pageSize ?: 20)==0) {
                                    findViewById<ProgressBar>(R.id.spinner).visibility = View.VISIBLE
                                }
                                // The query is passed as null and the offset as the current size.
                                // The completion callback also clears isUpdatingList, so paging
                                // can resume when no observer update arrives.
                                searchViewModel.getSearchResult(
                                    getMapExtent(),
                                    null,
                                    searchResultsArray.size,
                                    isNearBySearch,
                                    {
                                        isUpdatingList = false
                                        findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
                                    }
                                )
                            }
                        }
                    }
                }
            })
    }

    /**
     * Stops any animation and pending show, then sets the sheet to hidden and GONE. The state
     * callback sees STATE_HIDDEN too, so on the map with no selection this also cancels the
     * search.
     */
    private fun hideResultsListBottomSheet() {
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).clearAnimation()
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).animate().cancel()
        handler.removeCallbacks(runnableResultsSheet)
        resultsListSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).visibility = View.GONE
    }


    /**
     * Makes the sheet visible in place of the navigation bar with a 56 dp peek height; at a
     * density of 2.75 that is 154 px. The state change is posted so it runs after the visibility
     * change has been laid out.
     */
    private fun showResultsListBottomSheet(isFirstDisplay: Boolean = false) {
        handler.removeCallbacks(runnableResultsSheet)
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).clearAnimation()
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).animate().cancel()
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).visibility = View.VISIBLE
        hideNavigationBar()
        resultsListSheetBehavior.setPeekHeight((56 * Resources.getSystem().displayMetrics.density).toInt())
        runnableResultsSheet = Runnable {
            // Only a hidden sheet is moved. An expanded or collapsed sheet keeps the state the
            // user left it in.
            if (resultsListSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED && resultsListSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
                resultsListSheetBehavior.state =
                    if (isFirstDisplay && !Storage.isResultsDisplayOnMap() && searchResultsArray.size > 1) {
                        BottomSheetBehavior.STATE_EXPANDED
                    } else {
                        BottomSheetBehavior.STATE_COLLAPSED
                    }
                resultsListSheetBehavior.setPeekHeight((56 * Resources.getSystem().displayMetrics.density).toInt())
            }
        }
        handler.postDelayed(runnableResultsSheet, 0)
    }
    //endregion

    private fun initSelectionCallout() {
        // Sets up the callout sheet, its click and copy handlers and its action buttons, parks it,
        // and only then starts following the selection.
        calloutSheetBehavior =
                ThreeStagesBottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.calloutBottomSheet))
        calloutSheetBehavior.setBottomSheetCallback(object :
            ThreeStagesBottomSheetBehavior.BottomSheetCallback() {
            // Changes of the callout's stage rearrange the map's floating buttons and search bar,
            // and recenter on the selection. Nothing happens on other screens.
            override fun onStateChanged(bottomSheet: View, @ThreeStagesBottomSheetBehavior.State newState: Int) {
                if (activeFragmentTag == MapFragment::class.java.simpleName) {
                    when (newState) {
                        // The expanded and collapsed states run the same hiding and recentering
                        // steps; the hidden state undoes them.
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            // layoutActions is GONE only while the callout is parked by
                            // hideCallout, so stage changes during parking are ignored here.
                            if (findViewById<View>(R.id.layoutActions).visibility == View.GONE) return
                            if (isStreetViewEnabled) {
                                findViewById<View>(R.id.layoutStreetView).visibility = View.INVISIBLE
                            }
                            // Only the alpha is faded, so the button keeps its visibility; the hidden
                            // state fades it back to 1.
                            findViewById<ImageButton?>(R.id.btnLayersToggle)?.animate()?.alpha(
                                0f
                            )?.setDuration(100)?.start()
                            findViewById<ImageButton?>(R.id.btnCompass)?.animate()?.alpha(
                                0f
                            )?.setDuration(100)?.start()
                            // hide the floating buttons while the callout is open
                            findViewById<ImageButton?>(R.id.btnParking)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnHome)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnWork)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }

                            // hide the search bar while the callout is open
                            hideSearchBar(true)

                            val mapFragment =
                                transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment
                            // The fixed 500.0 offset here differs from the peek-height offset that
                            // the hidden state computes.
                            mapFragment?.recenterToSelection(500.0)

                        }
                        // The collapsed stage handles the buttons, search bar and recentering the
                        // same way as the expanded stage, without the parking check.
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            if (isStreetViewEnabled) {
                                findViewById<View>(R.id.layoutStreetView).visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnLayersToggle)?.animate()?.alpha(
                                0f
                            )?.setDuration(100)?.start()
                            findViewById<ImageButton?>(R.id.btnCompass)?.animate()?.alpha(
                                0f
                            )?.setDuration(100)?.start()
                            // hide the floating buttons while the callout is open
                            findViewById<ImageButton?>(R.id.btnParking)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnHome)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnWork)?.takeIf { it.visibility == View.VISIBLE }?.apply {
                                visibility = View.INVISIBLE
                            }

                            // hide the search bar while the callout is open
                            hideSearchBar(true)

                            (transaction.findFragmentByTag(
                                MapFragment::class.java.simpleName
                            ) as? MapFragment)?.recenterToSelection(500.0)
                        }
                        // The resting stage of a shown callout, which showCalloutTask sets. The
                        // buttons and search bar come back, the street-view thumbnail shows when
                        // an image exists for the selection, and the map recenters on the
                        // selection.
                        BottomSheetBehavior.STATE_HIDDEN -> {
                            // restore hidden items on close callout
                            findViewById<ImageButton?>(R.id.btnLayersToggle)?.visibility = View.VISIBLE
                            findViewById<ImageButton?>(R.id.btnLayersToggle)?.animate()?.alpha(1f)?.setDuration(100)?.start()
                            findViewById<ImageButton?>(R.id.btnCompass)?.animate()?.alpha(1f)?.setDuration(100)?.start()
                            findViewById<ImageButton?>(R.id.btnParking)?.takeIf { it.visibility == View.INVISIBLE }?.apply {
                                visibility = View.VISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnHome)?.takeIf { it.visibility == View.INVISIBLE }?.apply {
                                visibility = View.VISIBLE
                            }
                            findViewById<ImageButton?>(R.id.btnWork)?.takeIf { it.visibility == View.INVISIBLE }?.apply {
                                visibility = View.VISIBLE
                            }
                            showSearchBar()
                            if (isStreetViewEnabled && streetViewModel.hasStreetViewImage() && selectionViewModel.hasSelectedIndex()) {
                                findViewById<View>(R.id.layoutStreetView).visibility = View.VISIBLE
                            }
                            // The peek height is converted from pixels to dp for the map offset. A
                            // 660 px peek at density 3.0 gives an offset of 220.0.
                            val offset =
                                (calloutSheetBehavior.peekHeight / resources.displayMetrics.density).toDouble()
                            (transaction.findFragmentByTag(
                                MapFragment::class.java.simpleName
                            ) as? MapFragment)?.recenterToSelection(offset, isFirstOpenCallout)
                            // The first-open flag is used for this one recentering only.
                            isFirstOpenCallout = false
                        }
                    }
                }
            }

            // While the sheet is dragged, the street-view thumbnail fades as the sheet rises. Past
            // half height it is hidden. At or below half, its alpha is 1 minus the offset, so an
            // offset of 0.2 gives 0.8.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if (activeFragmentTag == MapFragment::class.java.simpleName) {
                    if (isStreetViewEnabled && !streetViewModel.hasStreetViewImage()) {
                        findViewById<View>(R.id.layoutStreetView).visibility = View.INVISIBLE
                    } else if (slideOffset.toDouble() > 0.5) {
                        findViewById<View>(R.id.layoutStreetView).visibility =
                                View.INVISIBLE
                    } else if (isStreetViewEnabled && slideOffset.toDouble() <= 0.5) {
                        // The thumbnail comes back only when the callout is not parked and a place
                        // is selected.
                        if (findViewById<View>(R.id.layoutStreetView).visibility == View.INVISIBLE && !hideStreetView && selectionViewModel.hasSelectedIndex()) {
                            findViewById<View>(R.id.layoutStreetView).visibility =
                                    View.VISIBLE
                        }
                        findViewById<View>(R.id.layoutStreetView).animate()
                            .alpha(1 - slideOffset)
                            .setDuration(0).setStartDelay(0).start()
                    }
                }
            }
        })

        // Tapping the details area, the title or the details text moves the callout between its
        // resting and expanded stages.
        findViewById<View>(R.id.containerCalloutMainDetails).setOnClickListener {
            toggleCalloutExpansion()
        }
        findViewById<TextView>(R.id.tvCalloutTitle).setOnClickListener {
            toggleCalloutExpansion()
        }
        findViewById<TextView>(R.id.tvCalloutDetails).setOnClickListener {
            toggleCalloutExpansion()
        }
        // Focus from a keyboard or D-pad toggles the callout too. isPressed excludes focus gained
        // by touch, which the click listeners already handle.
        findViewById<TextView>(R.id.tvCalloutDetails).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && !v.isPressed)
                toggleCalloutExpansion()
        }
        findViewById<TextView>(R.id.tvCalloutTitle).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && !v.isPressed)
                toggleCalloutExpansion()
        }
        // Tapping the coordinates or the number copies that text to the clipboard and shows a
        // confirmation.
        findViewById<ConstraintLayout>(R.id.layoutCalloutCoordinates).setOnClickListener {
            findViewById<TextView>(R.id.tvCalloutCoordinatesText).also {
                copyToClipboard(
                    it.text,
                    getString(R.string.msg_clipboard)
                )
            }
        }
        findViewById<ConstraintLayout>(R.id.layoutCalloutPACINumber).setOnClickListener {
            findViewById<TextView>(R.id.tvCalloutPACINumber).also {
                copyToClipboard(
                    it.text,
                    getString(R.string.msg_clipboard)
                )
            }
        }

        initCalloutActions()

        // Parks the callout before any selection arrives. It must come after
        // initResultsListBottomSheetView, because it sets the results sheet's state.
        hideCallout()
        // The observer is registered last, so a selection that is already present can only reach a
        // fully set-up callout.
        selectionViewModel.selectionObserver.observe(this) { onSelectedItemChanged(this, it) }
    }

    /**
     * Connects the callout's street-view thumbnail, a web page driven through JavaScript handlers,
     * to the selection. Once the page reports ready, an image is requested for the selected
     * coordinates. When an image exists, the thumbnail shows only beside a callout at its resting
     * stage.
     */
    private fun initCalloutStreetView() {
        streetViewModel.getHasStreetViewImageObserver()
            .observe(this, Observer { hasImage ->
                if (hasImage == true) {
                    // Tells the page it is in the small, collapsed form before the thumbnail is
                    // shown.
                    webView.callHandler("openStreetView", arrayOf<Any>("false"), OnReturnValue<String> { })
                    if (isStreetViewEnabled) {
                        if (calloutBottomSheet.visibility == View.VISIBLE) {
                            if (calloutSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                                if (selectionViewModel.hasSelectedIndex()) {
                                    layoutStreetView.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                } else if (hasImage != null) {
                    layoutStreetView.visibility = View.INVISIBLE
                }
            })
        streetViewModel.getIsStreetViewReadyObserver()
            .observe(this, Observer { isStreetViewReady ->
                if (isStreetViewReady == true) {
                    // A ready page with no place selected yet makes no request. showCallout
                    // records the coordinates that a later ready event uses.
                    if (selectedX != null && selectedY != null) {
                        // Resets the has-image flag, so a thumbnail for the previous place does
                        // not show while the new request is pending.
                        streetViewModel.hasStreetViewImageOff()
                        webView
                            .callHandler(
                                "requestStreetView",
                                streetViewModel.getParamsArray(
                                    selectedX,
                                    selectedY,
                                    (if (Storage.isArabic()) selectionViewModel
                                        .selectedItem?.titleArabic else selectionViewModel
                                        .selectedItem?.titleEnglish) ?: ""
                                ),
                                OnReturnValue<Any> { }
                            )
                    }
                }
            })
        webView.settings.useWideViewPort = true
        // A fully transparent background lets the rounded thumbnail container show through behind
        // the page.
        webView.setBackgroundColor(0x00000000)
        webView
            .isHapticFeedbackEnabled = false
        webView
            .addJavascriptObject(JSApiViewModel(), null)
        // The cache is cleared so the page is loaded fresh. The request time added to the address
        // also makes each load's address distinct.
        webView
            .clearCache(true)
        val currentDateStr =
            DateManager.getCurrentDateAsString()
        // The address is the configured base followed by the lowercase language code and the
        // URL-encoded current date and time.
        webView.loadUrl(
            "${Storage.config?.streetView?.URL ?: ""}/?language=" + Storage.getCurrentLanguage().toString()
                .toLowerCase() + "&requesttime=" + URLEncoder.encode(
                currentDateStr,
                "UTF-8"
            )
        )
        // When the page asks to close its window while the view is not square, it is in full
        // screen, so the view collapses back to the square thumbnail.
        webView.setJavascriptCloseWindowListener(DWebView.JavascriptCloseWindowListener {
            if (webView.height != webView.width) {
                collapseStreetView()
            }
            false
        })
        // Long presses are consumed and turned off, so the web view's text-selection menu never
        // opens.
        webView.setOnLongClickListener { true }
        webView.isLongClickable = false
        // The first tap on the collapsed thumbnail expands it and is consumed. Once the view is
        // expanded, touches pass through to the page.
        webView.setOnTouchListener { _, event ->
            if ((event.action == MotionEvent.ACTION_UP)) {
                if (!isStreetViewExpanded) {
                    expandStreetView()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    /**
     * Expands the thumbnail to full screen: it fades out over 100 ms, is resized to the stored
     * full-screen size with no margins, the page is told it is expanded, and it fades back in over
     * 200 ms after a 200 ms delay, so it returns about 500 ms after the call.
     */
    private fun expandStreetView() {

        layoutStreetView.clearAnimation()
        layoutStreetView.animate().cancel()

        layoutStreetView
            .animate()
            .alpha(0f)
            .setDuration(100)
            .withEndAction {
                // Uses the size recorded by the layout listener in onCreate, which stays 0 before
                // the first layout.
                layoutStreetView.layoutParams.width = fullscreenWidth
                layoutStreetView.layoutParams.height = fullscreenHeight
                layoutStreetView.requestLayout()
                (webView.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
                webView.requestLayout()
                webView
                    .callHandler("openStreetView", arrayOf<Any>("true"), OnReturnValue<Boolean> { })
                layoutStreetView
                    .animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setStartDelay(200)
                    .withStartAction {
                        // The callout and its buttons are hidden when the fade-in starts, and only
                        // then is the view marked as expanded.
                        layoutActions.visibility = View.INVISIBLE
                        layoutDirectionsBtns.visibility = View.INVISIBLE
                        calloutBottomSheet.visibility = View.INVISIBLE
                        isStreetViewExpanded = true
                    }
                    .start()
            }
            .start()
    }

    /**
     * Shrinks the street view back to its square thumbnail size over 300 ms, telling the page
     * first. The callout and its buttons return at once and the margins are restored, while the
     * size animates.
     */
    private fun collapseStreetView() {

        layoutStreetView.clearAnimation()
        layoutStreetView.animate().cancel()

        webView
            .callHandler("openStreetView", arrayOf<Any>("false"), OnReturnValue<String> { })
        // Width and height animate together from their current size to size_street_view. Each
        // frame sets the layout parameters and requests a layout.
        val valueAnimatorWidth = ValueAnimator.ofInt(
            layoutStreetView.width,
            resources.getDimension(R.dimen.size_street_view).toInt()
        )
        val valueAnimatorHeight = ValueAnimator.ofInt(
            layoutStreetView.height,
            resources.getDimension(R.dimen.size_street_view).toInt()
        )
        valueAnimatorWidth
            .addUpdateListener { animation ->
                layoutStreetView.layoutParams.width = animation
                    .animatedValue as Int
                layoutStreetView.requestLayout()
            }
        valueAnimatorHeight
            .addUpdateListener { animation ->
                layoutStreetView.layoutParams.height = animation
                    .animatedValue as Int
                layoutStreetView.requestLayout()
            }

        val animatorSet = AnimatorSet()
        animatorSet.duration = 300

        animatorSet.playTogether(valueAnimatorHeight, valueAnimatorWidth)
        animatorSet.start()
        layoutActions.visibility = View.VISIBLE
        layoutDirectionsBtns.visibility = View.VISIBLE
        calloutBottomSheet.visibility = View.VISIBLE

        (webView.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            resources.getDimension(R.dimen.padding_eight).toInt(),
            resources.getDimension(R.dimen.padding_eight).toInt(),
            resources.getDimension(R.dimen.padding_eight).toInt(),
            resources.getDimension(R.dimen.padding_eight).toInt()
        )
        webView.requestLayout()
        webView.refreshDrawableState()
        // Cleared right away, before the animation ends, so Back and touches treat the view as
        // collapsed from this point on.
        isStreetViewExpanded = false
    }

    /**
     * Saves the parking spot for a logged-in user. Otherwise it starts login, and onResume saves
     * the spot if the user returns logged in.
     */
    fun handleAddParkingLocation() {
        if (Storage.hasLoggedInUser()) {
            addParking()
        } else {
            isLoginFromParking = true
            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
        }
    }

    /**
     * Asks the server to save a parking place, with no item given. Success refetches saved places;
     * anything else shows the server's message or "Server Error". With no internet, no request is
     * sent.
     */
    private fun addParking() {
        if (!isInternetAvailable()) {
            val message = getString(R.string.txt_no_internet)
            showSnackbarMessage(message)
        } else {
            val savedParkingTask = SavePlaceTask(null, FeatureType.SAVED_PARKING)
            savedParkingTask.execute { taskResult ->
                if (taskResult != null && taskResult.isSuccessful) {
                    val gson = Gson()
                    val isSuccess = try {
                        // Round-tripping through Gson turns the result into a boxed Boolean
                        // whatever form it was parsed into; a value Gson cannot read as a boolean
                        // is logged and becomes null, which counts as a failure.
                        gson.fromJson(gson.toJson(taskResult.result), Boolean::class.javaObjectType)
                    } catch (exception: Exception) {
                        KuwaitFinderApplication.instance.logError(exception)
                        null
                    }
                    // Only an explicit true counts as success. false or an unreadable value falls
                    // through to the error message.
                    if (isSuccess == true) {
                        searchViewModel.getSavedPlaces()
                        return@execute
                    }
                }
                val error = taskResult?.error
                val message = error?.errorMessage ?: "Server Error"
                showSnackbarMessage(message)
            }
        }
    }

    /**
     * Deletes a favourite on the server. On success it removes the item from the search view model
     * and cancels the search, which closes the callout that showed it. Failures show the server's
     * message, or a delete-failed message when there is none.
     */
    private fun deleteFavorite(itemID: String) {
        if (!isInternetAvailable()) {
            val message = getString(R.string.txt_no_internet)
            showSnackbarMessage(message)
        } else {
            val deleteTask = DeleteFavoritesTask(itemID)
            deleteTask.execute { taskResult ->
                if (taskResult == null && !isInternetAvailable()) {
                    val message = getString(R.string.txt_no_internet)
                    showSnackbarMessage(message)
                }
                if (taskResult != null && taskResult.isSuccessful) {
                    val gson = Gson()
                    val isSuccess = try {
                        gson.fromJson(gson.toJson(taskResult.result), Boolean::class.javaObjectType)
                    } catch (exception: Exception) {
                        KuwaitFinderApplication.instance.logError(exception)
                        null
                    }
                    if (isSuccess == true) {
                        searchViewModel.removeItem(itemID)
                        cancelSearch()
                        return@execute
                    }
                }
                val error = taskResult?.error
                if (error != null) {
                    val message = error.errorMessage ?: "Server Error"
                    showSnackbarMessage(message)
                } else {
                    val message = getString(R.string.error_failed_favorite_delete)
                    showSnackbarMessage(message)
                }
            }
        }
    }

    /**
     * Removes a saved home, work or parking place on the server. On success it removes the item,
     * refetches saved places and cancels the search. A null result with no internet shows the
     * no-internet message and stops there.
     */
    private fun removeSavedPlace(itemID: String) {
        if (!isInternetAvailable()) {
            val message = getString(R.string.txt_no_internet)
            showSnackbarMessage(message)
        } else {
            val deleteTask = RemoveSavedPlaceTask(itemID)
            deleteTask.execute { taskResult ->
                if (taskResult == null && !isInternetAvailable()) {
                    val message = getString(R.string.txt_no_internet)
                    showSnackbarMessage(message)
                    return@execute
                }
                if (taskResult != null && taskResult.isSuccessful) {
                    val gson = Gson()
                    val isSuccess = try {
                        gson.fromJson(gson.toJson(taskResult.result), Boolean::class.javaObjectType)
                    } catch (exception: Exception) {
                        KuwaitFinderApplication.instance.logError(exception)
                        null
                    }
                    if (isSuccess == true) {
                        searchViewModel.removeItem(itemID)
                        searchViewModel.getSavedPlaces()
                        cancelSearch()
                        return@execute
                    }
                }
                val error = taskResult?.error
                val message = error?.errorMessage ?: "Server Error"
                showSnackbarMessage(message)
            }
        }
    }

    /**
     * Confirms before removing a home or work place. Any type other than HOME uses the work label,
     * which is then inserted into the remove-place message, so HOME gives that message with the
     * home label.
     */
    private fun showDeleteConfirmationDialog(itemID: String, type: String) {
        var message = getString(if (type == FeatureType.HOME.value) R.string.txt_home else R.string.txt_work)
        message = getString(R.string.dialog_remove_place, message)
        val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok)) { _, i -> removeSavedPlace(itemID) }
                .setNegativeButton(getString(android.R.string.cancel)) { di, i ->
                    di.dismiss()
                }
                .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourcesCompat.getColor(resources, R.color.material_red, null))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
        val messageTextView = dialog.findViewById<TextView>(android.R.id.message)
        messageTextView?.typeface = Typeface.create(ResourcesCompat.getFont(this, R.font.product_sans_regular), Typeface.NORMAL)
    }

    /**
     * Wires the callout's action buttons. Each reads its item from view.tag, which
     * updateCalloutActionsTags sets in showCallout, so a button pressed before any item is shown
     * would cast a null tag and throw.
     */
    private fun initCalloutActions() {
        // Calout Elements Initiating
        val btnSave = findViewById<Button>(R.id.btnSave)
        btnSave.setOnClickListener { view ->
            if (Storage.hasLoggedInUser()) {
                hideCallout()
                val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
                openFavoriteEditor(selectedItem, getString(R.string.toolbar_add_place))
                hideSearchBar()
            } else {
                // The pending flag lets onResume open the add-place editor for the same selection
                // once the user returns logged in.
                isLoginFromCallout = true
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        val btnRemove = findViewById<Button>(R.id.btnRemove)
        // Favourites are deleted at once, home and work ask for confirmation first, and parking is
        // removed directly. Other feature types do nothing.
        btnRemove.setOnClickListener { view ->
            val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
            when {
                selectedItem.featureType == FeatureType.FAVORITE.value -> deleteFavorite(selectedItem.ID ?: "")
                selectedItem.featureType == FeatureType.HOME.value -> showDeleteConfirmationDialog(selectedItem.ID ?: "", selectedItem.featureType)
                selectedItem.featureType == FeatureType.WORK.value -> showDeleteConfirmationDialog(selectedItem.ID ?: "", selectedItem.featureType)
                selectedItem.featureType == FeatureType.SAVED_PARKING.value ->
                    removeSavedPlace(selectedItem.ID ?: "")
            }
        }

        val btnShare = findViewById<Button>(R.id.btnShare)
        btnShare.setOnClickListener { view ->

            val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
            // The button is turned off until the share request returns, so repeated taps cannot
            // start several requests. The handler receives this view.
            view.isEnabled = false
            val task = GetURLShareTask(selectedItem.ID
                    ?: "", selectedItem.x, selectedItem.y)
            task.execute(CalloutResultHandler(view, this))
        }
        val btnFeedback = findViewById<Button>(R.id.btnFeedback)
        // Feedback needs a connection, so the form opens only when one is available.
        btnFeedback.setOnClickListener { view ->
            if (!isInternetAvailable()) {
                val message = getString(R.string.txt_no_internet)
                showSnackbarMessage(message)
            } else {
                val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
                openFeedbackForm(selectedItem)
            }
        }

        val btnInfo = findViewById<Button>(R.id.btnInfo)
        btnInfo.setOnClickListener { view ->
            hideCallout()
            hideSearchBar()
            val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
            openWhatIsHere(selectedItem)
        }

        val btnCall = findViewById<Button>(R.id.btnCall)
        // Only shown for geo events with a phone number, so the tag is read as a GeoEventItem.
        // ACTION_DIAL opens the dialler with the number filled in and places no call itself.
        btnCall.setOnClickListener { view ->
            val selectedItem: GeoEventItem = view.tag as GeoEventItem
            val uri = "tel:${selectedItem.phoneNumber?.trim()}"
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(uri)
            try {
                startActivity(intent)
            } catch (exception: SecurityException) {
                KuwaitFinderApplication.instance.logError(exception)
                Toast.makeText(this, getString(R.string.error_failed_call), Toast.LENGTH_SHORT).show()
            } catch (exception: android.content.ActivityNotFoundException) {
                KuwaitFinderApplication.instance.logError(exception)
                Toast.makeText(this, getString(R.string.error_failed_call), Toast.LENGTH_SHORT).show()
            }
        }

        val btnNavigate = findViewById<LinearLayout>(R.id.btnNavigate)
        // Checks connection, location permission and GPS in order, and stops at the first one
        // missing. Then, when exactly one provider is enabled, it opens that provider directly.
        // When two or three are enabled, the last case is the first true one and the choice sheet
        // opens. When none is enabled, nothing happens.
        btnNavigate.setOnClickListener { view ->
            when {
                !isInternetAvailable() -> {
                    val message = getString(R.string.txt_no_internet)
                    showSnackbarMessage(message)
                }
                !checkLocationPermissions(false) -> requestAllLocationPermissions()
                !GPSLocationManager.isGPSEnabled() -> GPSLocationManager.requestGPSLocation(this)
                NavigationOptionsManager.isHereNavigationEnabled() && !NavigationOptionsManager.isGoogleNavigationEnabled() && !NavigationOptionsManager.isEsriNavigatorEnabled() ->
                    openHereNavigation(false)
                !NavigationOptionsManager.isHereNavigationEnabled() && NavigationOptionsManager.isGoogleNavigationEnabled() && !NavigationOptionsManager.isEsriNavigatorEnabled() ->
                    openGoogleMapsNavigation()
                !NavigationOptionsManager.isHereNavigationEnabled() && !NavigationOptionsManager.isGoogleNavigationEnabled() && NavigationOptionsManager.isEsriNavigatorEnabled() ->
                    openEsriNavigator()
                NavigationOptionsManager.isHereNavigationEnabled() || NavigationOptionsManager.isGoogleNavigationEnabled() || NavigationOptionsManager.isEsriNavigatorEnabled() ->
                    openNavigationOptionsBottomSheetDialog()
            }

        }

        val btnDirections = findViewById<LinearLayout>(R.id.btnDirections)
        btnDirections.setOnClickListener { view ->
            onCalloutActionClick(view)
        }
    }

    /**
     * Opens the routes screen for the tagged item, after checking connection, location permission
     * and GPS in that order. It does nothing unless the config enables in-app routing, and shows a
     * toast when the map engine failed to start.
     */
    fun onCalloutActionClick(view: View) {
        if (!isInternetAvailable()) {
            showSnackbarMessage(getString(R.string.txt_no_internet))
            return
        }
        if (!checkLocationPermissions(false)) {
            requestAllLocationPermissions()
            return
        }
        if (!GPSLocationManager.isGPSEnabled()) {
            GPSLocationManager.requestGPSLocation(this)
            return
        }

        val config = Storage.config
        if (config?.navigation?.navigationBy?.hereMaps == true) {
            if (Storage.isHereInit) {
                hideCallout()
                hideSearchBar()
                openRoutesView(view.tag as BaseSearchItem)
            } else {
                Toast.makeText(this, R.string.error_failed_here_init, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Hands the item to every action button through its tag. The click handlers read it from there
     * rather than from the selection view model.
     */
    private fun updateCalloutActionsTags(selectedItem: BaseSearchItem) {
        btnSave.tag = selectedItem
        btnRemove.tag = selectedItem
        btnShare.tag = selectedItem
        btnFeedback.tag = selectedItem
        btnInfo.tag = selectedItem
        btnCall.tag = selectedItem
        btnNavigate.tag = selectedItem
        btnDirections.tag = selectedItem
    }

    /**
     * Tapping moves a resting or collapsed callout to expanded, and an expanded one back to the
     * resting state. A sheet that is settling, dragging or parked is left alone.
     */
    private fun toggleCalloutExpansion() {
        when (calloutSheetBehavior.state) {
            BottomSheetBehavior.STATE_EXPANDED -> calloutSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            BottomSheetBehavior.STATE_HIDDEN,
            BottomSheetBehavior.STATE_COLLAPSED -> calloutSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            else -> {
            }
        }
    }

    /**
     * Parks the callout: it is invisible, hideable and in STATE_HALF_EXPANDED, with the floating
     * buttons and search bar restored. When it is already parked, which means that state with the
     * directions row GONE, nothing is changed.
     */
    private fun hideCallout() {
        calloutBottomSheet.clearAnimation()
        calloutBottomSheet.animate().cancel()
        handler.removeCallbacks(runnableCallout)
        if (calloutSheetBehavior.state != BottomSheetBehavior.STATE_HALF_EXPANDED || layoutDirectionsBtns.visibility != View.GONE) {
            // The buttons are shown again here, because the state callback ignores the hidden
            // stage while the callout is being parked.
            if (btnLayersToggle != null && btnLayersToggle.visibility == View.GONE) {
                btnLayersToggle.visibility = View.VISIBLE
                btnLayersToggle.animate().alpha(1f).setDuration(100).start()
            }
            btnCompass?.animate()?.alpha(1f)?.setDuration(100)?.start()
            if (btnParking?.visibility == View.INVISIBLE) {
                btnParking?.visibility = View.VISIBLE
            }
            if (btnHome?.visibility == View.INVISIBLE) {
                btnHome?.visibility = View.VISIBLE
            }
            if (btnWork?.visibility == View.INVISIBLE) {
                btnWork?.visibility = View.VISIBLE
            }
            // The search bar returns only on the map or on autocomplete, not on the other screens
            // that call hideCallout.
            if (activeFragmentTag == AutoCompleteFragment::class.java.simpleName || activeFragmentTag == MapFragment::class.java.simpleName) {
                showSearchBar()
            }
            // The results list drops to collapsed, so it does not stay expanded behind the next
            // callout.
            if (resultsListSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) resultsListSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            hideStreetView = true

            layoutActions.visibility = View.GONE
            layoutDirectionsBtns.visibility = View.GONE
            if (isStreetViewEnabled) {
                layoutStreetView.visibility = View.INVISIBLE
            }
            calloutBottomSheet.visibility = View.INVISIBLE
            // Hiding is allowed again before the state changes, so this behaviour accepts the
            // parked state.
            calloutSheetBehavior.isHideable = true
            calloutSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
    }

    private fun showCallout(selectedItem: BaseSearchItem?) {
        // Drops a show still waiting from an earlier call, so quick repeated selections show the
        // callout once.
        handler.removeCallbacks(runnableCallout)

        calloutBottomSheet.clearAnimation()
        // Stops any animation in flight, so the callout is shown from a settled position.
        calloutBottomSheet.animate().cancel()
        // A null item leaves every field and the stored coordinates as they were. The sheet is
        // still parked and shown again.
        if (selectedItem != null) {
            // Kept for the street-view ready observer, which may request the image after the page
            // finishes reloading.
            selectedX = selectedItem.x
            selectedY = selectedItem.y

            if (isStreetViewEnabled) {
                streetViewModel.hasStreetViewImageOff()

                // A ready page gets the request at once; otherwise the page is reloaded, and the
                // ready observer makes the request with the stored coordinates.
                if (streetViewModel.isStreetViewReady()) {
                    webView.callHandler("requestStreetView", streetViewModel.getParamsArray(selectedX, selectedY, (if (Storage.isArabic()) selectedItem.titleArabic else selectedItem.titleEnglish) ?: ""),
                        OnReturnValue<Any?> {
                        })
                } else {
                    webView.reload()
                }
            }

            updateCalloutActionsTags(selectedItem)

            // The directions button shows only when in-app navigation is enabled.
            btnDirections.visibility = if (NavigationOptionsManager.isHereNavigationEnabled()) View.VISIBLE else View.GONE

            // Title, details and the type line follow the app language. A type line appears only
            // for SearchItem, and only when both its subtype and type are set.
            if (Storage.isArabic()) {
                tvCalloutTitle.text = selectedItem.titleArabic
                tvCalloutDetails.text = selectedItem.detailsArabic
                if (selectedItem is SearchItem) {
                    if (!selectedItem.subTypeArabic.isNullOrEmpty() && !selectedItem.typeArabic.isNullOrEmpty()) {
                        layoutCalloutType.visibility = View.VISIBLE
                        tvCalloutTypeText.text = String.format("%s - %s", selectedItem.subTypeArabic, selectedItem.typeArabic)
                    } else {
                        layoutCalloutType.visibility = View.GONE
                    }
                } else {
                    layoutCalloutType.visibility = View.GONE
                }
            } else {
                tvCalloutTitle.text = selectedItem.titleEnglish
                tvCalloutDetails.text = selectedItem.detailsEnglish
                if (selectedItem is SearchItem) {
                    if (!selectedItem.subTypeEnglish.isNullOrEmpty() && !selectedItem.typeEnglish.isNullOrEmpty()) {
                        layoutCalloutType.visibility = View.VISIBLE
                        tvCalloutTypeText.text = String.format("%s - %s", selectedItem.subTypeEnglish, selectedItem.typeEnglish)
                    } else {
                        layoutCalloutType.visibility = View.GONE
                    }
                } else {
                    layoutCalloutType.visibility = View.GONE
                }
            }

            // The English locale keeps a decimal point in every language. %f prints six decimals,
            // latitude first, so y 29.375 and x 47.98 show as "29.375000, 47.980000".
            tvCalloutCoordinatesText.text = String.format(
                Locale.ENGLISH,
                "%f, %f",
                selectedItem.y,
                selectedItem.x
            )

            // The distance is shown only with GPS on and for values from 0 up to below 1000.
            // Values of 1 and above are shown with the km unit. Values below 1 are converted by
            // GPSLocationManager and shown with the m unit.
            if (GPSLocationManager.isGPSEnabled()) {
                if (selectedItem.distance < 0 || selectedItem.distance >= 1000) {
                    tvCalloutDistance.visibility = View.GONE
                } else {
                    tvCalloutDistance.visibility = View.VISIBLE

                    if (selectedItem.distance >= 1) {
                        tvCalloutDistance.text = String.format("${selectedItem.distance} %s", resources.getString(R.string.unit_km))
                    } else {
                        tvCalloutDistance.text = String.format("${GPSLocationManager.getDistanceInMeters(selectedItem.distance)} %s", resources.getString(R.string.unit_m))
                    }

                }
            } else {
                tvCalloutDistance.visibility = View.GONE
            }

            // Each item subtype below sets its own mix of buttons and detail rows. Geo events add
            // dates, notes and a call button, and can be saved but not removed.
            if (selectedItem is GeoEventItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    // The info button appears only for parcels whose number starts with '9'. Other
                    // feature types hide it.
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                if (selectedItem.phoneNumber.isNullOrEmpty()) {
                    btnCall.visibility = View.GONE
                } else {
                    btnCall.visibility = View.VISIBLE
                }

                btnRemove.visibility = View.GONE
                btnSave.visibility = View.VISIBLE

                layoutCalloutCreated.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE

                if (Storage.isArabic()) {
                    if (selectedItem.dateFromDescriptionArabic.isNullOrEmpty()) {
                        layoutCalloutEventStart.visibility = View.GONE
                    } else {
                        layoutCalloutEventStart.visibility = View.VISIBLE
                        tvEventStartText.text = selectedItem.dateFromDescriptionArabic
                    }

                    if (selectedItem.dateToDescriptionArabic.isNullOrEmpty()) {
                        layoutCalloutEventEnd.visibility = View.GONE
                    } else {
                        layoutCalloutEventEnd.visibility = View.VISIBLE
                        tvEventEndText.text = selectedItem.dateToDescriptionArabic
                    }
                } else {
                    if (selectedItem.dateFromDescriptionEnglish.isNullOrEmpty()) {
                        layoutCalloutEventStart.visibility = View.GONE
                    } else {
                        layoutCalloutEventStart.visibility = View.VISIBLE
                        tvEventStartText.text = selectedItem.dateFromDescriptionEnglish
                    }

                    if (selectedItem.dateToDescriptionEnglish.isNullOrEmpty()) {
                        layoutCalloutEventEnd.visibility = View.GONE
                    } else {
                        layoutCalloutEventEnd.visibility = View.VISIBLE
                        tvEventEndText.text = selectedItem.dateToDescriptionEnglish
                    }
                }

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

                if (Storage.isArabic()) {
                    if (!selectedItem.notesArabic.isNullOrEmpty()) {
                        layoutCalloutNotes.visibility = View.VISIBLE
                        tvCalloutNotes.text = selectedItem.notesArabic
                    } else {
                        layoutCalloutNotes.visibility = View.GONE
                    }
                } else {
                    if (!selectedItem.notesEnglish.isNullOrEmpty()) {
                        layoutCalloutNotes.visibility = View.VISIBLE
                        tvCalloutNotes.text = selectedItem.notesEnglish
                    } else {
                        layoutCalloutNotes.visibility = View.GONE
                    }
                }

            } else if (selectedItem is IdentifySearchItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.GONE
                btnSave.visibility = View.VISIBLE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutCreated.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            } else if (selectedItem is AdvanceSearchItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.GONE
                btnSave.visibility = View.VISIBLE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutCreated.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            }  else if (selectedItem is FavoritesSearchItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.VISIBLE
                btnSave.visibility = View.GONE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutCreated.visibility = View.VISIBLE
                layoutCalloutUpdated.visibility = View.VISIBLE

                tvCreatedText.text = if (Storage.isArabic()) selectedItem.createdDescriptionArabic else selectedItem.createdDescriptionEnglish
                tvUpdatedText.text = if (Storage.isArabic()) selectedItem.lastUpdatedDescriptionArabic else selectedItem.lastUpdatedDescriptionEnglish

                if (tvCreatedText.text.isBlank()) {
                    layoutCalloutCreated.visibility = View.GONE
                }

                if (tvUpdatedText.text.isBlank()) {
                    layoutCalloutUpdated.visibility = View.GONE
                }

                // The updated row is also hidden when the last-updated time equals the created
                // time after trimming, ignoring case.
                if (selectedItem.lastUpdated?.trim().equals(selectedItem.created?.trim(), true)) {
                    layoutCalloutUpdated.visibility = View.GONE
                }

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            } else if (selectedItem is SavedPlaceItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.VISIBLE
                btnSave.visibility = View.GONE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE
                layoutCalloutCreated.visibility = View.VISIBLE

                tvCreatedText.text = if (Storage.isArabic()) selectedItem.createdDescriptionArabic else selectedItem.createdDescriptionEnglish

                if (tvCreatedText.text.isBlank()) {
                    layoutCalloutCreated.visibility = View.GONE
                }

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            } else if (selectedItem is SearchItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.GONE
                btnSave.visibility = View.VISIBLE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutCreated.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            }
        }

        // A street view left expanded for the previous place is collapsed before the callout is
        // shown again.
        if (isStreetViewEnabled) {
            collapseStreetView()
        }

        // Shows the callout from the state hideCallout() parks it in.
        runnableCallout = Runnable {
            showCalloutTask()
        }

        // Parking the callout first gives showCalloutTask the parked state it expects. The
        // runnableCallout removal inside hideCallout happens before the post below, so it cannot
        // cancel this show.
        hideCallout()

        // The show runs 150 ms after hideCallout() is called, on the main thread, so it starts
        // from the state hideCallout() leaves.
        handler.postDelayed(runnableCallout, 150)
    }

    /**
     * Shows the parked callout, but only while the map is on top; on any other screen the
     * selection is cleared instead. The peek height is set from the content, then the sheet is
     * made visible in its resting state with hiding turned off, and two delayed passes let it
     * settle.
     */
    private fun showCalloutTask() {
        if (activeFragmentTag == MapFragment::class.java.simpleName)
        {
            // A sheet still settling counts too, as long as a selection remains to be shown.
            if (calloutSheetBehavior.state == BottomSheetBehavior.STATE_HALF_EXPANDED
                || (calloutSheetBehavior.state == BottomSheetBehavior.STATE_SETTLING && selectionViewModel.hasSelectedIndex()))
            {
                // peek height: main details + directions buttons + actions container - 1dp
                calloutSheetBehavior.peekHeight =
                    findViewById<View>(R.id.containerCalloutMainDetails).height +
                            resources.getDimension(R.dimen.callout_directions_height).toInt() +
                            resources.getDimension(R.dimen.callout_actions_container_height).toInt() -
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()

                findViewById<ConstraintLayout>(R.id.calloutBottomSheet).visibility = View.VISIBLE
                // Setting the resting state runs the state callback, which restores the floating
                // buttons and recenters the map on the selection.
                calloutSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

                // With hiding turned off, a swipe cannot dismiss the shown callout. hideCallout
                // turns it back on when parking.
                calloutSheetBehavior.isHideable = false
                hideStreetView = false

                findViewById<View>(R.id.layoutActions).visibility = View.VISIBLE
                findViewById<View>(R.id.layoutDirectionsBtns).visibility = View.VISIBLE

                // The results sheet is made invisible, not hidden, so its state and the search
                // survive behind the callout.
                findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).visibility = View.INVISIBLE

                // After 300 ms the sheet is laid out again, and 50 ms after that the peek height
                // is computed again, because the details area only gets its final height once the
                // new text is laid out.
                Handler(Looper.getMainLooper()).postDelayed(runnableCalloutTask(), 300)
            }
        }
        else
        {
            // Clearing the selection runs the observer, which hides the callout and restores the
            // bars for the current screen.
            selectionViewModel.updateSelectedItem(null)
        }
    }

    /**
     * Requests a new layout of the callout and then schedules the peek-height pass 50 ms later.
     */
    private fun runnableCalloutTask(): Runnable = Runnable {

        // Triggers a relayout of the callout bottom sheet.
        findViewById<ConstraintLayout>(R.id.calloutBottomSheet).invalidate()
        findViewById<ConstraintLayout>(R.id.calloutBottomSheet).requestLayout()

        Handler(Looper.getMainLooper()).postDelayed(runnableMapTask(), 50)
    }

    /**
     * Computes the peek height again with the same formula as showCalloutTask, now from the
     * laid-out height of the details area, then redraws the sheet.
     */
    private fun runnableMapTask(): Runnable = Runnable {

        // Recomputes the peek height from the laid-out content.
        calloutSheetBehavior.peekHeight =
            findViewById<View>(R.id.containerCalloutMainDetails).height +
                    resources.getDimension(R.dimen.callout_directions_height).toInt() +
                    resources.getDimension(R.dimen.callout_actions_container_height).toInt() -
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()

        // Forces a redraw of the callout layout.
        findViewById<ConstraintLayout>(R.id.calloutBottomSheet).invalidate()
        findViewById<ConstraintLayout>(R.id.calloutBottomSheet).requestLayout()
    }

    /**
     * Handler for the Cancel button of the exit-navigation dialog. The dialog closes itself on any
     * button press, so navigation continues and the held-back intent is dropped.
     */
    private fun showExitNavigationConfirmationDialogListener(
        @Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {

    }
}
