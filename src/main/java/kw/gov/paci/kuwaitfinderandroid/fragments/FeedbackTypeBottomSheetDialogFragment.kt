/*
 * Shows the feedback types as a checkable list in a bottom sheet and saves the chosen position in
 * a view model shared with the host activity. The caller passes the list to setFeedbackTypesList
 * before the sheet is shown. onViewCreated builds the list and closes the sheet at once if the
 * list is empty. Each tap goes through the adapter callback, which writes the index to the view
 * model, and the view model's observer then clears the checkboxes of the other visible rows.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.FeedbackTypesAdapter
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.feedbackTaskResults.FeedbackTypeItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.FeedbackTypeToggle

class FeedbackTypeBottomSheetDialogFragment : BottomSheetDialogFragment() {
    /**
     * Scoped to the activity, so the stored index outlives this sheet, and other fragments of the
     * same activity get the same instance.
     */
    private val feedbackTypeViewModel: FeedbackTypeToggle by activityViewModels()
    private lateinit var adapter: RecyclerView.Adapter<*>
    private var feedbackTypesList = ArrayList<FeedbackTypeItem>()
    private var isFirstTime = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feedback_types_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initFeedbackTypesListView()

        // This check runs after the list is built, so a list that is empty or was never set closes
        // the sheet straight away.
        if(feedbackTypesList.size <= 0)
            dismiss()

        // Uncheck every visible item except the selected one
        feedbackTypeViewModel.getFeedbackTypeIndexObserver().observe(viewLifecycleOwner, Observer {
            if(it != null){
                // Only rows that currently have a bound view holder are found. Off-screen rows
                // return null and the safe calls skip them.
                for(i in 0..feedbackTypesList.lastIndex){
                    if(it == null || i != it){
                        val view = requireView().findViewById<RecyclerView>(R.id.RVFeedbackTypes)
                            .findViewHolderForAdapterPosition(i)?.itemView?.findViewById<CheckBox>(R.id.cbFeedbackType)
                        view?.isChecked = false
                    }
                }
            }
        })
    }

    private fun initFeedbackTypesListView(){
        // The adapter starts from the index already held in the view model, so reopening the sheet
        // shows the earlier choice.
        adapter = FeedbackTypesAdapter(feedbackTypesList, feedbackTypeViewModel.getFeedbackTypeIndex()) { index: Int ->
            feedbackTypeViewModel.updateFeedbackTypeIndex(index)

            // The first selection comes from the initial binding, so it does not close the sheet
            if(isFirstTime == true){
                isFirstTime = false
            } else {
                dismiss()
            }
        }

        requireView().findViewById<RecyclerView>(R.id.RVFeedbackTypes).adapter = adapter
        val manager = LinearLayoutManager(context?.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.RVFeedbackTypes).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.RVFeedbackTypes).itemAnimator = DefaultItemAnimator()

        adapter.notifyDataSetChanged()

    }

    fun setFeedbackTypesList(types: ArrayList<FeedbackTypeItem>){
        // Keeps the caller's list object, not a copy. It has to be set before the view is created
        // to be displayed.
        feedbackTypesList = types
    }

     /**
      * Adds the sheet with commitAllowingStateLoss so it can still be shown after the host has
      * saved its state. An IllegalStateException from the transaction is logged instead of thrown.
      */
     override fun show(manager: FragmentManager, tag: String?){
        try {
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commitAllowingStateLoss()
        }catch (e: IllegalStateException){
            KuwaitFinderApplication.getInstance().logError(e)
        }

    }

}
