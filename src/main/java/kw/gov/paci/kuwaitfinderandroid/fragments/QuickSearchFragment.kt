/*
 * Shows a drill-down list of places: governorates, then neighborhoods, blocks, streets and
 * parcels. It lets the user hand one item to the shared selection model. Taps, back steps and
 * reloads send getAdvanceSearchResult requests with the names of the relevant item and the map
 * extent, and each reply comes back through advanceSearchObserver. Only that observer changes the
 * current level and refills quickSearchList, and only it pops drillDownQueue; a row tap is the one
 * place that pushes. updateDetailsCard and customizeActionBar read that shared state, so they run
 * in the observer after the level and stack are updated. Until a reply arrives, the screen stays
 * at its old level.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayDeque
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.QuickSearchAdapter
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AdvanceSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.listeners.ListTouchListener

/**
 * Hosts the list in fragment_quick_search_layout and uses MainActivity for the toolbar spinner,
 * title, action bar and map extent. Toolbar calls are skipped, and the extent falls back to
 * MapFragment.defaultExtent, when the host is not a MainActivity.
 */
class QuickSearchFragment : Fragment() {
    /**
     * activityViewModels scopes both models to the host activity, so its other fragments get the
     * same instances. Replies arrive through searchViewModel and picked items leave through
     * selectionViewModel.
     */
    private val searchViewModel: SearchViewModel by activityViewModels()
    private val selectionViewModel: SelectionViewModel by activityViewModels()

    /**
     * Kept as a field so the observer can call notifyDataSetChanged after refilling
     * quickSearchList; it is null until initQuickSearchListView runs, hence the safe calls.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Handed to QuickSearchAdapter when the list is set up; afterwards the observer only clears
     * and refills this same instance, then notifies the adapter.
     */
    private val quickSearchList = ArrayList<AdvanceSearchItem>()
    /**
     * Level of the rows on screen; it decides what a tap requests, what drillUp asks for, the card
     * text and the toolbar title. It starts at GOVERNORATE and changes only when a reply reaches
     * the observer, never when a request is sent.
     */
    private var currentFeatureType: FeatureType = FeatureType.GOVERNORATE
    /**
     * Used as a stack: push and pop work at the head, so peek always returns the item most
     * recently tapped in the list. That item is the parent of the entries currently shown. A reply
     * pops the entries below its level, so it keeps one entry for each level above.
     */
    private val drillDownQueue = ArrayDeque<AdvanceSearchItem>()

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_quick_search_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Creates the adapter before the observer below is registered, since every reply refills
        // the adapter's list and notifies it.
        initQuickSearchListView()

