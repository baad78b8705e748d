/*
 * Shows one page of funeral listings in a RecyclerView, taking that page's list and date from the
 * FuneralsFragment found by its tag in the activity's fragment manager, with the page chosen by an
 * index in the arguments. onViewCreated must fill the lateinit funeralsList and date before
 * initFuneralsListView reads them. Tapping a row's men's or women's location sends it to the
 * activity-scoped SelectionViewModel. Swipe-to-refresh is handed back to FuneralsFragment.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.ArrayList
import java.util.Calendar
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.FuneralsAdapter
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FuneralItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel

class FuneralsPageFragment : Fragment() {
    /**
     * Scoped to the activity, so other fragments of the same activity share the selected item.
     */
    private val selectionViewModel: SelectionViewModel by activityViewModels()
    private lateinit var funeralsList: ArrayList<FuneralItem>
    private lateinit var date:Calendar;
    private    var adapter: RecyclerView.Adapter<*>?=null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_funerals_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments fall back to page 0. The index must be within the bounds of
        // funeralPages, or the lookup below throws.
        val listIndex: Int = arguments?.getInt("kuwaitfinder.funeralspagenumber") ?: 0
        // The !! throws if no FuneralsFragment is registered under its class's simple name as tag.
        val fragment: FuneralsFragment =
            activity?.supportFragmentManager?.findFragmentByTag(
                FuneralsFragment::class.java.simpleName
            )!! as FuneralsFragment
        funeralsList = fragment.funeralPages[listIndex]

        val fragmentDate: FuneralsFragment =
            activity?.supportFragmentManager?.findFragmentByTag(
                FuneralsFragment::class.java.simpleName
            )!! as FuneralsFragment
        // The date is read for the same page index as the list, so the adapter gets a matching
        // list and date.
        date = fragmentDate.getSelectedDate(listIndex);

        initFuneralsListView();
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFunerals).setColorSchemeResources(
                R.color.spinner_1,
                R.color.spinner_2,
                R.color.spinner_3,
                R.color.spinner_4
        );
        // The refresh only calls the parent's refreshCalender. This page is not reloaded here.
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFunerals).setOnRefreshListener {
            (activity?.supportFragmentManager?.findFragmentByTag(FuneralsFragment::class.java.simpleName)!! as FuneralsFragment).refreshCalender()
        }

    }

    private fun initFuneralsListView() {
        // LOCATION_MALE and LOCATION_FEMALE select the men's and the women's location of a funeral item
        adapter = FuneralsAdapter(funeralsList, date,
        {
            // The bounds check ignores positions outside the list. For example, position 3 on a
            // 3-item list does nothing.
            if (it >= 0 && it < funeralsList.size) {
                // If locations is null, the safe call passes null to updateSelectedItem.
                selectionViewModel.updateSelectedItem(funeralsList[it].locations?.get(FuneralItem.LOCATION_MALE))
            }
        }, {
            if (it >= 0 && it < funeralsList.size) {
                selectionViewModel.updateSelectedItem(funeralsList[it].locations?.get(FuneralItem.LOCATION_FEMALE))
            }
        });
        this.requireView().findViewById<RecyclerView>(R.id.RVFuneralsList).adapter = adapter
        val mLayoutManager = LinearLayoutManager(context?.applicationContext)
        this.requireView().findViewById<RecyclerView>(R.id.RVFuneralsList).layoutManager = mLayoutManager
        this.requireView().findViewById<RecyclerView>(R.id.RVFuneralsList).itemAnimator = DefaultItemAnimator()
        // The adapter was just created with the full list, so this notify only forces a redraw.
        adapter?.notifyDataSetChanged();

        // An empty page hides the list and shows the empty text and icon. A non-empty page does
        // the reverse.
        if (funeralsList.isEmpty()) {
            this.requireView().findViewById<RecyclerView>(R.id.RVFuneralsList).visibility = View.GONE;
            this.requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = View.VISIBLE;
            this.requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = View.VISIBLE;
        } else {
            this.requireView().findViewById<RecyclerView>(R.id.RVFuneralsList).visibility = View.VISIBLE;
            this.requireView().findViewById<TextView>(R.id.tvEmptyList).visibility = View.GONE;
            this.requireView().findViewById<ImageView>(R.id.ivEmptyIcon).visibility = View.GONE;
        }
        // Returns the list to its first row each time the page is set up.
        this.requireView().findViewById<RecyclerView>(R.id.RVFuneralsList).smoothScrollToPosition(0);
    }


}
