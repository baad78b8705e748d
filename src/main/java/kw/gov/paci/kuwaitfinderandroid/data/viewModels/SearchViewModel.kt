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

/**
 * Each LiveData comes from a repo object and is fetched at most once per instance; the getters
 * below create it on first use.
 */
class SearchViewModel : ViewModel() {
    private lateinit var autoCompleteObserver: LiveData<ArrayList<AutoCompleteSearchItem>>
    private lateinit var searchObserver: LiveData<ArrayList<BaseSearchItem>>
    private lateinit var whatIsHereObserver: LiveData<ArrayList<BaseSearchItem>>
    private lateinit var identifyObserver: LiveData<ArrayList<IdentifySearchItem>>
    private lateinit var savedPlacesObserver: LiveData<ArrayList<SavedPlaceItem>>
    private lateinit var historyObserver: LiveData<ArrayList<HistorySearchItem>>
    private lateinit var notificationsObserver: LiveData<ArrayList<NotificationItem>>
    private lateinit var advanceSearchObserver: LiveData<ArrayList<AdvanceSearchItem>>
    private lateinit var favoritesObserver: LiveData<ArrayList<FavoritesSearchItem>>

    /**
     * The autocomplete observer is created eagerly, so it is initialized before any caller can ask
     * for it.
     */
    init {
        getAutoCompleteObserver()
    }

    /**
     * Clears only repos whose observer this instance has already fetched and which currently hold
     * items. The isInitialized checks are needed because reading an unset lateinit throws.
     * WhatIsHere, history, notifications, saved places and favorites are left untouched.
     */
    fun clearSearchResult() {
        if (::advanceSearchObserver.isInitialized) {
            if (!advanceSearchObserver.value.isNullOrEmpty())
                AdvanceSearchRepo.clearAdvanceSearch()
        }

        if (::autoCompleteObserver.isInitialized) {
            if (!autoCompleteObserver.value.isNullOrEmpty())
                AutoCompleteRepo.cleaAutoComplete()
        }

        if (::identifyObserver.isInitialized) {
            if (!identifyObserver.value.isNullOrEmpty())
                IdentifyRepo.clearIdentify()
        }
        if (::searchObserver.isInitialized) {
            if (!searchObserver.value.isNullOrEmpty())
                SearchRepo.clearSearchResult()
        }
    }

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
        // A null searchText reuses the last non-null text. That text lives in the companion
        // object, so it is shared by every instance and outlives this ViewModel.
        searchText?.let { searchTextString = it }

        // The end-of-results callback is only forwarded, so it runs whenever the repo decides to
        // call it.
        SearchRepo.getSearchResult(mapExtent, searchTextString, startIndex, isNearBy) {
            endOfResultsCallback()
        }
    }

    fun getWhatIsHere(
        mapExtent: MapExtent,
        civilID: String,
        startIndex: Int,
        endOfResultsCallback: () -> Unit
    ) {
        WhatIsHereRepo.getWhatIsHere(mapExtent, civilID, startIndex) {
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
     * Blank gov, nhood, block or street are passed to the repo as empty strings, not null.
     */
    fun getAdvanceSearchResult(
        gov: String = "",
        nhood: String = "",
        block: String = "",
        street: String = "",
        featureType: FeatureType,
        mapExtent: MapExtent
    ) {
        AdvanceSearchRepo.getAdvanceSearchResult(
            gov,
            nhood,
            block,
            street,
            featureType,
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
     * Repeated calls return the same LiveData instance, so observers attached earlier stay valid.
     */
    fun getAutoCompleteObserver(): LiveData<ArrayList<AutoCompleteSearchItem>> {
        if (!::autoCompleteObserver.isInitialized) {
            autoCompleteObserver = AutoCompleteRepo.initAutoCompleteResult()
        }
        return autoCompleteObserver
    }

    fun getSearchObserver(): LiveData<ArrayList<BaseSearchItem>> {
        if (!::searchObserver.isInitialized) {
            searchObserver = SearchRepo.initSearchResult()
        }
        return searchObserver
    }

    fun getWhatIsHereObserver(): LiveData<ArrayList<BaseSearchItem>> {
        if (!::whatIsHereObserver.isInitialized) {
            whatIsHereObserver = WhatIsHereRepo.initWhatIsHere()
        }

        // Unlike the other getters, this one clears the WhatIsHere results on every call,
        // including calls after results have loaded. Fetch the observer before requesting data,
        // not after.
        WhatIsHereRepo.clearWhatIsHere()

        return whatIsHereObserver
    }

    fun getIdentifyObserver(): LiveData<ArrayList<IdentifySearchItem>> {
        if (!::identifyObserver.isInitialized) {
            identifyObserver = IdentifyRepo.initIdentify()
        }
        return identifyObserver
    }

    fun getSavedPlacesObserver(): LiveData<ArrayList<SavedPlaceItem>> {
        if (!::savedPlacesObserver.isInitialized) {
            savedPlacesObserver = SavedPlacesRepo.initSavedPlaceRepo()
        }
        return savedPlacesObserver
    }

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

    fun getAdvanceSearchObserver(): LiveData<ArrayList<AdvanceSearchItem>> {
        if (!::advanceSearchObserver.isInitialized) {
            advanceSearchObserver = AdvanceSearchRepo.initAdvanceSearch()
        }

        return advanceSearchObserver
    }

    fun getFavoritesObserver(): LiveData<ArrayList<FavoritesSearchItem>> {
        if (!::favoritesObserver.isInitialized) {
            favoritesObserver = FavoritesRepo.initFavoritesResult()
        }

        return favoritesObserver
    }

    companion object {
        /**
         * Shared across all SearchViewModel instances. It starts empty until a non-null search
         * text is given.
         */
        private var searchTextString = ""
    }
}
