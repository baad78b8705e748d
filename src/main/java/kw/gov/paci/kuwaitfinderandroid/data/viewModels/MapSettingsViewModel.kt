package kw.gov.paci.kuwaitfinderandroid.data.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MapSettingsViewModel : ViewModel() {

    /**
     * Companion-held, so all instances share these observers and their values.
     */
    companion object {
        // Observer for the selected map layer
        private var selectedLayerObserver = MutableLiveData<String>()

        // Observer for the traffic toggle
        private var trafficToggleObserver = MutableLiveData<Boolean>()
    }

    /**
     * Each new instance re-seeds traffic from Storage, overwriting the shared value.
     */
    init {
        // Set the traffic observer to the stored value
        MapSettingsViewModel.trafficToggleObserver.value = Storage.isTrafficSelected
    }

    fun getSelectedLayerObserver(): LiveData<String> = selectedLayerObserver
    val trafficToggleObserver: LiveData<Boolean> get() = MapSettingsViewModel.trafficToggleObserver

    // Function to emit the current traffic toggle state and store it
    fun toggleTraffic(isToggled: Boolean) {
        // postValue applies later on the main thread, so Storage updates before observers see the
        // change.
        MapSettingsViewModel.trafficToggleObserver.postValue(isToggled)

        Storage.isTrafficSelected = isToggled
    }

    // Function to emit the selected layer and store it when it changes
    fun updateSelectedLayer(selectedLayerType: String) {
        // The layer observer starts empty, so the first call always emits and stores.
        if (selectedLayerType != selectedLayerObserver.value) {
            selectedLayerObserver.postValue(selectedLayerType)

            Storage.setSelectedLayer(selectedLayerType)
        }
    }
}
