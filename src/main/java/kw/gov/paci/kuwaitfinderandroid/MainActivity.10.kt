package kw.gov.paci.kuwaitfinderandroid

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import kw.gov.paci.kuwaitfinderandroid.adapters.SearchResultsAdapter
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.listeners.ListTouchListener

class MainActivity : BaseActivity() {

    /**
     * The adapter holds this same list, so it is only cleared and refilled, never replaced.
     */
    private val searchResultsArray = ArrayList<BaseSearchItem>()
    private var isUpdatingList = false
    private var resultsListAdapter: RecyclerView.Adapter<*>? = null
    private var totalItemCount = 0
    private var visibleItemCount = 0
    private var pastVisibleItems = 0
    private lateinit var resultsListSheetBehavior: BottomSheetBehavior<View>
    private var runnableResultsSheet: Runnable? = null
    private var isNearBySearch = false
    private val transaction: FragmentManager = supportFragmentManager

    private var activeFragmentTag: String? = null

    override fun onDestroy() {
        getSearchViewModel().clearSearchResult()
        getSelectionViewModel().updateSelectedItem(null)
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName)as? MapFragment)?.onDestroy()
        super.onDestroy()
    }

    //region WebMaps Fragment Init
    internal val handler = Handler(Looper.getMainLooper())
    //endregion

    //region Bottom Sheet - Search Result List Init
    private fun initResultsListBottomSheetView() {
        resultsListSheetBehavior =
            BottomSheetBehavior.from(findViewById<View>(R.id.resultsListBottomSheet))
        resultsListSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Any state change while another fragment is active hides the sheet completely.
                if(activeFragmentTag==MapFragment::class.java.simpleName) {
                    if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                        // Hiding the sheet while an item is selected keeps the selection and the
                        // search. Only a hide with no selection cancels both.
                        if (getSelectionViewModel().hasSelectedIndex() == true) {
                            return
                        }
                        (transaction.findFragmentByTag(MapFragment::class.java.simpleName)as? MapFragment)?.cancelSearchAndSelection()
                        cancelSearch()
                    } else {
                        if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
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

        getSearchViewModel().searchObserver.observe(this as LifecycleOwner, { array ->
            isUpdatingList = false
            findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
            if (!isInternetAvailable()) {
                showSnackbarMessage(getString(R.string.txt_no_internet))
            }
            // A null result keeps the current list when it already has items. Search is cancelled
            // only when a null result arrives with nothing shown, or when the result is empty.
            if (array == null && searchResultsArray.size == 0 || array != null && array.size == 0) {
                cancelSearch()
            }
            if ( array!=null && array.size > 0) {
                searchResultsArray.clear()
                searchResultsArray.addAll(array)
                if (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    resultsListAdapter?.notifyDataSetChanged()
                } else {
                    // A collapsed sheet is only reopened while the navigation bar is showing
                    if ((shouldShowSearchResultsSheet() && resultsListSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED)
                        || (resultsListSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED
                                && findViewById<BottomNavigationView>(R.id.navigation).visibility != View.GONE)) {
                        showResultsListBottomSheet(true)
                        // Refreshes only while the list fits within one page; pageSize falls back
                        // to 20.
                        if (searchResultsArray.size <= (Storage.config?.search?.pageSize ?: 20)) {
                            resultsListAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
        // The sheet starts hidden until results arrive.
        hideResultsListBottomSheet()
    }


    private fun shouldShowSearchResultsSheet(): Boolean = searchResultsArray.isNotEmpty()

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
                                // Ignores negative or out-of-range positions so that stale touches
                                // select nothing.
                                if (position >= 0 && position < searchResultsArray.size) {
                                    getSelectionViewModel().updateSelectedItem(searchResultsArray[position])
                                    resultsListSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                                }
                            }
                        }
                    )
            )
        findViewById<RecyclerView>(R.id.RVsearchResultsList).addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only downward scrolls can load another page.
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = layoutManager.childCount
                        totalItemCount = layoutManager.itemCount
                        pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                        // True when the last item is on screen. For example, first visible 15 plus
                        // 5 visible reaches a total of 20.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            // Blocks overlapping page requests. The flag is cleared by the
                            // completion callback or by the next observed result.
                            if (!isUpdatingList) {
                                isUpdatingList = true
                                // Shows the spinner only when every page so far came back full, so
                                // more may follow. With pageSize 20, 40 items shows it and 37 does
                                // not. An empty list (0 % 20 == 0) also shows it.
                                if(( searchResultsArray.size) % (Storage.config?.search?.pageSize ?: 20)==0) {
                                    findViewById<ProgressBar>(R.id.spinner).visibility = View.VISIBLE
                                }
                                // The current list size is the start offset for the next page.
                                getSearchViewModel().getSearchResult(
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

    private fun hideResultsListBottomSheet() {
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).clearAnimation()
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).animate().cancel()
        // Stops a pending show runnable from reopening the sheet after it is hidden.
        handler.removeCallbacks(runnableResultsSheet)
        resultsListSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).visibility = View.GONE
    }


    private fun showResultsListBottomSheet(isFirstDisplay: Boolean = false) {
        // Drops any pending runnable so only the latest show request changes the sheet state.
        handler.removeCallbacks(runnableResultsSheet)
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).clearAnimation()
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).animate().cancel()
        findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).visibility = View.VISIBLE
        hideNavigationBar()
        // Peek height is 56dp in pixels using the system density. At density 2.75 that is 154 px.
        resultsListSheetBehavior.setPeekHeight((56 * Resources.getSystem().displayMetrics.density).toInt())
        runnableResultsSheet = Runnable {
            // Leaves a sheet the user already expanded or collapsed as it is. Only a hidden or
            // moving sheet is set.
            if (resultsListSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED && resultsListSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
                resultsListSheetBehavior.state =
                    if (isFirstDisplay && !Storage.isResultsDisplayOnMap && searchResultsArray.size > 1) {
                        BottomSheetBehavior.STATE_EXPANDED
                    } else {
                        BottomSheetBehavior.STATE_COLLAPSED
                    }
                resultsListSheetBehavior.setPeekHeight((56 * Resources.getSystem().displayMetrics.density).toInt())
            }
        }
        // A zero delay still defers the state change until after the current message, once the
        // sheet is visible.
        handler.postDelayed((runnableResultsSheet)!!, 0)
    }
    //endregion

    companion object {
        lateinit var snackbar: Snackbar
        fun showSnackbarMessage(message: String) {
            // Until the snackbar is assigned, messages are silently dropped.
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // Replaces any action left from an earlier message.
                snackbar.setAction(null) { }
                snackbar.show()
            }
        }
    }
}
