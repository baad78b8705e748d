package kw.gov.paci.kuwaitfinderandroid

import android.app.Activity
import android.content.Intent
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.DocumentSearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.share.ShareCurrentLocationTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FuneralItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.NotificationItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SavedPlaceItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SearchItem
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager

class MainActivity : BaseActivity() {

    private val transaction: FragmentManager = supportFragmentManager
    /**
     * The tag of the fragment currently shown; onPause looks it up to decide whether GPS logging
     * must keep running.
     */
    private var activeFragmentTag: String? = null

    companion object {
        /**
         * Held in the companion object, so one snackbar is shared by every caller of
         * showSnackbarMessage.
         */
        lateinit var snackbar: Snackbar

        fun showSnackbarMessage(message: String) {
            // Messages are dropped silently until something assigns the snackbar.
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // Clears any action left on the shared snackbar, such as the Settings button added
                // after a permanent location denial, so a plain message never carries a stale
                // button.
                snackbar.setAction(null) { }
                snackbar.show()
            }
        }
    }

    /**
     * Opens a document chosen by id. The id comes from the argument, or from the launch intent
     * when the argument is blank.
     */
    fun handlePassedInDocumentID(id: String) {
        hideAllBottomSheetDialogs()

        var documentId = id
        // A blank argument falls back to the launch intent's extra. If that is also missing, the
        // id stays empty and only the bottom sheets get hidden.
        if (documentId.isBlank())
            documentId =
                intent.getStringExtra("kuwaitfinderandroid.selected.document.id") ?: ""

        if (documentId.isNotEmpty()) {
            // Hides the keyboard and drops search focus before the lookup, so the result isn't
            // shown behind the keyboard.
            KuwaitFinderApplication.getInstance()
                .hideKeyboard(findViewById(R.id.searchView))
            findViewById<SearchView>(R.id.searchView).clearFocus()

            val searchTask = DocumentSearchTask(documentId)
            searchTask.execute { taskResult ->
                if (taskResult != null || isInternetAvailable()) {
                    if (taskResult != null && taskResult.isSuccessful && taskResult.result != null) {
                        val gson = Gson()
                        val searchItem: Any? = try {
                            // The two literals differ, so only the else branch runs and the result
                            // is always handled as a list of elements.
                            if ("Array" == "Object") {
                                gson.fromJson(
                                    gson.toJson(taskResult.result),
                                    Any::class.java
                                )
                            } else { //Array
                                val items = arrayListOf<Any?>()
                                for (obj in (taskResult.result as ArrayList<*>)) {
                                    // Gson parses into Any as maps for JSON objects, which is why
                                    // each element can later be read as a LinkedTreeMap by key.
                                    items.add(gson.fromJson(gson.toJson(obj), Any::class.java))
                                }
                                items
                            }
                        } catch (t: Exception) {
                            KuwaitFinderApplication.getInstance().logError(t)
                            null
                        }

                        val searchList = searchItem as ArrayList<Any>
                        if (searchList.size > 0) {
                            val itemList: ArrayList<*>
                            val item = searchList[0]
                            // The class for the whole list is chosen from the FeatureType of the
                            // first element only, and every element is parsed into that one class.
                            // The match ignores case. A missing FeatureType is null, matches none
                            // of the values, and falls through to SearchItem.
                            if (((item as LinkedTreeMap<*, *>)["FeatureType"] as String?).equals(
                                    FeatureType.FUNERAL.value, ignoreCase = true
                                )
                            ) {
                                val gsonFunerals = Gson()
                                val funeralItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFunerals.fromJson(
                                            gsonFunerals.toJson(taskResult.result),
                                            FuneralItem.LocationData::class.java
                                        )
                                    } else { //Array
                                        val funeralList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            funeralList.add(
                                                gsonFunerals.fromJson(
                                                    gsonFunerals.toJson(obj),
                                                    FuneralItem.LocationData::class.java
                                                )
                                            )
                                        }
                                        funeralList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = funeralItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.FAVORITE.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val favoriteItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            FavoritesSearchItem::class.java
                                        )
                                    } else { //Array
                                        val favoriteList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            favoriteList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    FavoritesSearchItem::class.java
                                                )
                                            )
                                        }
                                        favoriteList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = favoriteItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.HOME.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val homeItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            SavedPlaceItem::class.java
                                        )
                                    } else { //Array
                                        val homeList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            homeList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    SavedPlaceItem::class.java
                                                )
                                            )
                                        }
                                        homeList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = homeItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.WORK.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val workItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            SavedPlaceItem::class.java
                                        )
                                    } else { //Array
                                        val workList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            workList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    SavedPlaceItem::class.java
                                                )
                                            )
                                        }
                                        workList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = workItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.SAVED_PARKING.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val parkingItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            SavedPlaceItem::class.java
                                        )
                                    } else { //Array
                                        val parkingList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            parkingList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    SavedPlaceItem::class.java
                                                )
                                            )
                                        }
                                        parkingList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = parkingItems as ArrayList<*>
                            } else if (((item)["FeatureType"] as String?).equals(
                                    FeatureType.GEO_EVENT.value, ignoreCase = true
                                )
                            ) {
                                val gsonFavorites = Gson()
                                val geoEventItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonFavorites.fromJson(
                                            gsonFavorites.toJson(taskResult.result),
                                            NotificationItem::class.java
                                        )
                                    } else { //Array
                                        val geoEventList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            geoEventList.add(
                                                gsonFavorites.fromJson(
                                                    gsonFavorites.toJson(obj),
                                                    NotificationItem::class.java
                                                )
                                            )
                                        }
                                        geoEventList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = geoEventItems as ArrayList<*>
                            } else {
                                val gsonDefault = Gson()
                                val defaultItems: Any? = try {
                                    if ("Array" == "Object") {
                                        gsonDefault.fromJson(
                                            gsonDefault.toJson(taskResult.result),
                                            SearchItem::class.java
                                        )
                                    } else { //Array
                                        val defaultList = arrayListOf<Any?>()
                                        for (obj in (taskResult.result as ArrayList<*>)) {
                                            defaultList.add(
                                                gsonDefault.fromJson(
                                                    gsonDefault.toJson(obj),
                                                    SearchItem::class.java
                                                )
                                            )
                                        }
                                        defaultList
                                    }
                                } catch (t: Exception) {
                                    KuwaitFinderApplication.getInstance().logError(t)
                                    null
                                }
                                itemList = defaultItems as ArrayList<*>
                            }

                            hideCallout()
                            // Only the first parsed item is selected, and any further results are
                            // dropped. The callout is hidden first so it doesn't stay open over
                            // the new selection.
                            selectionViewModel.updateSelectedItem(itemList[0] as BaseSearchItem)
                        } else {
                            showSnackbarMessage(getString(R.string.msg_no_results))
                        }
                    } else if (taskResult?.error != null) {
                        // Falls back to a fixed text when the server error carries no message.
                        showSnackbarMessage(taskResult.error.errorMessage ?: "Server Error")
                    }
                } else {
                    showSnackbarMessage(getString(R.string.txt_no_internet))
                }
            }
        }
    }

    /**
     * Requests a share link for the current location and opens the share dialog with it. Failures
     * are reported on the shared snackbar.
     */
    fun shareCurrentLocation() {
        val shareTask = ShareCurrentLocationTask()
        shareTask.execute { taskResult ->
            if (taskResult != null || isInternetAvailable()) {
                if (taskResult != null && taskResult.isSuccessful) {
                    val generatedUrl: Any? = run {
                        val gson = Gson()
                        val obj: Any? = try {

                            // The literals are equal, so the result is always parsed as a single
                            // String and the list branch never runs.
                            if ("Object" == "Object") {
                                val inputJsonObj: String? =
                                    gson.fromJson(gson.toJson(taskResult.result), String::class.java)
                                inputJsonObj
                            } else { //Array
                                val searchItems = arrayListOf<Any?>()
                                for (obj in (taskResult.result as ArrayList<*>)) {
                                    searchItems.add(gson.fromJson(gson.toJson(obj), String::class.java))
                                }
                                searchItems
                            }
                        } catch (t: Exception) {
                            KuwaitFinderApplication.getInstance().logError(t)
                            null
                        }
                        obj
                    }

                    // The parsed String is passed on as the link to share.
                    showShareDialog(generatedUrl as String)
                } else if (taskResult?.error != null) {
                    showSnackbarMessage(taskResult.error.errorMessage ?: "Server Error")
                }
            } else {
                showSnackbarMessage(getString(R.string.txt_no_internet))
            }
        }
    }

    private fun handlePassedInTextSearch() {
        hideAllBottomSheetDialogs()

        val textSearch = intent.getStringExtra("kuwaitfinderandroid.selected.text.search")
        // The nearby flag arrives as a string extra. A missing extra becomes "false", and only
        // "true" in any letter case turns it on.
        val hasNearByText = (intent.getStringExtra(
            "kuwaitfinderandroid.selected.text.nearby"
        ) ?: "false").toBoolean()

        // A missing or empty search text leaves everything except the hidden bottom sheets
        // unchanged.
        if (!textSearch.isNullOrEmpty()) {
            KuwaitFinderApplication.getInstance()
                .hideKeyboard(findViewById(R.id.searchView))
            findViewById<SearchView>(R.id.searchView).clearFocus()
            searchText(textSearch, hasNearByText)
        }
    }

    /**
     * Clears the callout and the results list before the notifications screen opens, so neither
     * stays on top of it.
     */
    private fun handleInfoNotification() {
        hideCallout()
        hideResultsListBottomSheet()

        // The fragment's simple class name serves as the name passed to openFragment.
        val popBackStackName: String =
            NotificationsFragment::class.java.simpleName

        openFragment(popBackStackName)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 1001 restarts location display only when the user accepted and GPS is now on.
        // The map fragment is found by its simple class name, so that tag must match the one it
        // was added under.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK &&
                GPSLocationManager.isGPSEnabled()
            ) {
                val mapFragment = transaction.findFragmentByTag(MapFragment::class.java.simpleName)
                (mapFragment as? MapFragment)?.startLocationDisplay()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs on every permission result, whatever the request code, before location permissions
        // are checked.
        checkNotificationPermission()

        if (checkLocationPermissions(false)) {
            val mapFragment = transaction.findFragmentByTag(
                MapFragment::class.java.simpleName
            )
            (mapFragment as? MapFragment)?.startLocationDisplay()
        } else if (isPermissionDeniedForever()) {
            snackbar.setAction(
                getString(R.string.btn_settings)
            ) { //Settings
                openAppSettings()
            }
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorYellow))
            snackbar.setText(getString(R.string.error_location_permission))
            snackbar.show()
        }
    }

    override fun onPause() {
        (transaction.findFragmentByTag(MapFragment::class.java.simpleName) as? MapFragment)?.onPause()
        // findFragmentByTag with a null tag finds nothing, so with no active fragment the logging
        // service is stopped.
        val currentFragment: NavFragment? =
            transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
        // GPS logging keeps running only while the active fragment is a NavFragment that is
        // navigating. Any other screen stops it when the activity pauses.
        if (currentFragment == null || !currentFragment.isNavigating) {
            stopGPSLoggingService()
        }

        // The superclass pause runs last, after the fragment and service handling above.
        super.onPause()
    }
}
