/*
 * Shares one selected HERE Route through a MutableLiveData held in the companion object. Every
 * instance reads and writes the same value, whichever owner created it.
 */
package kw.gov.paci.kuwaitfinderandroid.data.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.here.android.mpa.routing.Route

class SelectedRouteViewModel : ViewModel() {

    companion object {
        private val selectedRouteObserver: MutableLiveData<Route> = MutableLiveData()
    }

    fun getRouteObserver(): LiveData<Route> {
        return selectedRouteObserver
    }

    fun selectRoute(route: Route?) {
        // postValue works from any thread, and the value reaches observers later on the main
        // thread. A null route is posted as a value too.
        selectedRouteObserver.postValue(route)
    }
}
