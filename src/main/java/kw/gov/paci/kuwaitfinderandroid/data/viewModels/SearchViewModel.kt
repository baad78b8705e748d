/*
 * Connects the UI to singleton repository objects for autocomplete, text search, what-is-here,
 * identify, saved places, history, notifications, advanced search and favorites. Each result
 * LiveData is created on the first read of its getter by the repo's init method and then cached in
 * a lateinit field. Later reads return that same object. The request methods only forward their
 * arguments to the repo, and results come back through those LiveData. The last search text lives
 * in the companion object, so every instance shares it.
 */
package kw.gov.paci.kuwaitfinderandroid.data.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.repositories.AdvanceSearchRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.AutoCompleteRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.FavoritesRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.HistoryRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.IdentifyRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.NotificationsRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.SavedPlacesRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.SearchRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.WhatIsHereRepo
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AdvanceSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AutoCompleteSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.HistorySearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.IdentifySearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.NotificationItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SavedPlaceItem

class SearchViewModel : ViewModel() {
    private lateinit var _autoCompleteObserver: LiveData<ArrayList<AutoCompleteSearchItem>?>
    private lateinit var _searchObserver: LiveData<ArrayList<BaseSearchItem>>
    private lateinit var _whatIsHereObserver: LiveData<ArrayList<BaseSearchItem>>
    private lateinit var _identifyObserver: LiveData<ArrayList<IdentifySearchItem>>
    private lateinit var _savedPlacesObserver: LiveData<ArrayList<SavedPlaceItem>>
    private lateinit var historyObserver: LiveData<ArrayList<HistorySearchItem>>
    private lateinit var notificationsObserver: LiveData<ArrayList<NotificationItem>>
    private lateinit var _advanceSearchObserver: LiveData<ArrayList<AdvanceSearchItem>?>
    private lateinit var _favoritesObserver: LiveData<ArrayList<FavoritesSearchItem>?>

    /**
     * Reading the getter here means the autocomplete LiveData exists once construction ends. This
     * lets clearSearchResult and observers rely on it without a separate read.
     */
    init {
        autoCompleteObserver
    }

    /**
     * Clears only advanced search, autocomplete, identify and text search. A repo is cleared only
     * when its LiveData was already created and now holds a non-empty list. The isInitialized
     * checks stop a clear from creating a LiveData just to empty it, and stop an uninitialized
     * lateinit from throwing. What-is-here, favorites, saved places, history and notifications are
     * left alone.
     */
    fun clearSearchResult() {
        if (::_advanceSearchObserver.isInitialized) {
            if (!_advanceSearchObserver.value.isNullOrEmpty())
                AdvanceSearchRepo.clearAdvanceSearch()
        }

        if (::_autoCompleteObserver.isInitialized) {
            if (!_autoCompleteObserver.value.isNullOrEmpty())
                AutoCompleteRepo.cleaAutoComplete()
        }

        if (::_identifyObserver.isInitialized) {
            if (!_identifyObserver.value.isNullOrEmpty())
                IdentifyRepo.clearIdentify()
        }
        if (::_searchObserver.isInitialized) {
            if (!_searchObserver.value.isNullOrEmpty())
                SearchRepo.clearSearchResult()
        }
    }

    /**
     * Forwards the id to SearchRepo. Nothing here checks that the id is in the current results.
     */
    fun removeItem(id: String) {
        SearchRepo.removeItem(id)
    }

    fun getAutoCompleteResult(
        mapExtent: MapExtent,
        searchText: String
    ) {
        AutoCompleteRepo.getAutoCompleteResult(mapExtent, searchText)
    }

    fun getSearchResult(
        mapExtent: MapExtent,
        searchText: String?,
        startIndex: Int,
        isNearBy: Boolean = false,
        endOfResultsCallback: () -> Unit
    ) {
        // A null searchText keeps the text from the previous call. For example, paging with
        // startIndex 20 can pass null and reuse the earlier query. The field starts as "" and is
        // shared by all instances, so it outlives this ViewModel.
        searchText?.let { searchTextString = it }

        // The lambda passes the repo's completion callback through to the caller unchanged.
        SearchRepo.getSearchResult(mapExtent, searchTextString, startIndex, isNearBy) {
            endOfResultsCallback()
        }
    }

    fun getWhatIsHere(
        wgsExtent: MapExtent,
        civilID: String,
        offset: Int,
        endOfResultsCallback: () -> Unit
    ) {
        WhatIsHereRepo.getWhatIsHere(wgsExtent, civilID, offset) {
            endOfResultsCallback()
        }
    }

