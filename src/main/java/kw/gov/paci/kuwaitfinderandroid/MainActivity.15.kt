package kw.gov.paci.kuwaitfinderandroid

import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.Locale
import kotlinx.android.synthetic.main.activity_main.*
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AdvanceSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.GeoEventItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.IdentifySearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SavedPlaceItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.NavigationOptionsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import wendu.dsbridge.OnReturnValue

class MainActivity : BaseActivity() {

    /**
     * Hold the coordinates of the last non-null selection; a null selection leaves them unchanged.
     */
    private var selectedX: Double? = null
    private var selectedY: Double? = null
    private val isStreetViewEnabled = BuildConfig.Map_StreetViewEnabled
    /**
     * Bound to the main looper, so the delayed slide touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts as an empty Runnable, so the first removeCallbacks always has an object to remove.
     */
    private var runnableCallout: Runnable = Runnable { }

    private fun showCallout(selectedItem: BaseSearchItem?) {
        // Drops a slide still waiting from an earlier call, so quick repeated selections never
        // queue two relative moves that push the sheet further each time.
        handler.removeCallbacks(runnableCallout)

        calloutBottomSheet.clearAnimation()
        // Stops any animation in flight, so the next relative move starts from a settled position.
        calloutBottomSheet.animate().cancel()
        // A null item leaves every field and the stored coordinates as they were. The sheet is
        // still collapsed, hidden and slid below.
        if (selectedItem != null) {
            selectedX = selectedItem.x
            selectedY = selectedItem.y

            if (isStreetViewEnabled) {
                getStreetViewModel().hasStreetViewImageOff()

                if (getStreetViewModel().isStreetViewReady()) {
                    // A null localized title is sent as an empty string.
                    webView.callHandler("requestStreetView", getStreetViewModel().getParamsArray(selectedX, selectedY, (if (Storage.isArabic) selectedItem.titleArabic else selectedItem.titleEnglish) ?: ""),
                        OnReturnValue<Any?> {
                        })
                } else {
                    // When the street view page is not ready, it is reloaded instead and no image
                    // is requested for this selection.
                    webView.reload()
                }
            }

            updateCalloutActionsTags(selectedItem)

            // The directions button follows the navigation flag for every item type.
            btnDirections.visibility = if (NavigationOptionsManager.isHereNavigationEnabled) View.VISIBLE else View.GONE

            if (Storage.isArabic) {
                tvCalloutTitle.text = selectedItem.titleArabic
                tvCalloutDetails.text = selectedItem.detailsArabic
                // The type row needs both the subtype and the type. Items that are not SearchItem
                // never show it.
                if (selectedItem is SearchItem) {
                    if (!selectedItem.subTypeArabic.isNullOrEmpty() && !selectedItem.typeArabic.isNullOrEmpty()) {
                        layoutCalloutType.visibility = View.VISIBLE
                        tvCalloutTypeText.text = String.format("%s - %s", selectedItem.subTypeArabic, selectedItem.typeArabic)
                    } else {
                        layoutCalloutType.visibility = View.GONE
                    }
                } else {
                    layoutCalloutType.visibility = View.GONE
                }
            } else {
                tvCalloutTitle.text = selectedItem.titleEnglish
                tvCalloutDetails.text = selectedItem.detailsEnglish
                if (selectedItem is SearchItem) {
                    if (!selectedItem.subTypeEnglish.isNullOrEmpty() && !selectedItem.typeEnglish.isNullOrEmpty()) {
                        layoutCalloutType.visibility = View.VISIBLE
                        tvCalloutTypeText.text = String.format("%s - %s", selectedItem.subTypeEnglish, selectedItem.typeEnglish)
                    } else {
                        layoutCalloutType.visibility = View.GONE
                    }
                } else {
                    layoutCalloutType.visibility = View.GONE
                }
            }

            // Locale.ENGLISH keeps a dot separator and Latin digits in Arabic mode. y is printed
            // first and %f gives six decimals, so y 29.375 and x 47.98 give "29.375000,
            // 47.980000".
            tvCalloutCoordinatesText.text = String.format(
                Locale.ENGLISH,
                "%f, %f",
                selectedItem.y,
                selectedItem.x
            )

            if (GPSLocationManager.isGPSEnabled) {
                // Distance is shown only from 0 up to, but not including, 1000. A negative value
                // hides it.
                if (selectedItem.distance < 0 || selectedItem.distance >= 1000) {
                    tvCalloutDistance.visibility = View.GONE
                } else {
                    tvCalloutDistance.visibility = View.VISIBLE

                    // From 1 upward the value is printed with the km unit. Below 1 it goes through
                    // getDistanceInMeters and is printed with the meter unit.
                    if (selectedItem.distance >= 1) {
                        tvCalloutDistance.text = String.format("${selectedItem.distance} %s", resources.getString(R.string.unit_km))
                    } else {
                        tvCalloutDistance.text = String.format("${GPSLocationManager.getDistanceInMeters(selectedItem.distance)} %s", resources.getString(R.string.unit_m))
                    }

                }
            } else {
                tvCalloutDistance.visibility = View.GONE
            }

            // Branches are tested in order and SearchItem is last, so an item matching an earlier
            // type takes only that branch.
            if (selectedItem is GeoEventItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    // Info appears only for parcels whose civilID text starts with '9'. A null
                    // civilID becomes "" and hides it.
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                if (selectedItem.phoneNumber.isNullOrEmpty()) {
                    btnCall.visibility = View.GONE
                } else {
                    btnCall.visibility = View.VISIBLE
                }

                // Each branch sets every button and row, because the same views are reused between
                // selections. A row left untouched would keep the previous item's state.
                btnRemove.visibility = View.GONE
                btnSave.visibility = View.VISIBLE

                layoutCalloutCreated.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE

                if (Storage.isArabic) {
                    if (selectedItem.dateFromDescriptionArabic.isNullOrEmpty()) {
                        layoutCalloutEventStart.visibility = View.GONE
                    } else {
                        layoutCalloutEventStart.visibility = View.VISIBLE
                        tvEventStartText.text = selectedItem.dateFromDescriptionArabic
                    }

                    if (selectedItem.dateToDescriptionArabic.isNullOrEmpty()) {
                        layoutCalloutEventEnd.visibility = View.GONE
                    } else {
                        layoutCalloutEventEnd.visibility = View.VISIBLE
                        tvEventEndText.text = selectedItem.dateToDescriptionArabic
                    }
                } else {
                    if (selectedItem.dateFromDescriptionEnglish.isNullOrEmpty()) {
                        layoutCalloutEventStart.visibility = View.GONE
                    } else {
                        layoutCalloutEventStart.visibility = View.VISIBLE
                        tvEventStartText.text = selectedItem.dateFromDescriptionEnglish
                    }

                    if (selectedItem.dateToDescriptionEnglish.isNullOrEmpty()) {
                        layoutCalloutEventEnd.visibility = View.GONE
                    } else {
                        layoutCalloutEventEnd.visibility = View.VISIBLE
                        tvEventEndText.text = selectedItem.dateToDescriptionEnglish
                    }
                }

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

                if (Storage.isArabic) {
                    if (!selectedItem.notesArabic.isNullOrEmpty()) {
                        layoutCalloutNotes.visibility = View.VISIBLE
                        tvCalloutNotes.text = selectedItem.notesArabic
                    } else {
                        layoutCalloutNotes.visibility = View.GONE
                    }
                } else {
                    if (!selectedItem.notesEnglish.isNullOrEmpty()) {
                        layoutCalloutNotes.visibility = View.VISIBLE
                        tvCalloutNotes.text = selectedItem.notesEnglish
                    } else {
                        layoutCalloutNotes.visibility = View.GONE
                    }
                }

            } else if (selectedItem is IdentifySearchItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.GONE
                btnSave.visibility = View.VISIBLE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutCreated.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            } else if (selectedItem is AdvanceSearchItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.GONE
                btnSave.visibility = View.VISIBLE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutCreated.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            }  else if (selectedItem is FavoritesSearchItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.VISIBLE
                btnSave.visibility = View.GONE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutCreated.visibility = View.VISIBLE
                layoutCalloutUpdated.visibility = View.VISIBLE

                tvCreatedText.text = if (Storage.isArabic) selectedItem.createdDescriptionArabic else selectedItem.createdDescriptionEnglish
                tvUpdatedText.text = if (Storage.isArabic) selectedItem.lastUpdatedDescriptionArabic else selectedItem.lastUpdatedDescriptionEnglish

                // A null description becomes empty text in the TextView, so it is hidden here too.
                if (tvCreatedText.text.isBlank()) {
                    layoutCalloutCreated.visibility = View.GONE
                }

                if (tvUpdatedText.text.isBlank()) {
                    layoutCalloutUpdated.visibility = View.GONE
                }

                // The updated row is hidden when both stamps match after trimming, ignoring case.
                // Two null values also count as equal.
                if (selectedItem.lastUpdated?.trim().equals(selectedItem.created?.trim(), true)) {
                    layoutCalloutUpdated.visibility = View.GONE
                }

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            } else if (selectedItem is SavedPlaceItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.VISIBLE
                btnSave.visibility = View.GONE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE
                // Saved places show only the created row; the updated row stays hidden.
                layoutCalloutCreated.visibility = View.VISIBLE

                tvCreatedText.text = if (Storage.isArabic) selectedItem.createdDescriptionArabic else selectedItem.createdDescriptionEnglish

                if (tvCreatedText.text.isBlank()) {
                    layoutCalloutCreated.visibility = View.GONE
                }

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            } else if (selectedItem is SearchItem) {
                var pasiNumber = ""
                if (selectedItem.featureType == FeatureType.PARCEL.value) {
                    pasiNumber = selectedItem.civilID?.toString() ?: ""
                    btnInfo.visibility = if (pasiNumber.startsWith('9')) View.VISIBLE else View.GONE
                } else {
                    btnInfo.visibility = View.GONE
                }

                btnCall.visibility = View.GONE
                btnRemove.visibility = View.GONE
                btnSave.visibility = View.VISIBLE

                layoutCalloutEventEnd.visibility = View.GONE
                layoutCalloutEventStart.visibility = View.GONE
                layoutCalloutNotes.visibility = View.GONE
                layoutCalloutCreated.visibility = View.GONE
                layoutCalloutUpdated.visibility = View.GONE

                if (selectedItem.civilID == null) {
                    layoutCalloutPACINumber.visibility = View.GONE
                } else {
                    layoutCalloutPACINumber.visibility = View.VISIBLE
                    tvCalloutPACINumber.text = selectedItem.civilID.toString()
                }

            }
        }

        if (isStreetViewEnabled) {
            // Street view is collapsed on every call, including a null item.
            collapseStreetView()
        }

        // translationYBy is relative to the current offset, so this leaves a strip of 52 dp
        // showing. For example, a 400 px sheet at density 2.0 moves by 400 - 104 = 296 px.
        runnableCallout = Runnable {
            calloutBottomSheet
                .animate()
                .translationYBy(calloutBottomSheet.height.toFloat() - resources.displayMetrics.density * 52)
                .start()
        }

        hideCallout()

        // The slide runs 150 ms after hideCallout() is called, on the main thread, so it starts
        // from whatever state hideCallout() leaves.
        handler.postDelayed(runnableCallout, 150)
    }
}
