/*
 * Shows a scrollable list of the items found inside the current map extent, loaded page by page
 * through SearchViewModel. onViewCreated sets up the toolbar, builds the RecyclerView in initList,
 * registers an observer on whatIsHereObserver, and then requests the first page at offset 0.
 * Scrolling to the end requests the next page, using the current list size as the offset.
 * isUpdatingList blocks repeat requests until the observer delivers a result. Tapping a row hands
 * that item to the activity-scoped SelectionViewModel.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.SearchResultsAdapter
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.listeners.ListTouchListener

/**
 * Build the list of the items that exist at a specified location
 */
class WhatIsHereFragment : Fragment() {
    /**
     * Both view models are scoped to the activity, so the search results and the selected item are
     * shared with other fragments in the same activity.
     */
    private val searchViewModel: SearchViewModel by activityViewModels()
    private val selectionViewModel: SelectionViewModel by activityViewModels()
    /**
     * The adapter holds this same list instance, so it is changed in place and the adapter is then
     * told to refresh, rather than the list being replaced.
     */
    private val searchResultsList = ArrayList<BaseSearchItem>()
    private lateinit var civilID: String
    private var resultsListAdapter: RecyclerView.Adapter<*>? = null
    /**
     * These three counters are refreshed from the layout manager on each downward scroll and are
     * read only by the end-of-list check.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0
    /**
     * Set when a page request starts and cleared when the observer fires, so repeated scroll
     * callbacks near the end send only one request.
     */
    private var isUpdatingList = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_what_is_here_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.supportActionBar?.show()
        (activity as? MainActivity)?.findViewById<TextView>(R.id.toolbarTitle)?.text = getString(R.string.btn_info)
        (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        // When the argument is missing, an empty string is sent with every request.
        civilID = arguments?.getString("kuwaitfinderandroid.civil.id") ?: ""

        // initList calls requireView, so it can only run once the view exists, as it does here.
        initList()
        searchResultsList.clear()

        searchViewModel.whatIsHereObserver.observe(viewLifecycleOwner) { result ->
            isUpdatingList = false
            requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
            // The no-internet message is only informational, and the result is still handled
            // below.
            if ((activity as? MainActivity) == null || !(activity as MainActivity).isInternetAvailable()) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            }
            // The empty state shows for a null result while nothing is listed yet, or for any
            // empty result. A null result with items already listed matches neither branch, so the
            // current rows stay.
            if ((result == null && searchResultsList.size == 0) || (result != null && result.size == 0)) {
                requireView().findViewById<RecyclerView>(R.id.RVWhatIsHereList).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = View.VISIBLE
            } else if (result != null && result.size > 0) {
                requireView().findViewById<RecyclerView>(R.id.RVWhatIsHereList).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = View.GONE
                // Each non-empty result replaces the list contents instead of being appended.
                searchResultsList.clear()
                searchResultsList.addAll(result)
                resultsListAdapter?.notifyDataSetChanged()
            }
        }
        // Falls back to MapFragment.defaultExtent when the activity is not a MainActivity or has
        // no mapExtent.
        val wgsExtent = (activity as? MainActivity)?.mapExtent ?: MapFragment.defaultExtent
        searchViewModel.getWhatIsHere(wgsExtent = wgsExtent, civilID = civilID, offset = 0) {
            requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
        }
    }

    private fun initList() {
        resultsListAdapter = SearchResultsAdapter(searchResultsList)
        requireView().findViewById<RecyclerView>(R.id.RVWhatIsHereList).adapter = resultsListAdapter
        val linearLayoutManager = LinearLayoutManager(context?.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.RVWhatIsHereList).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.RVWhatIsHereList).itemAnimator = DefaultItemAnimator()
        resultsListAdapter?.notifyDataSetChanged()

        requireView().findViewById<RecyclerView>(R.id.RVWhatIsHereList).addOnItemTouchListener(
            ListTouchListener(context as Context, requireView().findViewById(R.id.RVWhatIsHereList), object : ListTouchListener.OnTouchActionListener {
                override fun onClick(view: View, position: Int) {
                    // The bounds check drops taps whose position lies outside the current list,
                    // such as -1.
                    if (position >= 0 && position < searchResultsList.size) {
                        selectionViewModel.updateSelectedItem(searchResultsList[position])
                    }
                }
                override fun onLeftSwipe(view: View, position: Int) { }
                override fun onRightSwipe(view: View, position: Int) { }
            })
        )

        requireView().findViewById<RecyclerView>(R.id.RVWhatIsHereList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger loading the next page.
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.childCount
                    totalItemCount = linearLayoutManager.itemCount
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition()
                    // Example: 8 rows visible, first visible position 12 and 20 items in total
                    // gives 8 + 12 >= 20, so the end has been reached.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        if (!isUpdatingList) {
                            isUpdatingList = true
                            // The spinner shows only when the list size is a multiple of the page
                            // size, which defaults to 20 if no config is set. With 40 items it
                            // shows, and with 37 it does not, but the request is sent either way.
                            if (searchResultsList.size % (Storage.config?.search?.pageSize ?: 20) == 0) {
                                requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.VISIBLE
                            }
                            val wgsExtent = (activity as? MainActivity)?.mapExtent ?: MapFragment.defaultExtent
                            // The offset is the number of items already held, so with 20 items the
                            // next page starts at 20.
                            searchViewModel.getWhatIsHere(wgsExtent = wgsExtent, civilID = civilID, offset = searchResultsList.size) {
                                requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Stops observing the what-is-here results when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchViewModel.whatIsHereObserver.removeObservers(this)
    }
}