        // The breadcrumb card starts hidden; updateDetailsCard shows it once a reply moves the
        // level below GOVERNORATE.
        requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard).apply {
            visibility = View.GONE
        }

        //region Advance Search Observer
        searchViewModel.advanceSearchObserver.observe(
            viewLifecycleOwner
        ) { advanceSearchItemList ->
            // receive the response
            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                // Every reply hides the spinner, whatever it holds, because each request sent from
                // this fragment shows the spinner first.
                visibility = View.GONE
            }

            // A null reply is handled as a failed request: the list, the level and the stack all
            // stay as they were.
            if (advanceSearchItemList == null) {
                requireView().findViewById<Button>(R.id.btnReload).apply {
                    // Reload is offered only when nothing is on screen at the top level, for
                    // example when the first governorate request failed; a failure deeper down
                    // leaves the previous rows in place.
                    visibility = if (quickSearchList.isEmpty() && currentFeatureType == FeatureType.GOVERNORATE) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }

                // Compared with != true, so a null result (host not a MainActivity) also shows the
                // no-internet message.
                if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                    MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                }
            } else if (advanceSearchItemList.size == 0) {
                requireView().findViewById<Button>(R.id.btnReload).apply {
                    visibility = View.GONE
                }

                quickSearchList.clear()
                // Scrolls back to the top so the new level does not open at the old scroll offset.
                requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList)
                    .scrollToPosition(0)

                // Example: a tap on a block at BLOCK level returns no streets, so the level
                // becomes STREET, the list stays empty and the card shows the tapped block's
                // names. PARCEL and any other value wrap to GOVERNORATE. The stack is not trimmed
                // in this branch.
                currentFeatureType = when (currentFeatureType) {
                    FeatureType.GOVERNORATE -> {
                        FeatureType.NEIGHBORHOOD
                    }

                    FeatureType.NEIGHBORHOOD -> {
                        FeatureType.BLOCK
                    }

                    FeatureType.BLOCK -> {
                        FeatureType.STREET
                    }

                    FeatureType.STREET -> {
                        FeatureType.PARCEL
                    }

                    else -> {
                        FeatureType.GOVERNORATE
                    }
                }
                // Update actionbar title
                customizeActionBar()

                quickSearchList.addAll(advanceSearchItemList)
                // Runs after the level change above, because the card text depends on
                // currentFeatureType and on the head of drillDownQueue.
                updateDetailsCard()

                // The list is made visible again if something hid it, so a result is never left
                // behind a gone view.
                if (requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList).visibility == View.GONE) {
                    requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList).apply {
                        visibility = View.VISIBLE
                    }
                }

                // getString needs an attached context, so the message is skipped once the fragment
                // has left its activity.
                if (activity != null && context != null) {
                    MainActivity.showSnackbarMessage(getString(R.string.msg_no_results))
                }
            } else if (advanceSearchItemList.size > 0) {
                // A non-empty reply states its own level, so this branch serves replies to drillUp
                // and resetAdvanceSearchList as well as drill-downs.
                requireView().findViewById<Button>(R.id.btnReload).apply {
                    visibility = View.GONE
                }

                quickSearchList.clear()
                requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList)
                    .scrollToPosition(0)

                // Only the first item's featureType is read. It is compared with each
                // FeatureType's value, and the whole reply is treated as that level. An unknown
                // value falls to GOVERNORATE, which gives depth 0 below and empties the stack.
                when (advanceSearchItemList[0].featureType) {
                    FeatureType.GOVERNORATE.value -> {
                        currentFeatureType = FeatureType.GOVERNORATE
                    }

                    FeatureType.NEIGHBORHOOD.value -> {
                        currentFeatureType = FeatureType.NEIGHBORHOOD
                    }

                    FeatureType.BLOCK.value -> {
                        currentFeatureType = FeatureType.BLOCK
                    }

                    FeatureType.STREET.value -> {
                        currentFeatureType = FeatureType.STREET
                    }

                    FeatureType.PARCEL.value -> {
                        currentFeatureType = FeatureType.PARCEL
                    }

                    else -> {
                        currentFeatureType = FeatureType.GOVERNORATE
                    }
                }
                // A reply that goes up drops the tapped items of the levels it left, and the
                // parcel tapped at the last level.
                val depth = listOf(FeatureType.GOVERNORATE, FeatureType.NEIGHBORHOOD, FeatureType.BLOCK,
                    FeatureType.STREET, FeatureType.PARCEL).indexOf(currentFeatureType)
                // Example: at STREET the stack holds, head first, the block, neighborhood and
                // governorate items. drillUp asks for blocks, and the BLOCK reply gives depth 2,
                // so one pop leaves the neighborhood at the head and the card reads governorate -
                // neighborhood. A reply at the level just drilled into pops nothing.
                while (drillDownQueue.size > depth) drillDownQueue.pop()
                customizeActionBar()

                quickSearchList.addAll(advanceSearchItemList)
                // Runs after the pop so peek returns the item whose names label the new level.
                updateDetailsCard()

                if (requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList).visibility == View.GONE) {
                    requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList).apply {
                        visibility = View.VISIBLE
                    }
                }
            }

            // Runs for every reply, including a failed one that leaves the list unchanged.
            adapter?.notifyDataSetChanged()
        }
        //endregion

        resetAdvanceSearchList()

        // Asks for the governorate list again and hides the button; if that request fails too, the
        // observer shows the button again.
        requireView().findViewById<Button>(R.id.btnReload).setOnClickListener {
            resetAdvanceSearchList()
            requireView().findViewById<Button>(R.id.btnReload).apply {
                visibility = View.GONE
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard).setOnClickListener {
            // Selects the head of the stack, the last tapped item, which the card describes. The
            // card is hidden at GOVERNORATE, where the stack may be empty and peek would return
            // null.
            selectionViewModel.updateSelectedItem(drillDownQueue.peek())
        }
    }

    /**
     * Binds the RecyclerView to quickSearchList through a QuickSearchAdapter with a vertical
     * LinearLayoutManager, and routes row taps through ListTouchListener to selection or
     * drill-down.
     */
    private fun initQuickSearchListView() {
        adapter = QuickSearchAdapter(quickSearchList)
        requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList).adapter = adapter

        val layoutManager = LinearLayoutManager(this.context?.applicationContext)
        //initialize the recyclerview
        requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList).itemAnimator =
            DefaultItemAnimator()
        adapter?.notifyDataSetChanged()

        // touch listener
        requireView().findViewById<RecyclerView>(R.id.RVAdvanceSearchList).addOnItemTouchListener(
            ListTouchListener(
                requireContext(),
                requireView().findViewById(R.id.RVAdvanceSearchList),
                object : ListTouchListener.OnTouchActionListener {
                    // A tap either selects the row or opens its children; swipes are ignored.
                    override fun onClick(view: View, position: Int) {
                        // A position outside the list, such as a negative one, is dropped so
                        // quickSearchList is never indexed out of range.
                        if (position < 0 || position >= quickSearchList.size) {
                            return
                        }

                        // When the touched view's tag equals ImageView's simple class name, the
                        // row goes straight to selectionViewModel and the level stays as it is.
                        if (view?.tag == ImageView::class.java.simpleName) {
                            selectionViewModel.updateSelectedItem(quickSearchList[position])
                        } else {
                            // Pushed before drillDown, because its PARCEL case selects peek, and
                            // the next reply's pop relies on this item being at the head.
                            drillDownQueue.push(quickSearchList[position])
                            drillDown(position = position)
                        }
                    }

                    override fun onLeftSwipe(view: View, position: Int) {
                    }

                    override fun onRightSwipe(view: View, position: Int) {
                    }

                })
        )
    }

    /**
     * Requests the children of the tapped row. The row's own names filter a search for the next
     * level, together with the map extent from MainActivity or MapFragment.defaultExtent. A
     * missing name is sent as an empty string. Only the request is made here; the level and list
     * change when the reply reaches the observer.
     */
    private fun drillDown(position: Int) {
        // Read on every tap, so a language change takes effect with the next request; the two
        // branches differ only in the Arabic or English name fields.
        when (Storage.isArabic()) {
            true -> {
                // Search arabic data
                when (currentFeatureType) {
                    // Example: a tap on a governorate sends that governorate's name and asks for
                    // NEIGHBORHOOD items; the row read from quickSearchList is the same item just
                    // pushed.
                    FeatureType.GOVERNORATE -> {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                            visibility = View.VISIBLE
                        }

                        searchViewModel.getAdvanceSearchResult(
                            quickSearchList[position].governorateArabic ?: "",
                            type = FeatureType.NEIGHBORHOOD,
                            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                        )
                    }

                    FeatureType.NEIGHBORHOOD -> {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                            visibility = View.VISIBLE
                        }

                        // Each deeper level sends one more name from the tapped row, so a row must
                        // carry the names of every level above it as well as its own.
                        searchViewModel.getAdvanceSearchResult(
                            governorate = quickSearchList[position].governorateArabic
                                ?: "", neighbourhood = quickSearchList[position].neighborhoodArabic
                                ?: "", type = FeatureType.BLOCK,
                            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent

                        )
                    }

                    FeatureType.BLOCK -> {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                            visibility = View.VISIBLE
                        }

                        searchViewModel.getAdvanceSearchResult(
                            governorate = quickSearchList[position].governorateArabic
                                ?: "", neighbourhood = quickSearchList[position].neighborhoodArabic
                                ?: "", block = quickSearchList[position].blockArabic ?: "",
                            type = FeatureType.STREET,
                            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                        )
                    }

                    FeatureType.STREET -> {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                            visibility = View.VISIBLE
                        }

                        searchViewModel.getAdvanceSearchResult(
                            governorate = quickSearchList[position].governorateArabic
                                ?: "", neighbourhood = quickSearchList[position].neighborhoodArabic
                                ?: "", block = quickSearchList[position].blockArabic ?: "",
                            street = quickSearchList[position].streetArabic ?: "",
                            FeatureType.PARCEL,
                            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                        )
                    }

                    // PARCEL is the last level, so no request is sent and the spinner stays
                    // hidden. The tapped parcel, now at the head, is selected and stays on the
                    // stack until a later non-empty reply pops it.
                    FeatureType.PARCEL -> {
                        selectionViewModel.updateSelectedItem(drillDownQueue.peek())
                    }

                    else -> {
                        // ignore
                    }
                }
            }

            // Mirrors the Arabic branch with English fields; a change to one branch needs the same
            // change in the other.
            false -> {
                // Search english data
                when (currentFeatureType) {
                    FeatureType.GOVERNORATE -> {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                            visibility = View.VISIBLE
                        }

                        searchViewModel.getAdvanceSearchResult(
                            quickSearchList[position].governorateEnglish ?: "",
                            type = FeatureType.NEIGHBORHOOD,
                            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                        )
                    }

                    FeatureType.NEIGHBORHOOD -> {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                            visibility = View.VISIBLE
                        }

                        searchViewModel.getAdvanceSearchResult(
                            governorate = quickSearchList[position].governorateEnglish
                                ?: "", neighbourhood = quickSearchList[position].neighborhoodEnglish
                                ?: "", type = FeatureType.BLOCK,
                            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent

                        )
                    }

                    FeatureType.BLOCK -> {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                            visibility = View.VISIBLE
                        }

                        searchViewModel.getAdvanceSearchResult(
                            governorate = quickSearchList[position].governorateEnglish
                                ?: "", neighbourhood = quickSearchList[position].neighborhoodEnglish
                                ?: "", block = quickSearchList[position].blockEnglish ?: "",
                            type = FeatureType.STREET,
                            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                        )
                    }

                    FeatureType.STREET -> {
                        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
                            visibility = View.VISIBLE
                        }

                        searchViewModel.getAdvanceSearchResult(
                            governorate = quickSearchList[position].governorateEnglish
                                ?: "", neighbourhood = quickSearchList[position].neighborhoodEnglish
                                ?: "", block = quickSearchList[position].blockEnglish ?: "",
                            street = quickSearchList[position].streetEnglish ?: "",
                            FeatureType.PARCEL,
                            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                        )
                    }

                    // Same as the Arabic PARCEL case: no request, only the head is selected.
                    FeatureType.PARCEL -> {
                        selectionViewModel.updateSelectedItem(drillDownQueue.peek())
                    }

                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Builds the breadcrumb in the card from the head of the stack, whose item holds the names of
     * the levels above the rows shown. Each level appends one more part, joined with " - ", and
     * the block part is prefixed with the txt_block string. Example at STREET with names G, N and
     * B: "G - N - " then the txt_block text, a space and B.
     */
    private fun updateDetailsCard() {
        val tempLocation: StringBuilder = StringBuilder()
        if (Storage.isArabic()) {
            when (currentFeatureType) {
                FeatureType.GOVERNORATE -> {
                    // Hide details card
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.GONE
                        }
                }

                FeatureType.NEIGHBORHOOD -> {
                    // show full details
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.VISIBLE
                        }

                    // At NEIGHBORHOOD the head is the tapped governorate, so only its name is
                    // shown.
                    tempLocation.append(drillDownQueue.peek()?.governorateArabic ?: "")

                }

                FeatureType.BLOCK -> {
                    // show full details
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.VISIBLE
                        }

                    tempLocation.append(drillDownQueue.peek()?.governorateArabic ?: "")
                    tempLocation.append(" - ").append(
                        drillDownQueue.peek()?.neighborhoodArabic ?: ""
                    )
                }

                FeatureType.STREET -> {
                    // show full details
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.VISIBLE
                        }

                    tempLocation.append(drillDownQueue.peek()?.governorateArabic ?: "")
                    tempLocation.append(" - ").append(
                        drillDownQueue.peek()?.neighborhoodArabic ?: ""
                    )
                    tempLocation.append(" - ").append(getString(R.string.txt_block)).append(" ")
                        .append(
                            drillDownQueue.peek()?.blockArabic ?: ""
                        )
                }

                FeatureType.PARCEL -> {
                    // show full details
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.VISIBLE
                        }

                    tempLocation.append(drillDownQueue.peek()?.governorateArabic ?: "")
                    tempLocation.append(" - ").append(
                        drillDownQueue.peek()?.neighborhoodArabic ?: ""
                    )
                    tempLocation.append(" - ").append(getString(R.string.txt_block)).append(" ")
                        .append(
                            drillDownQueue.peek()?.blockArabic ?: ""
                        )
                    // At PARCEL the head is the tapped street, and the street name is the last
                    // part.
                    tempLocation.append(" - ").append(
                        drillDownQueue.peek()?.streetArabic ?: ""
                    )
                }

                else -> {
                }
            }
        } else {
            // Same breadcrumb as the Arabic branch, built from the English fields.
            when (currentFeatureType) {
                FeatureType.GOVERNORATE -> {
                    // Hide details card
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.GONE
                        }
                }

                FeatureType.NEIGHBORHOOD -> {
                    // show full details
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.VISIBLE
                        }

                    tempLocation.append(drillDownQueue.peek()?.governorateEnglish ?: "")

                }

                FeatureType.BLOCK -> {
                    // show full details
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.VISIBLE
                        }

                    tempLocation.append(drillDownQueue.peek()?.governorateEnglish ?: "")
                    tempLocation.append(" - ").append(
                        drillDownQueue.peek()?.neighborhoodEnglish ?: ""
                    )
                }

                FeatureType.STREET -> {
                    // show full details
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.VISIBLE
                        }

                    tempLocation.append(drillDownQueue.peek()?.governorateEnglish ?: "")
                    tempLocation.append(" - ").append(
                        drillDownQueue.peek()?.neighborhoodEnglish ?: ""
                    )
                    tempLocation.append(" - ").append(getString(R.string.txt_block)).append(" ")
                        .append(
                            drillDownQueue.peek()?.blockEnglish ?: ""
                        )
                }

                FeatureType.PARCEL -> {
                    // show full details
                    requireView().findViewById<ConstraintLayout>(R.id.layoutQuickSearchCard)
                        .apply {
                            visibility = View.VISIBLE
                        }

                    tempLocation.append(drillDownQueue.peek()?.governorateEnglish ?: "")
                    tempLocation.append(" - ").append(
                        drillDownQueue.peek()?.neighborhoodEnglish ?: ""
                    )
                    tempLocation.append(" - ").append(getString(R.string.txt_block)).append(" ")
                        .append(
                            drillDownQueue.peek()?.blockEnglish ?: ""
                        )
                    tempLocation.append(" - ").append(
                        drillDownQueue.peek()?.streetEnglish ?: ""
                    )
                }

                else -> {
                }
            }
        }

        // Set for every level; at GOVERNORATE, and for unknown levels, the builder stays empty,
        // which clears any earlier breadcrumb.
        requireView().findViewById<TextView>(R.id.tvQuickSearchDetails).apply {
            text = tempLocation
        }
    }

    /**
     * Handles a back step. At GOVERNORATE it returns false and sends nothing, leaving the step to
     * the caller. Deeper down, it asks for the parent level's list, filtered by the names on the
     * head of the stack, and returns true.
     */
    fun drillUp(): Boolean {
        if (currentFeatureType == FeatureType.GOVERNORATE) {
            return false
        } else {
            when (Storage.isArabic()) {
                true -> {
                    // search arabic data
                    when (currentFeatureType) {
                        FeatureType.NEIGHBORHOOD -> {
                            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }

                            // The governorate list is the top level and needs no filter, so only
                            // the type and the extent are sent.
                            searchViewModel.getAdvanceSearchResult(
                                type = FeatureType.GOVERNORATE,
                                mapExtent = (activity as? MainActivity)?.getMapExtent()
                                    ?: MapFragment.defaultExtent
                            )
                        }

                        FeatureType.BLOCK -> {
                            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }

                            // Example at BLOCK: the head is the tapped neighborhood, and its
                            // governorate name asks for that governorate's neighborhoods, the list
                            // the user came from.
                            searchViewModel.getAdvanceSearchResult(
                                governorate = drillDownQueue.peek()?.governorateArabic ?: "",
                                type = FeatureType.NEIGHBORHOOD, mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                            )
                        }

                        FeatureType.STREET -> {
                            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }

                            searchViewModel.getAdvanceSearchResult(
                                governorate = drillDownQueue.peek()?.governorateArabic ?: "",
                                neighbourhood = drillDownQueue.peek()?.neighborhoodArabic ?: "",
                                type = FeatureType.BLOCK, mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                            )
                        }

                        // At PARCEL the head is normally the tapped street; after a parcel tap it
                        // is that parcel, since only a reply pops the stack.
                        FeatureType.PARCEL -> {
                            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }

                            searchViewModel.getAdvanceSearchResult(
                                governorate = drillDownQueue.peek()?.governorateArabic ?: "",
                                neighbourhood = drillDownQueue.peek()?.neighborhoodArabic ?: "",
                                block = drillDownQueue.peek()?.blockArabic ?: "",
                                type = FeatureType.STREET, mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                            )
                        }

                        else -> {
                        }
                    }
                }

                // Sends the same requests as the Arabic branch, with English names.
                false -> {
                    // Search english data
                    when (currentFeatureType) {
                        FeatureType.NEIGHBORHOOD -> {
                            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }

                            searchViewModel.getAdvanceSearchResult(
                                type = FeatureType.GOVERNORATE,
                                mapExtent = (activity as? MainActivity)?.getMapExtent()
                                    ?: MapFragment.defaultExtent
                            )
                        }

                        FeatureType.BLOCK -> {
                            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }

                            searchViewModel.getAdvanceSearchResult(
                                governorate = drillDownQueue.peek()?.governorateEnglish ?: "",
                                type = FeatureType.NEIGHBORHOOD,
                                mapExtent = (activity as? MainActivity)?.getMapExtent()
                                    ?: MapFragment.defaultExtent
                            )
                        }

                        FeatureType.STREET -> {
                            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }

                            searchViewModel.getAdvanceSearchResult(
                                governorate = drillDownQueue.peek()?.governorateEnglish ?: "",
                                neighbourhood = drillDownQueue.peek()?.neighborhoodEnglish ?: "",
                                type = FeatureType.BLOCK,
                                mapExtent = (activity as? MainActivity)?.getMapExtent()
                                    ?: MapFragment.defaultExtent
                            )
                        }

                        FeatureType.PARCEL -> {
                            (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }

                            searchViewModel.getAdvanceSearchResult(
                                governorate = drillDownQueue.peek()?.governorateEnglish ?: "",
                                neighbourhood = drillDownQueue.peek()?.neighborhoodEnglish ?: "",
                                block = drillDownQueue.peek()?.blockEnglish ?: "",
                                type = FeatureType.STREET, mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
                            )
                        }

                        else -> {
                        }
                    }
                }
            }
        }

        // The head stays until the reply arrives: a failed request keeps the level, and a second
        // back before the reply asks for the same level again.
        return true
    }

    /**
     * Reloads the top-level list; called when the view is created and from the reload button. The
     * level, and with it the drill-down queue, follows from the reply in the observer.
     */
    fun resetAdvanceSearchList() {
        // Runs before the spinner is shown and the governorate request is sent, so the new request
        // is not among those cancelled.
        KuwaitFinderApplication.instance.cancelPendingRequests()

        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.apply {
            visibility = View.VISIBLE
        }

        // Its GOVERNORATE reply gives depth 0 in the observer, which empties the stack and hides
        // the card.
        searchViewModel.getAdvanceSearchResult(
            type = FeatureType.GOVERNORATE,
            mapExtent = (activity as? MainActivity)?.getMapExtent() ?: MapFragment.defaultExtent
        )
    }

    /**
     * Sets the toolbar title for the current level and shows the up arrow at every level but the
     * top, where drillUp returns false. If the host has no toolbarTitle view, nothing changes,
     * arrow included, because every call sits inside let.
     */
    fun customizeActionBar() {
        (activity as? MainActivity)?.findViewById<TextView>(R.id.toolbarTitle)?.let {
            it.text = when (currentFeatureType) {
                FeatureType.GOVERNORATE -> {
                    (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(false)
                    "${getString(R.string.toolbar_governorates)}"
                }

                FeatureType.NEIGHBORHOOD -> {
                    (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)
                    "${getString(R.string.toolbar_neighborhoods)}"
                }

                FeatureType.BLOCK -> {
                    (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)
                    "${getString(R.string.toolbar_blocks)}"
                }

                FeatureType.STREET -> {
                    (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)
                    "${getString(R.string.toolbar_streets)}"
                }

                FeatureType.PARCEL -> {
                    (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)
                    "${getString(R.string.toolbar_parcels)}"
                }

                else -> {
                    (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(false)
                    "${getString(R.string.toolbar_governorates)}"
                }
            }
        }
    }
}
