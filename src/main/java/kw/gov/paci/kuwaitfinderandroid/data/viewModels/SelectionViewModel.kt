/*
 * Holds the current search selection and its shape in companion-level LiveData, so all instances
 * share one selection. updateSelectedItem writes the selection directly. getSelectedShape asks
 * ShapeRepo, whose LiveData is taken once from initGetShape when the companion loads and is
 * exposed as shapeObserver.
 */
package kw.gov.paci.kuwaitfinderandroid.data.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kw.gov.paci.kuwaitfinderandroid.data.repositories.ShapeRepo
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.ShapeItem

class SelectionViewModel : ViewModel() {
    companion object {
        private var selectionObserver: MutableLiveData<BaseSearchItem> = MutableLiveData()
        private var shapeObserver: MutableLiveData<ShapeItem> = ShapeRepo.initGetShape()
    }

    val selectionObserver: LiveData<BaseSearchItem> get() {
        return SelectionViewModel.selectionObserver
    }

    val shapeObserver: LiveData<ShapeItem> get() {
        return SelectionViewModel.shapeObserver
    }

    fun updateSelectedItem(selectedItem: BaseSearchItem?) {
        // An item equal to the current one is skipped, so reselecting it does not notify
        // observers. The value setter must run on the main thread.
        if (selectedItem != selectionObserver.value)
            SelectionViewModel.selectionObserver.value = selectedItem
    }

    /**
     * Returns true only while some item, not null, is selected.
     */
    fun hasSelectedIndex(): Boolean = selectionObserver.value != null

    val selectedItem: BaseSearchItem? get() {
        return selectionObserver.value
    }

    fun getSelectedShape(id: String) {
        ShapeRepo.getShape(id)
    }
}
