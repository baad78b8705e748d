/*
 * Hands the activity's store to code that expects a supplier, so resolved ViewModels live at
 * activity scope.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Provides the ViewModelStore of the fragment's activity
 **/

class ActivityViewModelStoreProducer(private val fragment: Fragment) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // requireActivity throws when the fragment is detached, so call this only while it is
        // attached.
        return fragment.requireActivity().viewModelStore
    }
}
