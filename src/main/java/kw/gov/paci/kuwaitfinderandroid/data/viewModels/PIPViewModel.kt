/*
 * Keeps a picture-in-picture flag, starting at false, in companion LiveData shared by all
 * instances; updatePIP uses setValue, so it must run on the main thread.
 */
package kw.gov.paci.kuwaitfinderandroid.data.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PIPViewModel : ViewModel() {
    companion object {
        private val pipObserver = MutableLiveData(false)
    }

    fun getPIPObserver(): LiveData<Boolean> {
        return pipObserver
    }

    fun updatePIP(isPip: Boolean) {
        pipObserver.value = isPip
    }
}
