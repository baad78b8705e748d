package kw.gov.paci.kuwaitfinderandroid

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.DeleteFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.share.GetURLShareTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.RemoveSavedPlaceTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.SavePlaceTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.GeoEventItem
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.NavigationOptionsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MainActivity : BaseActivity() {
    companion object {
        /**
         * This is shared by every instance of the activity.
         */
        lateinit var snackbar: Snackbar

        fun showSnackbarMessage(message: String) {
            // Until the snackbar has been assigned, messages are dropped without being shown.
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // Drops any action left over from an earlier message
                snackbar.setAction(null) { }
                snackbar.show()
            }
        }
    }

    private var isLoginFromCallout = false

    private fun addParking() {
        if (!isInternetAvailable()) {
            val message = getString(R.string.txt_no_internet)
            showSnackbarMessage(message)
        } else {
            val savedParkingTask = SavePlaceTask(null, FeatureType.SAVED_PARKING)
            savedParkingTask.execute { taskResult ->
                if (taskResult != null && taskResult.isSuccessful) {
                    val gson = Gson()
                    val isSuccess = try {
                        // Round-tripping through Gson turns the result into a boxed Boolean
                        // whatever form it was parsed into; a value Gson cannot read as a boolean
                        // is logged and becomes null.
                        gson.fromJson(gson.toJson(taskResult.result), Boolean::class.javaObjectType)
                    } catch (exception: Exception) {
                        KuwaitFinderApplication.instance.logError(exception)
                        null
                    }
                    if (isSuccess as Boolean) {
                        getSearchViewModel().getSavedPlaces()
                        return@execute
                    }
                }
                val error = taskResult?.error
                // The fallback text is used both for a failed request without an error message and
                // for an unsuccessful result.
                val message = error?.errorMessage ?: "Server Error"
                showSnackbarMessage(message)
            }
        }
    }

    private fun deleteFavorite(itemID: String) {
        if (!isInternetAvailable()) {
            val message = getString(R.string.txt_no_internet)
            showSnackbarMessage(message)
        } else {
            val deleteTask = DeleteFavoritesTask(itemID)
            deleteTask.execute { taskResult ->
                if (taskResult == null && !isInternetAvailable()) {
                    val message = getString(R.string.txt_no_internet)
                    showSnackbarMessage(message)
                }
                if (taskResult != null && taskResult.isSuccessful) {
                    val gson = Gson()
                    val isSuccess = try {
                        gson.fromJson(gson.toJson(taskResult.result), Boolean::class.javaObjectType)
                    } catch (exception: Exception) {
                        KuwaitFinderApplication.instance.logError(exception)
                        null
                    }
                    if (isSuccess as Boolean) {
                        getSearchViewModel().removeItem(itemID)
                        cancelSearch()
                        return@execute
                    }
                }
                val error = taskResult?.error
                // The server's text is shown when an error object came back; otherwise a local
                // delete-failure message is shown.
                if (error != null) {
                    val message = error.errorMessage ?: "Server Error"
                    showSnackbarMessage(message)
                } else {
                    val message = getString(R.string.error_failed_favorite_delete)
                    showSnackbarMessage(message)
                }
            }
        }
    }

    private fun removeSavedPlace(itemID: String) {
        if (!isInternetAvailable()) {
            val message = getString(R.string.txt_no_internet)
            showSnackbarMessage(message)
        } else {
            val deleteTask = RemoveSavedPlaceTask(itemID)
            deleteTask.execute { taskResult ->
                if (taskResult == null && !isInternetAvailable()) {
                    val message = getString(R.string.txt_no_internet)
                    showSnackbarMessage(message)
                    return@execute
                }
                if (taskResult != null && taskResult.isSuccessful) {
                    val gson = Gson()
                    val isSuccess = try {
                        gson.fromJson(gson.toJson(taskResult.result), Boolean::class.javaObjectType)
                    } catch (exception: Exception) {
                        KuwaitFinderApplication.instance.logError(exception)
                        null
                    }
                    if (isSuccess as Boolean) {
                        getSearchViewModel().removeItem(itemID)
                        getSearchViewModel().getSavedPlaces()
                        cancelSearch()
                        return@execute
                    }
                }
                val error = taskResult?.error
                val message = error?.errorMessage ?: "Server Error"
                showSnackbarMessage(message)
            }
        }
    }

    private fun showDeleteConfirmationDialog(itemID: String, type: String) {
        // Any type other than HOME is worded as work, so only HOME or WORK should be passed in.
        var message = getString(if (type == FeatureType.HOME.value) R.string.txt_home else R.string.txt_work)
        message = getString(R.string.dialog_remove_place, message)
        val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok)) { _, i -> removeSavedPlace(itemID) }
                .setNegativeButton(getString(android.R.string.cancel)) { di, i ->
                    di.dismiss()
                }
                .show()
        // The colors are applied after show(), because AlertDialog.getButton returns null until
        // the dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourcesCompat.getColor(resources, R.color.material_red, null))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
        // The platform message view may not be found, so the font is applied only when it exists.
        val messageTextView = dialog.findViewById<TextView>(android.R.id.message)
        messageTextView?.typeface = Typeface.create(ResourcesCompat.getFont(this, R.font.product_sans_regular), Typeface.NORMAL)
    }

    private fun initCalloutActions() {
        // Calout Elements Initiating
        val btnSave = findViewById<Button>(R.id.btnSave)
        // Each callout button reads its item from view.tag, so the tag must already hold a
        // BaseSearchItem before the callout is clicked, or the cast throws.
        btnSave.setOnClickListener { view ->
            if (Storage.hasLoggedInUser()) {
                hideCallout()
                val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
                openFavoriteEditor(selectedItem, getString(R.string.toolbar_add_place))
                hideSearchBar()
            } else {
                isLoginFromCallout = true
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        val btnRemove = findViewById<Button>(R.id.btnRemove)
        btnRemove.setOnClickListener { view ->
            val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
            when {
                // A missing ID is sent as an empty string. A feature type that matches none of
                // these cases does nothing.
                selectedItem.featureType == FeatureType.FAVORITE.value -> deleteFavorite(selectedItem.getID() ?: "")
                selectedItem.featureType == FeatureType.HOME.value -> showDeleteConfirmationDialog(selectedItem.getID() ?: "", selectedItem.featureType)
                selectedItem.featureType == FeatureType.WORK.value -> showDeleteConfirmationDialog(selectedItem.getID() ?: "", selectedItem.featureType)
                selectedItem.featureType == FeatureType.SAVED_PARKING.value ->
                    removeSavedPlace(selectedItem.getID() ?: "")
            }
        }

        val btnShare = findViewById<Button>(R.id.btnShare)
        btnShare.setOnClickListener { view ->

            val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
            // The button stays disabled until a result arrives, success or failure, so repeated
            // taps cannot start a second share request.
            view.isEnabled = false
            val task = GetURLShareTask(selectedItem.getID()
                    ?: "", selectedItem.x, selectedItem.y)
            task.execute { taskResult ->
                view.isEnabled = true
                // A result that is not a String is treated as a failure and reaches the error
                // snackbar.
                val shareUrl = taskResult?.result as? String
                if (taskResult != null && taskResult.isSuccessful && shareUrl != null) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl)
                    // A null chooser title leaves the system default title in place.
                    startActivity(Intent.createChooser(shareIntent, null))
                } else {
                    showSnackbarMessage(taskResult?.error?.errorMessage ?: "Server Error")
                }
            }
        }
        val btnFeedback = findViewById<Button>(R.id.btnFeedback)
        btnFeedback.setOnClickListener { view ->
            if (!isInternetAvailable()) {
                val message = getString(R.string.txt_no_internet)
                showSnackbarMessage(message)
            } else {
                val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
                openFeedbackForm(selectedItem)
            }
        }

        val btnInfo = findViewById<Button>(R.id.btnInfo)
        btnInfo.setOnClickListener { view ->
            hideCallout()
            hideSearchBar()
            val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
            openWhatIsHere(selectedItem)
        }

        val btnCall = findViewById<Button>(R.id.btnCall)
        btnCall.setOnClickListener { view ->
            val selectedItem: GeoEventItem = view.tag as GeoEventItem
            // The number is trimmed so that surrounding whitespace does not end up in the tel:
            // URI.
            val uri = "tel:${selectedItem.phoneNumber?.trim()}"
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(uri)
            // A missing dialer app and a refused permission both end in the same toast instead of
            // a crash.
            try {
                startActivity(intent)
            } catch (exception: SecurityException) {
                KuwaitFinderApplication.instance.logError(exception)
                Toast.makeText(this, getString(R.string.error_failed_call), Toast.LENGTH_SHORT).show()
            } catch (exception: android.content.ActivityNotFoundException) {
                KuwaitFinderApplication.instance.logError(exception)
                Toast.makeText(this, getString(R.string.error_failed_call), Toast.LENGTH_SHORT).show()
            }
        }

        val btnNavigate = findViewById<LinearLayout>(R.id.btnNavigate)
        btnNavigate.setOnClickListener { view ->
            when {
                // The checks run in order: connection, then location permission, then GPS. The
                // first one that fails prompts the user, and no navigation starts on that tap.
                !isInternetAvailable() -> {
                    val message = getString(R.string.txt_no_internet)
                    showSnackbarMessage(message)
                }
                !checkLocationPermissions(false) -> requestAllLocationPermissions()
                !GPSLocationManager.isGPSEnabled() -> GPSLocationManager.requestGPSLocation(this)
                // When exactly one navigation provider is enabled, it opens directly. When two or
                // three are enabled, the choice sheet is shown. When none is enabled, nothing
                // happens.
                NavigationOptionsManager.isHereNavigationEnabled() && !NavigationOptionsManager.isGoogleNavigationEnabled() && !NavigationOptionsManager.isEsriNavigatorEnabled() ->
                    openHereNavigation(false)
                !NavigationOptionsManager.isHereNavigationEnabled() && NavigationOptionsManager.isGoogleNavigationEnabled() && !NavigationOptionsManager.isEsriNavigatorEnabled() ->
                    openGoogleMapsNavigation()
                !NavigationOptionsManager.isHereNavigationEnabled() && !NavigationOptionsManager.isGoogleNavigationEnabled() && NavigationOptionsManager.isEsriNavigatorEnabled() ->
                    openEsriNavigator()
                NavigationOptionsManager.isHereNavigationEnabled() || NavigationOptionsManager.isGoogleNavigationEnabled() || NavigationOptionsManager.isEsriNavigatorEnabled() ->
                    openNavigationOptionsBottomSheetDialog()
            }

        }

        val btnDirections = findViewById<LinearLayout>(R.id.btnDirections)
        btnDirections.setOnClickListener { view ->
            val selectedItem: BaseSearchItem = view.tag as BaseSearchItem
            when {
                !isInternetAvailable() -> {
                    val message = getString(R.string.txt_no_internet)
                    showSnackbarMessage(message)
                }
                !checkLocationPermissions(false) -> requestAllLocationPermissions()
                !GPSLocationManager.isGPSEnabled() -> GPSLocationManager.requestGPSLocation(this)
                else -> {
                    val searchViewModel = getSearchViewModel()
                    // The map center is passed to getRecentLocationDouble along with the request
                    // for the recent location.
                    searchViewModel.getUserLocationData().value = LocationData(GPSLocationManager.getRecentLocationDouble(LatLng(searchViewModel.getMapCenter().latitude, searchViewModel.getMapCenter().longitude)))
                    searchViewModel.setIsDirectionsMode(true)
                    getLayoutBottomSheet().visibility = View.VISIBLE
                    setViewsVisibility(visibility = View.GONE, excludeId = R.id.layoutBottomSheet)
                    // Only a collapsed sheet is expanded; any other state is left unchanged.
                    if (getBottomSheetBehavior().state == BottomSheetBehavior.STATE_COLLAPSED) {
                        getBottomSheetBehavior().state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    // If there is no location data, 0.0 is used for that coordinate.
                    searchViewModel.positionStartClick(LatLng(searchViewModel.getUserLocationData().value?.getLatitude()
                            ?: 0.0, searchViewModel.getUserLocationData().value?.getLongitude()
                            ?: 0.0)) {
                        // The end point is set only inside the start point's callback, so the hint
                        // snackbar and the clear button appear after both points are placed.
                        positionEndClick(selectedItem) {
                            hideCallout()
                            Snackbar.make(getMapFragment().mapView, R.string.snackBarTxtShareMarkLocation, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show()
                            findViewById<Button>(R.id.btnClearDirections).fadeIn()
                        }
                    }
                    // This runs right after positionStartClick returns, without waiting for its
                    // callback.
                    compareWithPreviousSelectedRoute()
                }
            }
        }
    }
}
