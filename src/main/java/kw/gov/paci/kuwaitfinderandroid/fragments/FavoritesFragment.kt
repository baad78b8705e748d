/*
 * Shows the user's saved favourites in a paged RecyclerView and lets them filter, open, edit and
 * delete entries. Every query goes through searchViewModel.getFavoritesResult with the map extent,
 * an offset and optional filter text. The results come back through favoritesObserver, which
 * refills favoritesList, the list the adapter reads directly. The filter box, the scroll listener
 * and refreshFavoritesList all feed this same path. onViewCreated wires the filter and list first,
 * then registers the observer, then triggers the first load.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.MainActivity.Companion.showSnackbarMessage
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.FavoritesAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.DeleteFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class FavoritesFragment : Fragment() {
    /**
     * Both view models are scoped to the activity, so other screens observing them see the same
     * favourites results and selection.
     */
    internal val searchViewModel: SearchViewModel by activityViewModels()
    /**
     * The adapter holds favoritesList itself, so every change to that list here must be followed
     * by a notify call on this adapter.
     */
    internal var adapter: RecyclerView.Adapter<*>? = null
    private val selectionViewModel: SelectionViewModel by activityViewModels()
    internal val favoritesList = ArrayList<FavoritesSearchItem>()
    /**
     * Set when a scroll-triggered page request is sent and cleared on the next observer emission.
     * If no emission arrives, the scroll listener asks for no further pages.
     */
    private var isUpdatingList: Boolean = false
    /**
     * These three are scratch values, rewritten on each downward scroll before the end-of-list
     * check.
     */
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisibleItems: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_favorites_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFavoritesFilter()
        initFavoritesListView()
        // Runs on every emission; it hides both spinners and decides which of the list, empty card
        // or no-results card is shown.
        searchViewModel.favoritesObserver.observe(viewLifecycleOwner, Observer {
            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.visibility = GONE
            // Clearing the flag here, rather than in the request callback, ties the next page load
            // to actual data arriving.
            isUpdatingList = false
            requireView().findViewById<ProgressBar>(R.id.spinner)?.visibility = GONE
            // The empty-card text is set on every emission, whichever card ends up visible, so it
            // reflects connectivity at the time of the latest result.
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                showSnackbarMessage(getString(R.string.txt_no_internet))
                requireView().findViewById<TextView>(R.id.tvEmptyList).text = getString(R.string.txt_no_internet)
            } else {
                requireView().findViewById<TextView>(R.id.tvEmptyList).text = getString(R.string.msg_empty_favorites)
            }
            // There are three outcomes. An empty list, or null while nothing is loaded, shows a
            // card. A non-empty list replaces the contents. Null while items are already shown
            // changes nothing, so the current rows stay.
            if ((it == null && favoritesList.size == 0) || (it != null && it.size == 0)) {
                // With no filter text the user simply has no favourites; with text, the card names
                // the query, e.g. the message formatted with "home".
                if (requireView().findViewById<EditText>(R.id.etFavoritesFilter).text.isNullOrEmpty()) {
                    //show empty search card
                    requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList).visibility = GONE
                    requireView().findViewById<TextView>(R.id.tvFilterNoResults).visibility = GONE
                    requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = VISIBLE
                    requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = VISIBLE
                } else {
                    //show no filter results card
                    requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList).visibility = GONE
                    requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = GONE
                    requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = GONE
                    requireView().findViewById<TextView>(R.id.tvFilterNoResults).visibility = VISIBLE
                    requireView().findViewById<TextView>(R.id.tvFilterNoResults).text =
                            resources.getString(R.string.msg_filter_no_results,
                                    requireView().findViewById<EditText>(R.id.etFavoritesFilter).text)
                }
            } else if (it != null && it.size > 0) {
                //updatelist
                requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList).visibility = VISIBLE
                requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = GONE
                requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = GONE
                requireView().findViewById<TextView>(R.id.tvFilterNoResults).visibility = GONE
                // The emitted list replaces the whole contents rather than being appended, and the
                // scroll listener takes its next offset from this list's size.
                favoritesList.clear()
                favoritesList.addAll(it)
                adapter?.notifyDataSetChanged()
            }
        })
        // Called after the observer is registered so the first result has a receiver.
        refreshFavoritesList(true)
    }

    private fun initFavoritesFilter() {
        // Pressing the keyboard action closes the keyboard and drops focus; returning false leaves
        // the editor's default handling in place.
        requireView().findViewById<EditText>(R.id.etFavoritesFilter).setOnEditorActionListener { _, _, _ ->
            KuwaitFinderApplication.instance.hideKeyboard(requireView().findViewById<EditText>(R.id.etFavoritesFilter))
            requireView().findViewById<EditText>(R.id.etFavoritesFilter).clearFocus()
            return@setOnEditorActionListener false
        }
        // Handler and runnable together debounce typing: each keystroke cancels the pending query
        // and schedules a new one.
        val handler = Handler(Looper.getMainLooper())
        // Starts as an empty runnable so the first removeCallbacks has something to remove.
        var runnable: Runnable = Runnable {}
        requireView().findViewById<EditText>(R.id.etFavoritesFilter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                if (text.isNotEmpty()) {
                    //show cancel button
                    requireView().findViewById<ImageButton>(R.id.ibtnCancelFavoritesFilter).visibility = VISIBLE
                } else {
                    //hide cancel button
                    if (requireView().findViewById<ImageButton>(R.id.ibtnCancelFavoritesFilter).visibility != GONE) {
                        requireView().findViewById<ImageButton>(R.id.ibtnCancelFavoritesFilter).visibility = GONE
                    }
                }
                // Typing "a", "ab", "abc" within 300 ms each sends a single query for "abc", 300
                // ms after the last key.
                handler.removeCallbacks(runnable)
                runnable = Runnable {
                    // The search runs only while the filter has focus, so programmatic text
                    // changes made after clearFocus do not trigger a query, nor does a view that
                    // is gone.
                    if (view?.findViewById<EditText>(R.id.etFavoritesFilter)?.isFocused == true) {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.visibility = VISIBLE
                        // A new filter always starts from offset 0. The extent falls back to
                        // MapFragment.defaultExtent when there is no MainActivity or its mapExtent
                        // is null.
                        searchViewModel.getFavoritesResult((activity as? MainActivity)?.mapExtent
                                ?: MapFragment.defaultExtent, 0, text.toString()) {
                            // Only the in-list spinner is hidden here; the toolbar spinner shown
                            // above is hidden by the observer.
                            view?.findViewById<ProgressBar>(R.id.spinner)?.visibility = GONE
                        }
                    }
                }
                handler.postDelayed(runnable, 300)
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
        // Focus is requested before clearing the text so the debounced query passes its focus
        // check and reloads the unfiltered list.
        requireView().findViewById<ImageButton>(R.id.ibtnCancelFavoritesFilter).setOnClickListener {
            requireView().findViewById<EditText>(R.id.etFavoritesFilter).requestFocus()
            requireView().findViewById<EditText>(R.id.etFavoritesFilter).setText("")
        }
    }

    private fun initFavoritesListView() {
        // The first lambda handles row taps and the second handles each row's options button; both
        // receive the adapter position.
        adapter = FavoritesAdapter(favoritesList, { position ->//on item click
            KuwaitFinderApplication.instance.hideKeyboard(requireView().findViewById<EditText>(R.id.etFavoritesFilter))
            // Selection is published through the shared view model rather than handled in this
            // fragment.
            selectionViewModel.updateSelectedItem(favoritesList[position])
        }, { button, position -> //on options menu click
            val popup = PopupMenu(context, button)
            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.edit -> {
                        // The position was captured when the menu opened. The fragment and the
                        // list may have changed since, hence the visibility and bounds checks.
                        if (this.isVisible) {
                            if (position in 0 until favoritesList.size) {
                                (activity as? MainActivity)?.openFavoriteEditor(favoritesList[position], getString(R.string.toolbar_edit_favorite))
                                KuwaitFinderApplication.instance.hideKeyboard(requireView().findViewById<EditText>(R.id.etFavoritesFilter))
                            }
                        }
                        true
                    }
                    R.id.delete -> {
                        if (this.isVisible) {
                            if (position in 0 until favoritesList.size) {
                                // A null ID is sent as an empty string.
                                DeleteFavoritesTask(favoritesList[position].ID ?: "").execute {
                                    // A null result with no connectivity shows the no-internet
                                    // message, then still falls through to the generic
                                    // delete-failure branch below.
                                    if (it == null && (activity as? MainActivity)?.isInternetAvailable() == false) {
                                        showSnackbarMessage(getString(R.string.txt_no_internet))
                                    }
                                    if (it != null && it.isSuccessful) {
                                        val gson = Gson()
                                        // The result is round-tripped through Gson to read it as a
                                        // Boolean. A parse failure is logged, yields null and counts
                                        // as a failed delete.
                                        val result: Boolean? = try {
                                            // it.result is serialized and parsed back, so only a
                                            // value Gson reads as true counts as success.
                                            gson.fromJson(gson.toJson(it.result), Boolean::class.java)
                                        } catch (e: Exception) {
                                            KuwaitFinderApplication.instance.logError(e)
                                            null
                                        }
                                        if (result == true) {
                                            // The callback is asynchronous, so the position is
                                            // rechecked before removing. The item is removed from
                                            // the view model first, then from the local list,
                                            // using the same position.
                                            if (position in 0 until favoritesList.size) {
                                                searchViewModel.removeItem(favoritesList[position].ID
                                                        ?: "")
                                                favoritesList.removeAt(position)
                                                adapter?.notifyItemRemoved(position)
                                            }
                                            // Returning here skips the error messages below, which
                                            // handle every other outcome.
                                            return@execute
                                        }
                                    }
                                    // A server error shows its own message, or "Server Error" when
                                    // it has none. Any other failure shows the generic
                                    // delete-failure text.
                                    if (it?.error != null) {
                                        // The task may finish after the fragment is detached;
                                        // these checks skip the snackbar then.
                                        if (activity != null && context != null) {
                                            showSnackbarMessage(it.error?.errorMessage
                                                    ?: "Server Error")
                                        }
                                    } else {
                                        if (activity != null && context != null) {
                                            showSnackbarMessage(getString(R.string.error_failed_favorite_delete))
                                        }
                                    }
                                }
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
            //inflating menu from xml resource
            popup.inflate(R.menu.favorite_actions)
            //displaying the popup
            popup.show()
        })
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList).adapter = adapter
        // Kept as a local so the scroll listener can query child and item counts directly.
        val layoutManager = LinearLayoutManager(context?.applicationContext)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList).layoutManager = layoutManager
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList).itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
        adapter?.notifyDataSetChanged()
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList).addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can trigger the next page.
                if (dy > 0) { //check for scroll down
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                    // With 8 rows visible, the first at position 12 and 20 items in total, 8 + 12
                    // >= 20 triggers a load.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        if (!isUpdatingList) {
                            isUpdatingList = true
                            // The in-list spinner appears only when the size is a multiple of the
                            // page size. With the default of 20, a size of 40 shows it and 37 does
                            // not; a size of 0 also shows it.
                            if (favoritesList.size % (Storage.config?.search?.pageSize
                                            ?: 20) == 0) requireView().findViewById<ProgressBar>(R.id.spinner)?.visibility = VISIBLE
                            // The next page's offset is the number of rows already loaded, and the
                            // current filter text is kept.
                            searchViewModel.getFavoritesResult(
                                    (activity as? MainActivity)?.mapExtent ?: MapFragment.defaultExtent,
                                    favoritesList.size,
                                    requireView().findViewById<EditText>(R.id.etFavoritesFilter).text.toString()) {
                                // This uses requireView, which throws if the result arrives after
                                // the view is destroyed.
                                requireView().findViewById<ProgressBar>(R.id.spinner)?.visibility = GONE
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Reloads from offset 0. When isFreshOpen is true it also clears the list and filter and
     * queries with no filter text; when false it keeps the current filter text.
     */
    fun refreshFavoritesList(isFreshOpen: Boolean) {
        // Clearing focus before setText("") means the debounced query's focus check fails, so
        // clearing the text sends no second request.
        requireView().findViewById<EditText>(R.id.etFavoritesFilter).clearFocus()
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList)?.scrollToPosition(0)
        if (isFreshOpen) {
            favoritesList.clear()
            requireView().findViewById<EditText>(R.id.etFavoritesFilter).setText("")
            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.visibility = VISIBLE
            // The filter argument is omitted here, unlike the other calls, so the fresh load is
            // unfiltered.
            searchViewModel.getFavoritesResult((activity as? MainActivity)?.mapExtent
                    ?: MapFragment.defaultExtent, 0) {
                requireView().findViewById<ProgressBar>(R.id.spinner)?.visibility = GONE
            }
            requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList)?.scrollToPosition(0)
            // The list is shown and all cards hidden up front; the observer switches to a card if
            // the result turns out empty.
            requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVFavoritesList)?.visibility = VISIBLE
            requireView().findViewById<TextView>(R.id.tvEmptyList)?.visibility = GONE
            requireView().findViewById<ImageView>(R.id.ivEmptyIcon)?.visibility = GONE
            requireView().findViewById<TextView>(R.id.tvFilterNoResults)?.visibility = GONE
        } else {
            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.visibility = VISIBLE
            // Re-runs the current filter from the top.
            searchViewModel.getFavoritesResult((activity as? MainActivity)?.mapExtent
                    ?: MapFragment.defaultExtent, 0, requireView().findViewById<EditText>(R.id.etFavoritesFilter).text.toString()) {
                requireView().findViewById<ProgressBar>(R.id.spinner)?.visibility = GONE
            }
        }
    }
}
