/*
 * Shares the selected feedback type index through LiveData kept in the companion object, so every
 * instance reads and updates the same value.
 */
package kw.gov.paci.kuwaitfinderandroid.data.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FeedbackTypeToggle : ViewModel() {

    companion object {
        // Observer for the selected feedback type index
        private var feedbackTypeIndexObserver: MutableLiveData<Int?> = MutableLiveData()
    }

    fun getFeedbackTypeIndexObserver(): LiveData<Int?> {
        return feedbackTypeIndexObserver
    }

    /**
     * Uses setValue, so this must be called on the main thread.
     */
    fun updateFeedbackTypeIndex(position: Int) {
        feedbackTypeIndexObserver.value = position
    }

    /**
     * Returns index 0 until a position has been set.
     */
    fun getFeedbackTypeIndex(): Int {
        return feedbackTypeIndexObserver.value ?: 0
    }
}
