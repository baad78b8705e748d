package kw.gov.paci.kuwaitfinderandroid

import android.app.PendingIntent
import android.app.SearchManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.here.android.mpa.common.ApplicationContext
import com.here.android.mpa.common.MapEngine
import com.here.android.mpa.common.MapSettings
import com.here.android.mpa.common.OnEngineInitListener
import com.here.android.mpa.odml.MapLoader
import java.io.File
import kw.gov.paci.kuwaitfinderandroid.data.enums.NotificationType
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoritesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.QuickSearchFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.receivers.ApplicationSelectorReceiver

class MainActivity : BaseActivity() {

    private val transaction: FragmentManager = supportFragmentManager
    private var activeFragmentTag: String? = null
    private var isLoginFromShortCut = false
    private var isOpenFromNotification = false
    private var isNavigationBarAnimating = false
    private var exitNavDialog: AlertDialog? = null


    private fun handleIntent(intent: Intent, isFromNewIntent: Boolean) {

        // Fragment tags are the fragments' simple class names, and activeFragmentTag is compared
        // against them.
        val isNavActive = activeFragmentTag == NavFragment::class.java.simpleName



        if (isNavActive) {
            val fragment = transaction.findFragmentByTag(activeFragmentTag) as? NavFragment
            // Only these actions interrupt a running navigation. SEARCH and any other action fall
            // through and are handled directly.
            if (fragment != null && fragment.isNavigating() && intent.action in arrayListOf(
                    "android.intent.action.SEARCH_KF",
                    "android.intent.action.QUICK_SEARCH",
                    "android.intent.action.FUNERALS",
                    "android.intent.action.FAVORITES",
                    "android.intent.action.KF.GENERAL.NOTIFICATION"
                )
            ) {
                // ask user if they want to exit navigation
                if (isFromNewIntent) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        showExitNavigationConfirmationDialog()
                    }, 1000)
                }
                // Returning here keeps the intent's action unchanged. When isFromNewIntent is
                // false, no dialog is shown and the action is simply left for later.
                return
            }
        }

        when (intent.action) {
            "android.intent.action.SEARCH" -> {
                // set searchView query
                val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
                findViewById<SearchView>(R.id.searchView).setQuery(query, false)
                search(query)

                // A search coming from another screen also returns to the map so the results can
                // be seen.
                if (activeFragmentTag != MapFragment::class.java.simpleName) {
                    backToMapView()
                }
            }
            "android.intent.action.QUICK_SEARCH" -> {
                openFragment(QuickSearchFragment::class.java.simpleName)

                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId =
                    R.id.item_quick_search
            }
            "android.intent.action.FAVORITES" -> {
                if (Storage.hasLoggedInUser()) {
                    // show favorites list

                    hideNavigationBar()
                    hideCallout()
                    hideResultsListBottomSheet()

                    openFragment(FavoritesFragment::class.java.simpleName)
                } else {
                    // login

                    isLoginFromShortCut = true

                    // isLoginFromShortCut is set before login starts, to record that the favorites
                    // shortcut opened it.
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
            "android.intent.action.FUNERALS" -> {
                openFragment(FuneralsFragment::class.java.simpleName)

                findViewById<BottomNavigationView>(R.id.navigation).selectedItemId =
                    R.id.item_funerals
            }
            "android.intent.action.SEARCH_KF" -> {
                findViewById<SearchView>(R.id.searchView).requestFocus()
            }
            "android.intent.action.KF.GENERAL.NOTIFICATION" -> {
                // check notification type
                isOpenFromNotification = true
                val notificationType =
                    intent.getStringExtra("kuwaitfinderandroid.selected.notification.type")

                // A missing or empty type is handled like Id and Text. The names are compared
                // ignoring case.
                if (notificationType.isNullOrEmpty()
                    || notificationType.equals(NotificationType.Id.name, true)
                    || notificationType.equals(NotificationType.Text.name, true)
                ) {
                    if (activeFragmentTag != MapFragment::class.java.simpleName) {
                        backToMapView()
                    }

                    // Both handlers run for every Id or Text notification; the map is brought
                    // forward first.
                    handlePassedInDocumentID()
                    handlePassedInTextSearch()
                } else {
                    handleInfoNotification()
                }
            }
        }

        // The action is overwritten after handling so the same intent is not acted on a second
        // time. The early return for an active navigation skips this, which leaves the action
        // intact for the confirmation dialog to replay.
        intent.action = Intent.ACTION_VIEW
    }


    private fun hideNavigationBar() {
        if (findViewById<BottomNavigationView>(R.id.navigation).visibility == View.VISIBLE) {
            // cancel in-progress animations
            findViewById<BottomNavigationView>(R.id.navigation).animate().cancel()
            findViewById<BottomNavigationView>(R.id.navigation).clearAnimation()

            val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
            findViewById<BottomNavigationView>(R.id.navigation).startAnimation(animation)

            isNavigationBarAnimating = true

            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    // If showNavigationBar ran during the slide-down, this flag is already false
                    // and the bar stays visible.
                    if (isNavigationBarAnimating) {
                        findViewById<BottomNavigationView>(R.id.navigation).visibility =
                            View.GONE

                        isNavigationBarAnimating = false
                    }
                }
            })
        }
    }

    private fun showNavigationBar() {
        // The bar is also restarted while it is still visible but sliding down on a top-level tab.
        // Otherwise the pending slide-down would end and hide it.
        if (findViewById<BottomNavigationView>(R.id.navigation).visibility != View.VISIBLE
            || (isNavigationBarAnimating && (
                    // EDGE CASE
                    activeFragmentTag == MapFragment::class.java.simpleName
                            || activeFragmentTag == QuickSearchFragment::class.java.simpleName
                            || activeFragmentTag == FuneralsFragment::class.java.simpleName
                            || activeFragmentTag == MenuFragment::class.java.simpleName
                    )))
        {
            // Clearing the flag first stops the earlier slide-down's onAnimationEnd from setting
            // the bar to GONE.
            isNavigationBarAnimating = false

            // cancel in-progress animations
            findViewById<BottomNavigationView>(R.id.navigation).animate().cancel()
            findViewById<BottomNavigationView>(R.id.navigation).clearAnimation()

            findViewById<BottomNavigationView>(R.id.navigation).visibility = View.VISIBLE

            val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
            findViewById<BottomNavigationView>(R.id.navigation).startAnimation(animation)
        }
    }

    ///////////////////////////////////////////////////
    // region Dialogs
    ///////////////////////////////////////////////////

    internal fun showShareDialog(shareURL: String) {
        // plain text share intent
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareURL)
            type = "text/plain"
        }
        // receiver for app selection
        val receiver = Intent(this, ApplicationSelectorReceiver::class.java).apply {
            putExtra("kuwaitfinderandroid.share.url", shareURL)
        }
        // pending intent to handle app selection
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT

        // show chooser
        startActivity(
            Intent.createChooser(
                intent,
                getString(R.string.title_share),
                PendingIntent.getBroadcast(this, 0, receiver, flags).intentSender
            )
        )
    }

    private fun showExitNavigationConfirmationDialog() {
        // dismiss existing dialog
        exitNavDialog?.dismiss()
        // show new dialog
        exitNavDialog = AlertDialog.Builder(this).setMessage(getString(R.string.dialog_exit_navigation))
            .setPositiveButton(
                getString(android.R.string.ok)
            ) { _, _ ->
                // remove nav fragment
                val fragment = transaction.findFragmentByTag(activeFragmentTag)
                if (fragment != null) {
                    // The removal is committed synchronously so that the replayed handleIntent no
                    // longer finds a NavFragment by tag. It then runs the action instead of asking
                    // again.
                    transaction.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
                }

                // handle intent
                handleIntent(intent, false)
            }
            .setNegativeButton(getString(android.R.string.cancel), ::onExitNavigationCancel).show().apply {
                // Buttons exist only after show(), so styling is applied to the shown dialog.
                getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.material_red,
                        null
                    )
                )
                getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        android.R.color.black,
                        null
                    )
                )

                // The message view may not be found, hence the safe call.
                findViewById<TextView>(android.R.id.message)?.typeface =
                    Typeface.create(
                        ResourcesCompat.getFont(
                            this@MainActivity,
                            R.font.product_sans_regular
                        ), Typeface.NORMAL
                    )
            }
    }

    // endregion


    private fun hideAllBottomSheetDialogs() {
        // remove all bottom sheets
        transaction.fragments.forEach {
            if (it is BottomSheetDialogFragment) {
                // commitAllowingStateLoss is scheduled rather than run now, so the fragments list
                // is not changed while it is being iterated. It does not throw if state was
                // already saved.
                transaction.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }


    private fun initHereEngine() {
        // get map engine instance
        val mapEngine: MapEngine = MapEngine.getInstance()

        // set application context
        val context = ApplicationContext(this)
        // set app_id & app_code
        context.setAppIdCode(
            Storage.config?.navigation?.credentials?.appID ?: getString(R.string.here_app_id),
            Storage.config?.navigation?.credentials?.appCode ?: getString(R.string.here_app_code)
        )
        // set license_key
        context.setLicenseKey(
            Storage.config?.navigation?.credentials?.licenseKey ?: getString(R.string.here_license_key)
        )

        // set external files path
        MapSettings.setDiskCacheRootPath(applicationContext.getExternalFilesDir(null).toString() + File.separator + ".here-maps")

        // init map engine
        mapEngine.init(context) {
            // The map data update is checked only when the engine started with no error.
            Storage.isHereInit = (it == OnEngineInitListener.Error.NONE)

            if (Storage.isHereInit) {
                // load up-to-date map
                val mapLoader = MapLoader.getInstance()
                if (mapLoader.checkForMapDataUpdate()) {
                    mapLoader.performMapDataUpdate()
                }
            }
        }
    }
}
