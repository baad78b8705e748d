package kw.gov.paci.kuwaitfinderandroid

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.fragments.AutoCompleteFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoritesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.QuickSearchFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MainActivity : BaseActivity() {

    private var activeFragmentTag: String? = null
    /**
     * Holds the fragment manager. Fragments are looked up by their class simpleName, which is also
     * the value kept in activeFragmentTag.
     */
    private val transaction = supportFragmentManager
    private var isSearchBar = false
    private var isLoginFromBtnFavorites = false
    private var isNearBySearch = false

    // Declare the objects
    var resultsListAdapter: RecyclerView.Adapter<*>? = null
    private var runnableResultsSheet: Runnable? = null
    private var runnableCallout: Runnable? = null
    private var runnableMap: Runnable? = null
    val handler: Handler = Handler()
    var searchString: String? = ""
    private val searchResultsArray = arrayListOf<BaseSearchItem>()

    fun searchText(selectedText: String, isNearBySearch: Boolean = false) {
        // An empty selectedText resubmits the current query. Passing true as the second argument
        // submits the query, not just fills it.
        findViewById<SearchView>(R.id.searchView).setQuery(
            if (!selectedText.isEmpty()) {
                selectedText
            } else {
                findViewById<SearchView>(R.id.searchView).query
            },
            true
        )
        this.isNearBySearch = isNearBySearch
    }

    fun autoFillSearchText(searchText: String) {
        // Put the selected text into the search field,
        // then open the keyboard and give the focus to the search field
        findViewById<SearchView>(R.id.searchView).setQuery(searchText, false)
        // Focus and keyboard are only requested when the field does not already have focus.
        if (!findViewById<SearchView>(R.id.searchView).hasFocus()) {
            KuwaitFinderApplication.getInstance().showKeyboard(findViewById<SearchView>(R.id.searchView))
            findViewById<SearchView>(R.id.searchView).requestFocus()
        }
    }

    private fun searchIconClicked(view: View) {
        // On the map the icon acts as close: map selection and results are cleared, then the
        // search UI is reset.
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

    private fun searchButtonClicked(view: View) {
        // The same button shows a back arrow while auto complete is active, so a second role is
        // needed here.
        if (activeFragmentTag != AutoCompleteFragment::class.java.simpleName) {
            findViewById<SearchView>(R.id.searchView).requestFocus()
        } else {
            // Back button: leave the auto complete list
            findViewById<SearchView>(R.id.searchView).clearFocus()
            backToMapView()
        }
    }

    private fun searchFocusChanged(view: View, hasFocus: Boolean) {
        if (!hasFocus) {
            // Move the caret to the start when focus leaves.
            findViewById<SearchView>(R.id.searchView).findViewById<EditText>(R.id.search_src_text).setSelection(0, 0)
        }
        // Opens auto complete on focus gain unless it is already active, or it is active but no
        // map fragment exists yet.
        if (hasFocus && (activeFragmentTag != AutoCompleteFragment::class.java.simpleName
                    || (activeFragmentTag == AutoCompleteFragment::class.java.simpleName
                    && transaction.findFragmentByTag(MapFragment::class.java.simpleName) == null))
        ) {
            // Show keyboard
            KuwaitFinderApplication.getInstance().showKeyboard(view)
            // Show back button
            findViewById<ConstraintLayout>(R.id.searchContainer)
                .backgroundTintList = ContextCompat.getColorStateList(this, android.R.color.transparent)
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

            openFragment(AutoCompleteFragment::class.java.simpleName)

            // Get auto complete results
            searchViewModel.getAutoCompleteResult(
                getMapExtent(),
                searchString
            )
        } else {
            // Cancel pending runnables if there are any
            if (hasFocus && activeFragmentTag == AutoCompleteFragment::class.java.simpleName) {
                handler.removeCallbacks(runnableMap)
                handler.removeCallbacks(runnableResultsSheet)
                handler.removeCallbacks(runnableCallout)
            }
        }
    }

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
            searchResultsArray.clear()
            resultsListAdapter?.notifyDataSetChanged()
            showNavigationBar()
        }
    }

    private fun hideSearchBar(withAnimation: Boolean = false) {
        // The animated path only fades to alpha 0 and leaves the view VISIBLE. showSearchBar
        // resets both visibility and alpha, so it undoes either path.
        if (withAnimation) {
            findViewById<ConstraintLayout>(R.id.searchContainer).animate().alpha(0F).setDuration(100)
                .start()
        } else {
            findViewById<ConstraintLayout>(R.id.searchContainer).visibility = View.GONE
        }
    }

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
        searchString = q
        isSearchBar = true

        findViewById<SearchView>(R.id.searchView).clearFocus()
        // Old results and the map selection are cleared before the new request starts.
        searchResultsArray.clear()
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.run {
            cancelSearchAndSelection()
        }
        searchViewModel.getSearchResult(
            getMapExtent(),
            q,
            0,
            isNearBySearch
        ) {
            // Hide the loading spinner
            findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
        }
    }

    fun getMapExtent(): MapExtent {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.run {
            getMapExtent()?.let {
                // Returns from the outer getMapExtent. With no map fragment, or a null extent, the
                // default extent is used.
                return@getMapExtent it
            }
        }
        return MapFragment.getDefaultExtent()
    }

    companion object {
        lateinit  var snackbar: Snackbar

        /**
         * Show the notification error message
         */
        fun showSnackbarMessage(message: String) {
            // Messages sent before snackbar is assigned are dropped without notice.
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // A null action text clears any action button left from an earlier message.
                snackbar.setAction(null) { }
                snackbar.show()
            }
        }
    }

    /* ----------------------------------------------------------------------------------------------------------
     ------------------------------------------- Navigation Handling --------------------------------------------
    -----------------------------------------------------------------------------------------------------------*/

    private fun initNavigation() {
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
            // Returning true marks every tapped item as selected, including ids with no case.
            true
        }

        // Reselecting the current tab refreshes its fragment instead of reopening it. The safe
        // cast does nothing if the active fragment is of another type. The map tab has no reselect
        // action.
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
     * Posting with zero delay runs this after the current event finishes, and lets the focus
     * handler cancel it if the search field regains focus first. Any earlier pending restore is
     * removed so only one runs.
     */
    private fun backToMapView() {
        handler.removeCallbacks(runnableMap)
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
            findViewById<View>(R.id.dividerSearchBar).visibility = View.VISIBLE

            // Show callout if there is a selected index
            if (selectionViewModel.hasSelectedIndex()) {
                // Make the search view display the selected text
                findViewById<SearchView>(R.id.searchView).setQuery(searchString, false)
                showCallout()
            }

            // Show back the bottom sheet
            if (shouldShowSearchResultsSheet()) {
                // Make the search view display the selected text
                findViewById<SearchView>(R.id.searchView).setQuery(searchString, false)
                showResultsListBottomSheet()
            } else if (!selectionViewModel.hasSelectedIndex()) {
                //if no search result sheet is open show the navigation
                showNavigationBar()
            }

            // Open map fragment
            openFragment(MapFragment::class.java.simpleName)
            // Keeps the highlighted tab in step with the map fragment that was just opened.
            findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.item_map
        }

        handler.postDelayed(runnableMap, 0)
    }

}
