/*
 * Shows the user's search history as a paged list fed by the activity-scoped SearchViewModel.
 * onViewCreated builds the RecyclerView, then observes the view model's history LiveData and
 * requests the first page at offset 0. Each non-empty emission replaces the rows of historyArray,
 * the list given to HistoryAdapter. Scrolling down to the last row requests the next page at
 * offset historyArray.size, and isUpdatingList blocks repeat requests until the observer fires
 * again. Tapping a row sends its title to MainActivity.searchText, and refreshHistory empties the
 * list and reloads from offset 0.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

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
import kw.gov.paci.kuwaitfinderandroid.adapters.HistoryAdapter
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.HistorySearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.listeners.ListTouchListener

class HistoryFragment : Fragment() {
    private val searchViewModel: SearchViewModel by activityViewModels()
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Set to true when a scroll asks for the next page and reset to false on every emission, so
     * reaching the end sends one request per result.
     */
    private var isUpdatingList = false
    private var totalItemCount = 0
    private var visibleItemCount = 0
    private var pastVisibleItems = 0
    /**
     * The same list is handed to the adapter, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val historyArray = ArrayList<HistorySearchItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup History List
        initHistoryListView()

        // An emission of null while historyArray is empty, or an empty list, shows the empty
        // state. A non-empty list replaces the rows. Null while rows are already shown changes
        // nothing, so the existing rows stay on screen.
        searchViewModel.getHistoryObserver().observe(viewLifecycleOwner) { listItems ->
            isUpdatingList = false

            // Hides the spinner on every emission, as well as in the request callbacks.
            requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE

            // Check Network
            val mainActivity = activity as? MainActivity
            // A missing activity or no connection only shows a message; the list is still handled
            // below.
            if (mainActivity == null || !mainActivity.isInternetAvailable()) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            }

            when {
                (listItems == null && historyArray.size == 0) || (listItems != null && listItems.size == 0) -> {
                    requireView().findViewById<RecyclerView>(R.id.RVHistoryList).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = View.VISIBLE
                }
                (listItems != null && listItems.size > 0) -> {
                    requireView().findViewById<RecyclerView>(R.id.RVHistoryList).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = View.GONE
                    // Clearing before adding makes the shown rows exactly the latest emission.
                    historyArray.clear()
                    historyArray.addAll(listItems)
                    adapter?.notifyDataSetChanged()
                }
            }
        }

        // Get History List from the first item
        searchViewModel.getHistoryResult(0) {
            // The spinner is only hidden here; this first request does not show it.
            requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
        }
    }

    private fun initHistoryListView() {
        // Runs before the observer is registered, so the adapter exists when the first emission
        // calls notifyDataSetChanged.
        adapter = HistoryAdapter(historyArray)
        requireView().findViewById<RecyclerView>(R.id.RVHistoryList).adapter = adapter
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context?.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.RVHistoryList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.RVHistoryList).itemAnimator = DefaultItemAnimator()

        adapter?.notifyDataSetChanged()

        requireView().findViewById<RecyclerView>(R.id.RVHistoryList).addOnItemTouchListener(
            ListTouchListener(
                requireContext(),
                requireView().findViewById(R.id.RVHistoryList),
                object : ListTouchListener.OnTouchActionListener {
                    // Swipes are ignored; only taps act.
                    override fun onLeftSwipe(view: View, position: Int) {
                    }

                    override fun onRightSwipe(view: View, position: Int) {
                    }

                    override fun onClick(view: View, position: Int) {
                        // Handle List Click
                        if (position in historyArray.indices) {
                            // The stored language picks the Arabic or English title; a null title
                            // becomes an empty search string.
                            if (Storage.isArabic()) {
                                if (activity as? MainActivity != null) {
                                    (activity as? MainActivity)!!.searchText(historyArray[position].titleArabic ?: "")
                                }
                            } else {
                                if (activity as? MainActivity != null) {
                                    (activity as? MainActivity)!!.searchText(historyArray[position].titleEnglish ?: "")
                                }
                            }
                        }
                    }
                }
            )
        )

        // Handle RecyclerView scroll event
        requireView().findViewById<RecyclerView>(R.id.RVHistoryList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisibleItems =
                        (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    // With 8 rows on screen, first visible position 12 and 20 items in total, 8 +
                    // 12 >= 20, so the end is reached.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        // End has been reached
                        if (!isUpdatingList) {
                            isUpdatingList = true

                            // Get more data if available
                            if (historyArray.size % (Storage.config?.search?.pageSize ?: 20) == 0) {
                                // The spinner shows only when the count is a whole number of pages
                                // (page size from config, default 20). For 40 rows it shows; for
                                // 37 the last page was partial, so the request is still sent but
                                // with no spinner.
                                requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.VISIBLE
                            }
                            // The current row count is the offset for the next page.
                            searchViewModel.getHistoryResult(historyArray.size) {
                                requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Uses requireView, so it must be called only while the fragment's view exists. It does not
     * reset isUpdatingList.
     */
    fun refreshHistory() {
        historyArray.clear()
        adapter?.notifyDataSetChanged()

        searchViewModel.getHistoryResult(0) {
            requireView().findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE
        }
        // Scroll RecyclerView to top
        requireView().findViewById<RecyclerView>(R.id.RVHistoryList).scrollToPosition(0)
        // The list is shown at once; if the reload comes back empty, the observer switches to the
        // empty state.
        requireView().findViewById<RecyclerView>(R.id.RVHistoryList).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = View.GONE
    }
}
