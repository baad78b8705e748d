package kw.gov.paci.kuwaitfinderandroid.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Provides the default ViewModel factory of the fragment's activity
 **/

class ActivityViewModelFactoryProducer(private val fragment: Fragment) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
