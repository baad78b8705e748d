package kw.gov.paci.kuwaitfinderandroid.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Falls back to the activity's default creation extras when no producer is given
 * or the producer returns null
 **/

class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment
) :
    () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The activity is only needed when no producer is given or it returns null; otherwise
        // requireActivity is never called.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
