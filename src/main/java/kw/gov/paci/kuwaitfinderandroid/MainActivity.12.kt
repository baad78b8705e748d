package kw.gov.paci.kuwaitfinderandroid

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_main.*
import kw.gov.paci.kuwaitfinderandroid.behaviors.ThreeStagesBottomSheetBehavior
import kw.gov.paci.kuwaitfinderandroid.bridge.JSApiViewModel
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import wendu.dsbridge.DWebView
import wendu.dsbridge.OnReturnValue

@Suppress("DEPRECATION", "UNCHECKED_CAST")
class MainActivity : BaseActivity() {

    private var activeFragmentTag: String? = null
    private var isStreetViewExpanded = false
    private var isFirstOpenCallout = false
    private var isSearchBar = false
    private var isLoginFromParking = false
    private lateinit var calloutSheetBehavior: ThreeStagesBottomSheetBehavior<View>

    private var selectedX: Double? = null
    private var selectedY: Double? = null
    private var searchString = ""
    private val isStreetViewEnabled = false
    private var fullscreenWidth: Int = 0
    private var fullscreenHeight: Int = 0

    private fun initCalloutStreetView() {
        streetViewModel.getHasStreetViewImageObserver()
            .observe(this, Observer { hasImage ->
                if (hasImage == true) {
                    webView.callHandler("openStreetView", arrayOf<Any>("false"), OnReturnValue<String> { })
                    if (isStreetViewEnabled) {
                        if (calloutBottomSheet.visibility == View.VISIBLE) {
                            // 5 is the hidden state of the callout sheet
                            if (calloutSheetBehavior.state == 5) {
                                if (selectionViewModel.hasSelectedIndex()) {
                                    layoutStreetView.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                } else if (hasImage != null) {
                    // Only an explicit false hides the view; null leaves it as it is.
                    layoutStreetView.visibility = View.INVISIBLE
                }
            })
        streetViewModel.getIsStreetViewReadyObserver()
            .observe(this, Observer { isStreetViewReady ->
                if (isStreetViewReady == true) {
                    // A request needs both coordinates. The title falls back to an empty string
                    // when there is no selected item.
                    if (selectedX != null && selectedY != null) {
                        streetViewModel.hasStreetViewImageOff()
                        webView
                            .callHandler(
                                "requestStreetView",
                                streetViewModel.getParamsArray(
                                    selectedX,
                                    selectedY,
                                    (if (Storage.isArabic()) selectionViewModel
                                        .selectedItem?.titleArabic else selectionViewModel
                                        .selectedItem?.titleEnglish) ?: ""
                                ),
                                OnReturnValue<Any> { }
                            )
                    }
                }
            })
        webView.settings.useWideViewPort = true
        webView.setBackgroundColor(0x00000000)
        webView
            .hapticFeedbackEnabled = false
        webView
            .addJavascriptObject(JSApiViewModel(), null)
        webView
            .clearCache(true)
        val currentDateStr =
            DateManager.getCurrentDateAsString()
        // The current date goes in as an encoded query value, since it may contain spaces or
        // colons; with clearCache this keeps each load from reusing a cached page.
        webView.loadUrl(
            "${Storage.config?.streetView?.URL ?: ""}/?language=" + Storage.getCurrentLanguage().toString()
                .toLowerCase() + "&requesttime=" + URLEncoder.encode(
                currentDateStr,
                "UTF-8"
            )
        )
        webView.setJavascriptCloseWindowListener(DWebView.JavascriptCloseWindowListener {
            // The collapsed view is square (size_street_view on both sides), so a non-square web
            // view means it is expanded; only then does a close request from the page collapse it.
            if (webView.height != webView.width) {
                collapseStreetView()
            }
            false
        })
        // Long presses are consumed, so no text selection or context menu appears.
        webView.setOnLongClickListener { true }
        webView.isLongClickable = false
        // The first tap, on release, expands and consumes the event; once expanded, touches pass
        // through to the page.
        webView.setOnTouchListener { _, event ->
            if ((event.action == MotionEvent.ACTION_UP)) {
                if (!isStreetViewExpanded) {
                    expandStreetView()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    private fun expandStreetView() {

        // Cancel any running fade so the new sequence starts from a known state.
        layoutStreetView.clearAnimation()
        layoutStreetView.animate().cancel()

        // Fade out for 100 ms, resize to fullscreen while invisible, then fade in after a 200 ms
        // delay. The expanded flag is set only when the fade-in starts, so taps before then run
        // the expansion again.
        layoutStreetView
            .animate()
            .alpha(0f)
            .setDuration(100)
            .withEndAction {
                layoutStreetView.layoutParams.width = fullscreenWidth
                layoutStreetView.layoutParams.height = fullscreenHeight
                layoutStreetView.requestLayout()
                (webView.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
                webView.requestLayout()
                webView
                    .callHandler("openStreetView", arrayOf<Any>("true"), OnReturnValue<Boolean> { })
                layoutStreetView
                    .animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setStartDelay(200)
                    .withStartAction {
                        layoutActions.visibility = View.INVISIBLE
                        layoutDirectionsBtns.visibility = View.INVISIBLE
                        calloutBottomSheet.visibility = View.INVISIBLE
                        isStreetViewExpanded = true
                    }
                    .start()
            }
            .start()
    }

    private fun collapseStreetView() {

        layoutStreetView.clearAnimation()
        layoutStreetView.animate().cancel()

        webView
            .callHandler("openStreetView", arrayOf<Any>("false"), OnReturnValue<String> { })
        // Both sides shrink from the current size to the same square size over 300 ms, e.g.
        // 1080x1920 down to N x N.
        val valueAnimatorWidth = ValueAnimator.ofInt(
            layoutStreetView.width,
            resources.getDimension(R.dimen.size_street_view).toInt()
        )
        val valueAnimatorHeight = ValueAnimator.ofInt(
            layoutStreetView.height,
            resources.getDimension(R.dimen.size_street_view).toInt()
        )
        valueAnimatorWidth
            .addUpdateListener { animation ->
                layoutStreetView.layoutParams.width = animation
                    .animatedValue as Int
                layoutStreetView.requestLayout()
            }
        valueAnimatorHeight
            .addUpdateListener { animation ->
                layoutStreetView.layoutParams.height = animation
                    .animatedValue as Int
                layoutStreetView.requestLayout()
            }

        val animatorSet = AnimatorSet()
        animatorSet.duration = 300

        animatorSet.playTogether(valueAnimatorHeight, valueAnimatorWidth)
        animatorSet.start()
        // Controls reappear at once, while the shrink is still running, unlike expansion, which
        // hides them only after the fade-out.
        layoutActions.visibility = View.VISIBLE
        layoutDirectionsBtns.visibility = View.VISIBLE
        calloutBottomSheet.visibility = View.VISIBLE

        (webView.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            resources.getDimension(R.dimen.padding_eight).toInt(),
            resources.getDimension(R.dimen.padding_eight).toInt(),
            resources.getDimension(R.dimen.padding_eight).toInt(),
            resources.getDimension(R.dimen.padding_eight).toInt()
        )
        webView.requestLayout()
        webView.refreshDrawableState()
        // The flag clears immediately, so a tap during the shrink can expand again.
        isStreetViewExpanded = false
    }

    fun handleAddParkingLocation() {
        if (Storage.hasLoggedInUser()) {
            addParking()
        } else {
            // Login runs in a separate activity; this flag records that it was started for
            // parking.
            isLoginFromParking = true
            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
        }
    }

    companion object {

        private fun initSelectionCallout_lambda_45(activity: MainActivity, item: BaseSearchItem?) = item.let { item ->
            if ((item != null)) {
                // If the bottom bar is not on the map item, selecting it switches tabs. If the bar
                // is already there but the map fragment is not active, return to the map directly.
                if ((activity.activeFragmentTag != MapFragment::class.java.simpleName) && activity.findViewById<BottomNavigationView>(
                        R.id.navigation,
                    ).selectedItemId != R.id.item_map
                ) {
                    activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId =
                        R.id.item_map
                } else if (activity.activeFragmentTag != MapFragment::class.java.simpleName) {
                    activity.backToMapView()
                }
                activity.hideNavigationBar()
                activity.isFirstOpenCallout = true
                activity.showCallout(item)
                if (!activity.shouldShowSearchResultsSheet()) {
                    // Home, work and parking show their label; any other feature shows y before x,
                    // e.g. x=47.98, y=29.37 gives "29.37, 47.98".
                    activity.searchString = when (item.featureType) {
                        FeatureType.HOME.value -> activity.getString(R.string.txt_home)
                        FeatureType.WORK.value -> activity.getString(R.string.txt_work)
                        FeatureType.SAVED_PARKING.value -> activity.getString(R.string.txt_parking)
                        else -> "${item.y}, ${item.x}"
                    }
                    // Passing false only fills the box and submits no search.
                    activity.findViewById<SearchView>(R.id.searchView).setQuery(
                        activity.searchString,
                        false,
                    )
                }
            } else {
                activity.hideCallout()
                // The results sheet comes back when results should show or when the map is not
                // active; otherwise the navigation bar returns.
                if (activity.shouldShowSearchResultsSheet() || (activity.activeFragmentTag != MapFragment::class.java.simpleName)) {
                    activity.findViewById<ConstraintLayout>(R.id.resultsListBottomSheet).visibility =
                        View.VISIBLE
                } else {
                    activity.showNavigationBar()
                }
                // The query is cleared only when neither results nor the search bar need it, so
                // typed text is kept.
                if (!activity.shouldShowSearchResultsSheet() && !activity.isSearchBar) {
                    activity.searchString = ""
                    activity.findViewById<SearchView>(R.id.searchView).setQuery(
                        activity.searchString,
                        false,
                    )
                }
            }
        }
    }
}
