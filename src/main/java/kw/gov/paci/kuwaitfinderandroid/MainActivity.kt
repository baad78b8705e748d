package kw.gov.paci.kuwaitfinderandroid

import android.animation.Animator
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kw.gov.paci.kuwaitfinderandroid.behaviors.ThreeStagesBottomSheetBehavior
import kw.gov.paci.kuwaitfinderandroid.bridge.JSApiViewModel
import kw.gov.paci.kuwaitfinderandroid.data.enums.NotificationType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.PIPViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.UserViewModel
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MainActivity : BaseActivity(){

    private var resultsListAdapter : RecyclerView.Adapter<*>? = null
    private var calloutSheetBehavior: ThreeStagesBottomSheetBehavior<View>? = null
    private var resultsListSheetBehavior: BottomSheetBehavior<View>? = null
    private var fullscreenWidth = 0
    private var fullscreenHeight = 0
    private var exitNavDialog: AlertDialog? = null
    private var fromRoutes = false
    private var isLoginFromBtnFavorites = false
    private var isLoginFromCallout = false
    private var isLoginFromParking = false
    private var isLoginFromShortCut = false
    private var isNavigationBarAnimating = false
    private var isNearBySearch = false
    private var isOpenFromNotification = false
    var isSearchBar = false
    private var isStreetViewExpanded = false
    private var isUpdatingList = false
    private var pastVisibleItems = 0
    private var selectedX: Double? = null
    private var selectedY: Double? = null
    private var totalItemCount = 0
    private var visibleItemCount = 0
    var searchString = ""
    /**
     * Read once when the activity is constructed. A later change to the config is not seen by this
     * instance.
     */
    private val isStreetViewEnabled = Storage.config?.streetView?.enabled == true
    private var hideStreetView = true
    private var activeFragmentTag = ""

    private val pipViewModel: PIPViewModel by viewModels()
    private val userViewModel: UserViewModel by viewModels()
    internal val searchViewModel: SearchViewModel by viewModels()
    private val selectionViewModel: SelectionViewModel by viewModels()
    private val streetViewModel: JSApiViewModel by viewModels()

    private val transaction: FragmentManager = supportFragmentManager

    private var runnableResultsSheet: Runnable = Runnable { }
    private var runnableCallout: Runnable = Runnable { }
    private var runnableMap: Runnable = Runnable { }
    internal val handler = Handler(Looper.getMainLooper())
    private val searchResultsArray = ArrayList<BaseSearchItem>()
    private var isFirstOpenCallout = true

    companion object {
        lateinit var snackbar: Snackbar

        const val ACTION_SEARCH_KF = "android.intent.action.SEARCH_KF"
        const val ACTION_QUICK_SEARCH = "android.intent.action.QUICK_SEARCH"
        const val ACTION_FUNERALS = "android.intent.action.FUNERALS"
        const val ACTION_FAVORITES = "android.intent.action.FAVORITES"
        const val ACTION_GENERAL_NOTIFICATION = "android.intent.action.KF.GENERAL.NOTIFICATION"
        const val ID_SEARCH_KF = "search_kf"
        const val ID_QUICK_SEARCH = "quick_search"
        const val ID_FUNERALS = "funerals"
        const val ID_FAVORITES = "favorites"

        fun showSnackbarMessage(message: String) {
            // Does nothing until an activity's onCreate has built the shared snackbar. The most
            // recently created activity's snackbar is the one shown.
            if (::snackbar.isInitialized) {
                snackbar.apply {
                    setText(message)
                    // A null action text makes Snackbar hide its action button, so a reused
                    // snackbar shows no leftover action.
                    setAction(null, {
                    })
                    this.show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Storage.firstRun)
            Storage.saveFirstRun()

        setContentView(R.layout.activity_main)

        initHereEngine()

        // Remove query text after 500 ms
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<SearchView>(R.id.searchView).setQuery("", true)
        }, 500)

        // On a true value, nothing happens while the active fragment is a NavFragment that is
        // navigating. Otherwise the flag is reset before relaunching, so each relaunch needs a new
        // true.
        pipViewModel.getPIPObserver().observe(this){
            if (it){
                run {
                    (transaction.findFragmentByTag(activeFragmentTag) as? NavFragment)?.let{ navFragment ->
                        if (navFragment.isNavigating) return@run
                    }
                    pipViewModel.updatePIP(false)
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }

        // View models outlive a configuration change, so any selection and results kept from
        // before are cleared on every creation.
        selectionViewModel.updateSelectedItem(null)
        searchViewModel.clearSearchResult()

        initResultsListBottomSheetView()

        setSupportActionBar(findViewById(R.id.mainToolbar))
        this.findViewById<TextView>(R.id.toolbarTitle).text = this.findViewById<Toolbar>(R.id.mainToolbar).title
        supportActionBar?.setDisplayShowTitleEnabled(false)

        (findViewById<ConstraintLayout>(R.id.layoutApp)).addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            if (view != null && view.height > 0 && view.width > 0) {
                fullscreenWidth = view.width
                fullscreenHeight = view.height
            }
        }

        supportActionBar?.hide()

        Companion.snackbar = Snackbar.make(findViewById(android.R.id.content),"", Snackbar.LENGTH_SHORT)
        Companion.snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
        })

        val user = AccountManager.currentUser
        userViewModel.updateUser(user)

        // A non-null user turns the favorites icon red. A null user with a stored login is
        // reloaded, which fires this observer again. Saved places are refetched on every emission,
        // including the null one.
        userViewModel.userObserver.observe(this) {
            if (it != null) {
                findViewById<ImageButton>(R.id.btnFavorites).setColorFilter(
                    ResourcesCompat.getColor(resources, R.color.red_balloon, null)
                )
            } else if (Storage.hasLoggedInUser()) {
                val currentUser = AccountManager.currentUser
                userViewModel.updateUser(currentUser)
            } else { // Se não tem utilizador, colocar ícone a cinza.
                findViewById<ImageButton>(R.id.btnFavorites).setColorFilter(
                    ResourcesCompat.getColor(resources, android.R.color.darker_gray, null)
                )
            }

            searchViewModel.getSavedPlaces()
        }

        initNavigation()
        initSelectionCallout()
        if(isStreetViewEnabled)
            initCalloutStreetView()

        initSearchWidget()

        transaction.fragments.forEach { fragment ->
            fragment?.let {
                // Drops every fragment the manager restored, synchronously, so the add below
                // starts from an empty container instead of stacking on a restored copy.
                supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
        }

         // Shortcut actions skip the fragment setup here and are left to handleIntent.
         if (intent.action != ACTION_SEARCH_KF && intent.action != ACTION_QUICK_SEARCH && intent.action != ACTION_FUNERALS && intent.action != ACTION_FAVORITES){
             // A missing extra gives null, and a null receiver of equals with ignoreCase only
             // matches null, so without an Info type no MapFragment is added here.
             if(intent.getStringExtra("kuwaitfinderandroid.selected.notification.type").equals(NotificationType.Info.name, true)) {
                 activeFragmentTag = MapFragment::class.java.simpleName
                 transaction.beginTransaction().add(R.id.container, MapFragment(), MapFragment::class.java.simpleName)
                     .commitNowAllowingStateLoss()
             }
        }

        handleIntent(intent)
    }

    private fun initSearchWidget() {
        findViewById<SearchView>(R.id.searchView).queryHint = if(Storage.isArabic) Storage.config?.search?.placeholder?.arabic else Storage.config?.search?.placeholder?.english
        // Falls back to the bundled hint when the config has no placeholder for the current
        // language or it is empty.
        if (findViewById<SearchView>(R.id.searchView).queryHint.isNullOrEmpty())
            findViewById<SearchView>(R.id.searchView).queryHint = getString(R.string.txt_search_hint)

        // Consumes clicks on the search container.
        findViewById<ConstraintLayout>(R.id.searchContainer).setOnClickListener {
        }

        findViewById<ConstraintLayout>(R.id.searchContainer).animate().setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Only a fade that ended at full transparency hides the container, so the end of a
                // fade-in leaves it visible. GONE also frees its layout space.
                if (findViewById<ConstraintLayout>(R.id.searchContainer).alpha == 0f)
                    findViewById<ConstraintLayout>(R.id.searchContainer).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        val searchManager = (getSystemService(Context.SEARCH_SERVICE) as? SearchManager)

        // Voice and searchable setup are skipped when the search service is unavailable.
        if(searchManager != null) {
            findViewById<SearchView>(R.id.searchView).setSearchableInfo(searchManager.getSearchableInfo(componentName))
            findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)
            searchManager.getSearchableInfo(componentName)?.voiceLanguageId
        }

        findViewById<SearchView>(R.id.searchView).findViewById<ImageView>(R.id.search_close_btn).setOnClickListener {
            onSearchCloseClick(this, it)
        }

        findViewById<ImageButton>(R.id.btnFavorites).setOnClickListener {
            onFavoritesClick(this, it)
        }

        findViewById<ImageButton>(R.id.btnSearch).setOnClickListener {
            onSearchButtonClick(this, it)
        }

        findViewById<SearchView>(R.id.searchView).setOnQueryTextFocusChangeListener { view, hasFocus ->
            onSearchFocusChange(this, view, hasFocus)
        }

        lateinit var searchRef: Runnable
        // Shared by both callbacks below: set on submit and passed to every later text-change
        // handling.
        var oldQueryText = false
        searchRef = Runnable {
        }

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                oldQueryText = true

                onSearchSubmit(query)
                // Returning true marks the submit as handled, so SearchView does not fire its
                // default search intent.
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                onSearchQueryTextChange(newText, oldQueryText, searchRef)
                return true
            }
        })
    }

}