    fun identifyPoint(
        x: Double,
        y: Double,
        mapLevel: Int?,
        mapScale: Double?,
        mapExtent: MapExtent
    ) {
        IdentifyRepo.identifyPoint(x, y, mapLevel, mapScale, mapExtent)
    }

    /**
     * A null placeType, the default, is passed to the repo as is.
     */
    fun getSavedPlaces(placeType: FeatureType? = null) {
        SavedPlacesRepo.getSavedPlaces(placeType)
    }

    fun getHistoryResult(startIndex: Int, endOfResultsCallback: () -> Unit) {
        HistoryRepo.getHistoryResult(startIndex) {
            endOfResultsCallback()
        }
    }

    fun getNotificationsResult(startIndex: Int, endOfResultsCallback: () -> Unit) {
        NotificationsRepo.getNotificationsResult(startIndex) {
            endOfResultsCallback()
        }
    }

    /**
     * Blank governorate, neighbourhood, block or street are passed to the repo as empty strings,
     * not null.
     */
    fun getAdvanceSearchResult(
        governorate: String = "",
        neighbourhood: String = "",
        block: String = "",
        street: String = "",
        type: FeatureType,
        mapExtent: MapExtent
    ) {
        AdvanceSearchRepo.getAdvanceSearchResult(
            governorate,
            neighbourhood,
            block,
            street,
            type,
            mapExtent
        )
    }

    fun getFavoritesResult(
        mapExtent: MapExtent,
        startIndex: Int,
        searchText: String = "",
        endOfResultsCallback: () -> Unit
    ) {
        FavoritesRepo.getFavoritesResult(mapExtent, startIndex, searchText) {
            endOfResultsCallback()
        }
    }

    /**
     * The same create-once pattern is used by every observer getter below: check isInitialized,
     * ask the repo's init method once, then return the cached LiveData.
     */
    val autoCompleteObserver: LiveData<ArrayList<AutoCompleteSearchItem>?> get() {
        if (!::_autoCompleteObserver.isInitialized) {
            _autoCompleteObserver = AutoCompleteRepo.initAutoCompleteResult()
        }
        return _autoCompleteObserver
    }

    val searchObserver: LiveData<ArrayList<BaseSearchItem>> get() {
        if (!::_searchObserver.isInitialized) {
            _searchObserver = SearchRepo.initSearchResult()
        }
        return _searchObserver
    }

    /**
     * Unlike the other getters, every read calls WhatIsHereRepo.clearWhatIsHere, including the
     * first read right after initWhatIsHere. Reading this property repeatedly triggers that clear
     * each time.
     */
    val whatIsHereObserver: LiveData<ArrayList<BaseSearchItem>> get() {
        if (!::_whatIsHereObserver.isInitialized) {
            _whatIsHereObserver = WhatIsHereRepo.initWhatIsHere()
        }

        WhatIsHereRepo.clearWhatIsHere()

        return _whatIsHereObserver
    }

    val identifyObserver: LiveData<ArrayList<IdentifySearchItem>> get() {
        if (!::_identifyObserver.isInitialized) {
            _identifyObserver = IdentifyRepo.initIdentify()
        }
        return _identifyObserver
    }

    val savedPlacesObserver: LiveData<ArrayList<SavedPlaceItem>> get() {
        if (!::_savedPlacesObserver.isInitialized) {
            _savedPlacesObserver = SavedPlacesRepo.initSavedPlaceRepo()
        }
        return _savedPlacesObserver
    }

    /**
     * This is exposed as a function rather than a property, but it follows the same create-once
     * caching.
     */
    fun getHistoryObserver(): LiveData<ArrayList<HistorySearchItem>> {
        if (!::historyObserver.isInitialized) {
            historyObserver = HistoryRepo.initHistoryResult()
        }
        return historyObserver
    }

    fun getNotificationsObserver(): LiveData<ArrayList<NotificationItem>> {
        if (!::notificationsObserver.isInitialized) {
            notificationsObserver = NotificationsRepo.initNotificationsResult()
        }
        return notificationsObserver
    }

    val advanceSearchObserver: LiveData<ArrayList<AdvanceSearchItem>?> get() {
        if (!::_advanceSearchObserver.isInitialized) {
            _advanceSearchObserver = AdvanceSearchRepo.initAdvanceSearch()
        }

        return _advanceSearchObserver
    }

    val favoritesObserver: LiveData<ArrayList<FavoritesSearchItem>?> get() {
        if (!::_favoritesObserver.isInitialized) {
            _favoritesObserver = FavoritesRepo.initFavoritesResult()
        }

        return _favoritesObserver
    }

    companion object {
        /**
         * This holds the text reused when getSearchResult gets a null searchText.
         */
        private var searchTextString = ""
    }
}
