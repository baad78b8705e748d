package kw.gov.paci.kuwaitfinderandroid.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/*
 * ViewModelStore for ViewModels into Activity
 */
internal class ActivityViewModelStoreProvider4(private val fragment: Fragment) :
    () -> ViewModelStore {
    /**
     * Uses the activity's store, so the ViewModel is shared with other fragments of that activity.
     * Throws if the fragment is not attached.
     */
    override fun invoke() = fragment.requireActivity().viewModelStore
}
