/*
 * Displays the autocomplete suggestions published by the activity-scoped SearchViewModel as a
 * list, above a row of category shortcut buttons. Each time the observed list changes, the
 * fragment clears its own array, copies the new items in, and for a logged-in user appends a blank
 * entry that acts as a history button. If the activity's search box has text, the categories are
 * hidden and that entry is removed again. Taps on rows and buttons are forwarded to MainActivity,
 * and every change to the array is followed by notifyDataSetChanged.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.AutoCompleteAdapter
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AutoCompleteSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class AutoCompleteFragment : Fragment() {
    /**
     * Created in initList and null before that. The fragment only calls notifyDataSetChanged on
     * it, so a wildcard type is enough.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    // Create an instance of the search view model.
    private val searchViewModel: SearchViewModel by activityViewModels()
    /**
     * Passed to the adapter as its item list; rows are addressed by their index into this array.
     */
    private val autoCompleteArray = ArrayList<AutoCompleteSearchItem>()
    /**
     * Set to true when the history entry is appended and false when it is removed.
     */
    private var isHistoryVisible = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auto_complete_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initList()
        initCategoriesView()
        // For a logged-in user with an empty query, three results become four rows with the
        // history entry last, and the categories are shown. With a non-empty query the extra entry
        // is stripped, leaving three rows. A null list leaves the array empty and adds no history
        // entry.
        searchViewModel.autoCompleteObserver.observe(viewLifecycleOwner) { list ->
            autoCompleteArray.clear()
            requireView().findViewById<RecyclerView>(R.id.RVautoCompleteList)
                .scrollToPosition(0)   // Go to the top of the list
            list?.let {
                autoCompleteArray.addAll(list)
                addHistoryButton()
            }
            // Show or hide the categories buttons based on the search bar text
            val mainActivity = (activity as? MainActivity)
            val searchView: SearchView? = mainActivity?.findViewById(R.id.searchView)
            // This is also true when the activity is not MainActivity or has no search view, so in
            // that case the fragment behaves as if the query were empty.
            if (searchView?.query.isNullOrEmpty()) {
                showCategoriesButtons()
            } else {
                hideCategoriesButtons()
                // Runs after addHistoryButton, so the history entry only survives while the query
                // is empty.
                removeHistoryButton()
            }

            adapter?.notifyDataSetChanged()
        }
    }

    private fun initCategoriesView() {
        // Each of the four category buttons runs a search for its localized category string.
        requireView().findViewById<ImageButton>(R.id.btnCatHospital).setOnClickListener {
            (activity as? MainActivity)?.searchText(getString(R.string.cat_hospital), true)
        }
        requireView().findViewById<ImageButton>(R.id.btnCatGas).setOnClickListener {
            (activity as? MainActivity)?.searchText(getString(R.string.cat_gas), true)
        }
        requireView().findViewById<ImageButton>(R.id.btnCatRestaurant).setOnClickListener {
            (activity as? MainActivity)?.searchText(getString(R.string.cat_restaurant), true)
        }
        requireView().findViewById<ImageButton>(R.id.btnCatCafe).setOnClickListener {
            (activity as? MainActivity)?.searchText(getString(R.string.cat_cafe), true)
        }

        requireView().findViewById<ImageButton>(R.id.btnCatMore).setOnClickListener {
            // The != true check treats a missing MainActivity the same as having no connection.
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                return@setOnClickListener
            }

            (activity as? MainActivity)?.openFragment(CategoriesFragment::class.java.simpleName)
        }
    }

    private fun initList() {
        adapter = AutoCompleteAdapter(
            autoCompleteArray,
            { theItem ->
                // On select search item
                if ((theItem < 0) || (theItem >= autoCompleteArray.size)) return@AutoCompleteAdapter
                // Autofill the search text with the item title.
                if (Storage.isArabic()) {
                    (activity as? MainActivity)?.autoFillSearchText("${autoCompleteArray[theItem].titleArabic} ")
                }
                else
                {
                    (activity as? MainActivity)?.autoFillSearchText("${autoCompleteArray[theItem].titleEnglish} ")
                }

            },
            { theItem ->
                // User clicked on a search item
                if ((theItem < 0) || (theItem >= autoCompleteArray.size)) return@AutoCompleteAdapter
                // Check if user needs to open history list
                val theIndex = autoCompleteArray.size - 1
                // The history entry is recognised by being the last row with both ID and
                // resultSource null, which matches what addHistoryButton appends.
                if (theItem == theIndex &&
                    autoCompleteArray[theItem].ID == null &&
                    autoCompleteArray[theItem].resultSource == null) {
                    // The user clicked on the history list
                    (activity as? MainActivity)?.openFragment(HistoryFragment::class.java.simpleName)
                }
                else {
                    // Check if the selected item is a favorite item
                    val favoriteTypes = listOf(
                        FeatureType.FAVORITE.value,
                        FeatureType.HOME.value,
                        FeatureType.WORK.value,
                        FeatureType.SAVED_PARKING.value,
                        FeatureType.GEO_EVENT.value)
                    // Saved item types (favorite, home, work, parked location, geo event) open by
                    // document ID, falling back to an empty string if ID is null. Any other item
                    // searches for its localized title.
                    if (favoriteTypes.contains(autoCompleteArray[theItem].featureType))
                        // This is a favorite item.
                        (activity as? MainActivity)?.handlePassedInDocumentID(autoCompleteArray[theItem].ID ?: "")
                    else
                        if (Storage.isArabic())
                            (activity as? MainActivity)?.searchText(autoCompleteArray[theItem].titleArabic ?: "")
                        else
                            (activity as? MainActivity)?.searchText(autoCompleteArray[theItem].titleEnglish ?: "")
                }
            }
        )
        requireView().findViewById<RecyclerView>(R.id.RVautoCompleteList).adapter = adapter
        // Built from the application context rather than the fragment's context.
        val layoutManager = LinearLayoutManager(context?.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.RVautoCompleteList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.RVautoCompleteList).itemAnimator = DefaultItemAnimator()
        adapter?.notifyDataSetChanged()
        // Returning false leaves the touch unconsumed, so the list still scrolls and receives row
        // clicks after the keyboard is hidden.
        requireView().findViewById<RecyclerView>(R.id.RVautoCompleteList)!!.setOnTouchListener { theView, _ ->
            // User touched the auto complete list, hide the keyboard
            KuwaitFinderApplication.instance.hideKeyboard(theView)
            // Not consumed
            false
        }
    }

    private fun removeHistoryButton() {
        if (autoCompleteArray.size > 0) {
            // Does nothing when the array is empty or its last row is a real result, so it can be
            // called whether or not the history entry is present.
            if (autoCompleteArray[autoCompleteArray.size-1].ID == null &&
                autoCompleteArray[autoCompleteArray.size-1].resultSource == null) {
                // This is the last item in the list and is the history button
                // Remove it
                isHistoryVisible = false
                autoCompleteArray.removeAt(autoCompleteArray.size-1)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun addHistoryButton() {
        // No duplicate check is made here; the observer clears the array before calling this, so
        // each update holds at most one history entry.
        if (Storage.hasLoggedInUser()) {
            isHistoryVisible = true
            autoCompleteArray.add(AutoCompleteSearchItem())
            adapter?.notifyDataSetChanged()
        }
    }

    private fun showCategoriesButtons() {
        requireView().findViewById<ConstraintLayout>(R.id.containerCategoriesButtons).visibility = View.VISIBLE
    }

    private fun hideCategoriesButtons() {
        // GONE, rather than INVISIBLE, frees the space the category buttons used in the layout.
        requireView().findViewById<ConstraintLayout>(R.id.containerCategoriesButtons).visibility = View.GONE
    }
}
