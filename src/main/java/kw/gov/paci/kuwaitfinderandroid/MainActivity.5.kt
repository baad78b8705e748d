package kw.gov.paci.kuwaitfinderandroid

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.fragments.FeedbackFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutesFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.NavigationOptionsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MainActivity : BaseActivity() {

    companion object {
        /**
         * Assigned outside this class; until then showSnackbarMessage does nothing, while the
         * direct dismiss() calls below require it to be set or the lateinit access throws.
         */
        lateinit var snackbar: Snackbar

        fun showSnackbarMessage(message: String) {
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // The one Snackbar is reused for every message, so any action button left from an
                // earlier use is cleared before showing.
                snackbar.setAction(null) {}
                snackbar.show()
            }
        }
    }

    private var fromRoutes = false
    private var activeFragmentTag: String = ""
    private val transaction: FragmentManager = supportFragmentManager

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Toolbar home acts as back, and the item still goes on to the superclass.
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openRoutesView(selectedItem: BaseSearchItem?) {
        if (selectedItem != null) {
            fromRoutes = false
            // Dismiss any possible snackbar

            snackbar.dismiss()

            val fragment = RoutesFragment()

            val arguments = Bundle()
            arguments.putDouble("kuwaitfinderandroid.endpoint.x", selectedItem.x)
            arguments.putDouble("kuwaitfinderandroid.endpoint.y", selectedItem.y)

            arguments.putString(
                "kuwaitfinderandroid.endpoint.title.arabic",
                selectedItem.titleArabic
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.title.english",
                selectedItem.titleEnglish
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.details.arabic",
                selectedItem.detailsArabic
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.details.english",
                selectedItem.detailsEnglish
            )
            arguments.putString(
                "kuwaitfinder.selected.type",
                selectedItem.featureType
            )


            fragment.arguments = arguments

            // Hide whatever is showing so only the new fragment is visible; on first use the tag
            // is empty, the lookup finds nothing and nothing is hidden.
            if (transaction.findFragmentByTag(activeFragmentTag) != null) {
                transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!).commitNowAllowingStateLoss()
            }
            activeFragmentTag = RoutesFragment::class.java.simpleName

            if (transaction.findFragmentByTag(activeFragmentTag) != null) {
                transaction.findFragmentByTag(activeFragmentTag)?.onDestroy()
            }

            transaction.beginTransaction()
                .add(R.id.container, fragment, activeFragmentTag).commitNowAllowingStateLoss()

            ActionLoggingTask(
                ActionType.Navigation.name,
                ActionName.RetrieveRoutes.name,
                "From (" + GPSLocationManager.locationY + ", " + GPSLocationManager.locationX + ") To (" + selectionViewModel.selectedItem?.y + ", " + selectionViewModel.selectedItem?.x + ")"
            ).execute { }
        }
    }

    fun openHereNavigation(hasSelectedRoute: Boolean) {
        if (Storage.isHereInit) {
            // Dismiss any possible snackbar
            snackbar.dismiss()

            val selectedItem = selectionViewModel.selectedItem

            val fragment = NavFragment()

            val boundingBox = mapExtent

            val arguments = Bundle()
            // Top-left pairs xMin with yMax and bottom-right pairs xMax with yMin, because y grows
            // upward: extent x 47..48, y 29..30 gives top-left (47, 30), bottom-right (48, 29).
            arguments.putDouble("kuwaitfinderandroid.boundingbox.topLeft.x", boundingBox.xMin)
            arguments.putDouble("kuwaitfinderandroid.boundingbox.topLeft.y", boundingBox.yMax)
            arguments.putDouble("kuwaitfinderandroid.boundingbox.bottomRight.x", boundingBox.xMax)
            arguments.putDouble("kuwaitfinderandroid.boundingbox.bottomRight.y", boundingBox.yMin)
            arguments.putBoolean("kuwaitfinderandroid.has.selected.route", hasSelectedRoute)
            // With no selection the endpoint falls back to (0.0, 0.0) and the text fields are
            // null; hasSelectedRoute is passed alongside.
            arguments.putDouble("kuwaitfinderandroid.endpoint.x", selectedItem?.x ?: 0.0)
            arguments.putDouble("kuwaitfinderandroid.endpoint.y", selectedItem?.y ?: 0.0)

            arguments.putString(
                "kuwaitfinderandroid.endpoint.title.arabic",
                selectedItem?.titleArabic
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.title.english",
                selectedItem?.titleEnglish
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.details.arabic",
                selectedItem?.detailsArabic
            )
            arguments.putString(
                "kuwaitfinderandroid.endpoint.details.english",
                selectedItem?.detailsEnglish
            )


            fragment.arguments = arguments

            if (transaction.findFragmentByTag(activeFragmentTag) != null) {
                transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!)
                    .commitNowAllowingStateLoss()
            }

            // Must run before activeFragmentTag is overwritten below, since it checks which
            // fragment was showing when navigation opened.
            if (activeFragmentTag == RoutesFragment::class.java.simpleName) {
                fromRoutes = true
            }

            activeFragmentTag = NavFragment::class.java.simpleName

            // An existing NavFragment is removed and the new one added in the same transaction, so
            // the container never holds two fragments under this tag.
            if (transaction.findFragmentByTag(activeFragmentTag) != null) {
                val f = transaction.findFragmentByTag(activeFragmentTag)
                if (f != null) {
                    transaction.beginTransaction().remove(f)
                        .add(R.id.container, fragment, activeFragmentTag).commitNowAllowingStateLoss()
                }

            } else {
                transaction.beginTransaction()
                    .add(R.id.container, fragment, activeFragmentTag).commitNowAllowingStateLoss()
            }

            // Navigation takes the whole screen, so the search bar, callout, action bar and
            // navigation bar are all hidden.
            hideSearchBar()
            hideCallout()
            supportActionBar?.hide()
            hideNavigationBar()
        }
        else {
            // Shown only when Storage.isHereInit is false; no fragment is opened.
            Toast.makeText(
                this,
                R.string.error_failed_here_init,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun openGoogleMapsNavigation() {
        // Dismiss any possible snackbar
        snackbar.dismiss()

        ActionLoggingTask(ActionType.Navigation.name, ActionName.NavigateViaGoogleMaps.name, "From (" + GPSLocationManager.locationY + ", " + GPSLocationManager.locationX + ") To (" + selectionViewModel.selectedItem?.y + ", " + selectionViewModel.selectedItem?.x + ")").execute { }

        // Google Maps expects destination as "lat,lng", so y goes first: y 29.37, x 47.98 gives
        // destination=29.37,47.98.
        val uri = Uri.parse(
            "https://www.google.com/maps/dir/" +
                    "?api=1" +
                    "&destination=" + selectionViewModel.selectedItem?.y + "," + selectionViewModel.selectedItem?.x +
                    "&travelmode=driving" +
                    "&dir_action=navigate"
        )

        val intent = Intent(Intent.ACTION_VIEW, uri)
        // With no app able to handle the URL the failure is only logged; the user gets no message.
        try {
            startActivity(intent)

        } catch (ex: ActivityNotFoundException) { KuwaitFinderApplication.instance.logError(ex) }
    }


    fun openEsriNavigator() {
        // Dismiss any possible snackbar
        snackbar.dismiss()

        ActionLoggingTask(ActionType.Navigation.name, ActionName.NavigateViaEsriNavigator.name, "From (" + GPSLocationManager.locationY + ", " + GPSLocationManager.locationX + ") To (" + selectionViewModel.selectedItem?.y + ", " + selectionViewModel.selectedItem?.x + ")").execute { }


        // The navigator is targeted only when installed; otherwise its store page is opened.
        if (NavigationOptionsManager.isAppInstalled(getString(R.string.package_name_esri_navigator),
                this)) {
            val uri = Uri.parse(
                "arcgis-navigator://?stop=" + selectionViewModel.selectedItem?.y + "," + selectionViewModel.selectedItem?.x + "&navigate=true"
            )

            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Limits the intent to the navigator package so no other app can handle the custom
            // scheme.
            intent.setPackage(getString(R.string.package_name_esri_navigator))

            try {
                startActivity(intent)

            } catch (ex: ActivityNotFoundException) {
                KuwaitFinderApplication.instance.logError(ex)
            }

        } else {
            // Navigator not installed: open its store page instead
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.package_name_esri_navigator))
                    )
                )

            } catch (ex: ActivityNotFoundException) {
                KuwaitFinderApplication.instance.logError(ex)

            }
        }
    }

    fun openFeedbackForm(selectedItem: BaseSearchItem? = null) {
        // Dismiss any possible snackbar
        snackbar.dismiss()

        hideCallout()
        hideNavigationBar()
        hideSearchBar()

        val fragment = FeedbackFragment()

        val arguments = Bundle()

        // Without a selection the feedback form gets an empty bundle.
        if (selectedItem != null) {
            arguments.putString("kuwaitfinder.selected.type", selectedItem.featureType)
            arguments.putDouble("kuwaitfinder.selected.x", selectedItem.x)
            arguments.putDouble("kuwaitfinder.selected.y", selectedItem.y)
            arguments.putString("kuwaitfinder.selected.id", selectedItem.ID)
            // Title and details are sent in the current UI language only, chosen by
            // Storage.isArabic.
            arguments.putString("kuwaitfinder.selected.title", if (Storage.isArabic) selectedItem.titleArabic else selectedItem.titleEnglish)
            arguments.putString("kuwaitfinder.selected.details", if (Storage.isArabic) selectedItem.detailsArabic else selectedItem.detailsEnglish)
        }

        fragment.arguments = arguments

        if (transaction.findFragmentByTag(activeFragmentTag) != null) {
            transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!).commitNowAllowingStateLoss()
        }

        activeFragmentTag = FeedbackFragment::class.java.simpleName

        if (transaction.findFragmentByTag(activeFragmentTag) != null) {
            transaction.findFragmentByTag(activeFragmentTag)?.onDestroy()
        }

        transaction.beginTransaction()
            .add(R.id.container, fragment, activeFragmentTag).commitNowAllowingStateLoss()
    }

}
