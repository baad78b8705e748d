/*
 * Robolectric tests that run MainActivity end to end against the local backend. Most tests go
 * through the splash screen and then start MainActivity from the intent it produced. From there
 * they drive the search box, result lists, callout, bottom navigation, sheets, web view and GPS
 * service, and check views, started intents, the clipboard and the records the backend received.
 * `controller` is set only by launch, so `main` and `view` must not be read before it. `started`
 * keeps every intent drained from the shadow application, so several assertions can look at the
 * same start. Time moves only when the main looper is idled (settle or the waits), so each UI
 * action is followed by one of them.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import kw.gov.paci.kuwaitfinderandroid.TestBackend.answer
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.AddFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.DocumentSearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.SavePlaceTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.data.repositories.SearchRepo
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.fragments.AutoCompleteFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.CurrentLocationBottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoriteEditorFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoritesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FeedbackFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavigationOptionsBottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.QuickSearchFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.WhatIsHereFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.services.GPSLoggingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import wendu.dsbridge.DWebView

/** The main screen's jobs (issue 8), each from the splash screen on the local backend's data. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Read through a getter, so each access asks Robolectric for the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Set by launch; reading `main` or any view before launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main: MainActivity get() = controller.get()

    @After
    fun tearDown() {
        // Guest sign-ins in the tests are stored, so without this logout the next test would start
        // signed in.
        if (Storage.hasLoggedInUser()) AccountManager.logout()
        SearchRepo.clearSearchResult() // the repositories are objects: the next test's screen would get these results
    }

    /** Runs the main looper, letting the screen's delayed steps (debounce, callout slide) happen. */
    private fun settle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The activities started so far, oldest first. */
    private val started = mutableListOf<Intent>()
    /**
     * The shadow hands out each started intent only once, so started() drains that queue into the
     * list; later calls see every start, not just the new ones.
     */
    private fun started(): List<Intent> {
        // The elvis `break` ends the loop at the first null, when the queue is empty.
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started
    }
    /**
     * Waits until some start carries the action, then returns the newest one with it. After two
     * shares, for example, the second chooser is returned, not the first.
     */
    private fun lastStarted(action: String) = TestBackend.waitUntil { started().any { it.action == action } }.let { started().last { it.action == action } }
    /**
     * Newest explicit intent's class; `last` throws if nothing explicit was started, so `!!` never
     * sees a null component.
     */
    private fun lastStartedClass() = started().last { it.component != null }.component!!.className

    /** The splash screen with the language chosen and the first run done, as the app leaves them; returns what it starts. */
    private fun splash(vararg extras: Pair<String, String>): Intent {
        // Done before anything is stored or the splash is built, so both see the test backend from
        // the start.
        TestBackend.use()
        Storage.isFreshKF3Update = false
        Storage.saveLanguage(Language.English)
        Storage.saveFirstRun()
        val intent = Intent(app, SplashScreenActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Counts what was already started, so only a start caused by this splash ends the wait.
        // Calling splash() a second time in one test would otherwise match the first run's
        // MainActivity intent at once.
        val before = started().size
        // setup() runs create, start, resume and makes the activity visible.
        Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup()
        TestBackend.waitUntil { started().drop(before).any { it.component != null } }
        // Fails the test unless the splash started MainActivity; the intent is returned so launch
        // builds MainActivity from exactly what the splash sent, extras included.
        return started().last { it.component != null }.also { assertEquals(MainActivity::class.java.name, it.component?.className) }
    }

    /**
     * The default argument is evaluated at call time, so a plain launch() runs a fresh splash
     * first.
     */
    private fun launch(intent: Intent = splash()): MainActivity {
        // Replaces `controller`, so `main` and every view lookup refer to this new activity from
        // here on.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // A second of looper time lets the screen's posted and delayed start-up steps run before
        // the test acts.
        settle()
        return main
    }

    /**
     * The view type comes from the call site; a wrong type only fails where the result is used.
     */
    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private val searchView get() = view<SearchView>(R.id.searchView)
    /**
     * Fragments are looked up by their simple class name as tag; an absent, hidden or detached
     * fragment gives false rather than null.
     */
    private fun shown(fragment: Class<out Fragment>) =
        main.supportFragmentManager.findFragmentByTag(fragment.simpleName)?.isVisible == true

    /**
     * Collects the text of every TextView depth-first in child order (buttons count, being
     * TextViews); views that are neither add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Only rows currently laid out are children, so items scrolled away are not in the result.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { texts(list.getChildAt(it)) }
    /**
     * MainActivity keeps its snackbar in a static field; the first text inside its view is the
     * message.
     */
    private fun snackbarText() = texts(MainActivity.snackbar.view).first()
    /**
     * Throws if nothing was ever copied, since primaryClip is null then.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /** A finger tap on a row of a list (the lists select through a gesture detector, not row clicks). */
    private fun tap(list: RecyclerView, position: Int) {
        // findViewHolderForAdapterPosition is null for a row not laid out, which fails the tap at
        // `!!`.
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        // Both events share the down time; the up comes 50 ms later, well under the long-press
        // timeout, so the gesture detector reads a single tap.
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Sent to the list, not the row, because the list's touch listener does the selecting.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    private fun submit(text: String) {
        // submit = true runs the submit listener, as the keyboard's search key does; false would
        // only change the text.
        searchView.setQuery(text, true)
        settle()
    }

    private fun waitForResults(): RecyclerView {
        val list = view<RecyclerView>(R.id.RVsearchResultsList)
        // A null adapter counts as zero items, so the wait also covers the list not yet being
        // wired.
        TestBackend.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        settle()
        return list
    }

    private fun waitForCallout(title: String) {
        // a callout closed before may still hold the same title, hidden
        TestBackend.waitUntil { view<TextView>(R.id.tvCalloutTitle).text.toString() == title && view<View>(R.id.calloutBottomSheet).visibility == View.VISIBLE }
        // Lets the callout's slide-in animation finish before its visibility is checked.
        settle()
        assertEquals(View.VISIBLE, view<View>(R.id.calloutBottomSheet).visibility)
    }

    /**
     * x is the longitude and y the latitude, so gpsAt(47.995, 29.383) puts the device in Kuwait
     * City.
     */
    private fun gpsAt(x: Double, y: Double) {
        // With the provider off the app would not take the stored location as a fix.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Sets the location the app's own location helper holds, without waiting for the location
        // service to deliver a fix.
        GPSLocationManager.setLastKnownLocation(android.location.Location("gps").apply { longitude = x; latitude = y })
    }

    /**
     * Empty query first: one suggestion row and the category buttons. Typing then swaps both for
     * matches, the arrow fills the text, and submit returns to the map with the results sheet
     * open.
     */
    @Test
    fun typingShowsSuggestionsWithCategoriesWhileEmptyAHistoryRowWhenSignedInTheArrowFillsTheTextAndSubmitShowsTheResults() {
        launch()
        // Signed in before opening search, because the history row only appears for a signed-in
        // user.
        TestBackend.signInAsGuest()
        view<View>(R.id.btnSearch).performClick()
        settle()
        assertTrue(shown(AutoCompleteFragment::class.java))
        val suggestions = view<RecyclerView>(R.id.RVautoCompleteList)
        // The empty query yields exactly one suggestion, the history button.
        TestBackend.waitUntil { suggestions.adapter?.itemCount == 1 }
        settle()
        assertEquals(View.VISIBLE, view<View>(R.id.containerCategoriesButtons).visibility)
        // Blank TextViews in the row are dropped, so only the button's label is compared.
        assertEquals(listOf(main.getString(R.string.btn_view_history)), rows(suggestions)[0].filter { it.isNotEmpty() })

        // Not submitted: only the debounced suggestions load, which settle gives time to arrive.
        searchView.setQuery("Marina", false)
        settle()
        TestBackend.waitUntil { rows(suggestions).any { "Marina Mall" in it } }
        assertEquals(View.GONE, view<View>(R.id.containerCategoriesButtons).visibility)
        assertTrue(rows(suggestions).none { main.getString(R.string.btn_view_history) in it })

        // The row is found by its text, so the arrow clicked belongs to Marina Mall whatever its
        // position.
        suggestions.getChildAt(rows(suggestions).indexOfFirst { "Marina Mall" in it }).findViewById<View>(R.id.ibtn_auto_fill).performClick()
        settle()
        // The filled query is the suggestion's title with one trailing space.
        assertEquals("Marina Mall ", searchView.query.toString())

        submit("Hawalli") // the keyboard's search key: back on the map with the results
        waitForResults()
        // Submitting closes the suggestions screen and shows the map again.
        assertTrue(shown(MapFragment::class.java))
        assertFalse(shown(AutoCompleteFragment::class.java))
        assertEquals(View.VISIBLE, view<View>(R.id.resultsListBottomSheet).visibility)
    }

    /**
     * The backend holds 32 places matching "Block", so the first page shows 20 and scrolling to
     * the end fetches the remaining 12.
     */
    @Test
    fun aSearchListsItsResultsPagesOnAtTheEndAndReportsNoResultsAndNoInternet() {
        launch()
        submit("Block")
        val list = waitForResults()
        assertEquals(View.VISIBLE, view<View>(R.id.resultsListBottomSheet).visibility)
        // Pages hold 20 items, the first page's size here.
        assertEquals(20, list.adapter!!.itemCount)

        // scrolling to the end loads the next page (32 places match)
        list.scrollBy(0, 100000)
        settle()
        // 20 from the first page plus 12 from the second gives 32.
        TestBackend.waitUntil { list.adapter!!.itemCount == 32 }
        // The paging spinner is hidden again once the second page is in.
        assertEquals(View.GONE, view<View>(R.id.spinner).visibility)

        main.onBackPressed() // the search is closed first: an empty answer right after results stays silent
        settle()
        submit("no such place anywhere")
        TestBackend.waitUntil { snackbarText() == main.getString(R.string.msg_no_results) }
        assertEquals(View.GONE, view<View>(R.id.resultsListBottomSheet).visibility)

        // A null active network makes the device look offline, so the next search reports that
        // instead of asking the backend.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        submit("Block")
        TestBackend.waitUntil { snackbarText() == main.getString(R.string.txt_no_internet) }
    }

    /**
     * The distance shown in the callout is measured from the GPS fix set before launch; the copy
     * rows put text on the system clipboard.
     */
    @Test
    fun tappingAResultOpensItsCalloutAndTheCoordinatesAndPaciNumberAreCopied() {
        // Set before launch so the screen already has a location when the callout computes the
        // distance.
        gpsAt(47.995, 29.383)
        launch()
        submit("Hospital")
        val list = waitForResults()
        tap(list, rows(list).indexOfFirst { "Al-Amiri Hospital" in it })
        waitForCallout("Al-Amiri Hospital")
        assertEquals("Sharq, Block 1, Arabian Gulf Street, Parcel 7", view<TextView>(R.id.tvCalloutDetails).text.toString())
        assertEquals("Hospital - Health", view<TextView>(R.id.tvCalloutTypeText).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.tvCalloutDistance).visibility)
        // Metres are used for this distance, a few hundred metres between fix and hospital.
        assertTrue(view<TextView>(R.id.tvCalloutDistance).text.endsWith(main.getString(R.string.unit_m)))
        assertEquals(View.GONE, view<View>(R.id.layoutCalloutEventStart).visibility)

        view<View>(R.id.layoutCalloutCoordinates).performClick()
        // Coordinates are copied latitude first, each with six decimals.
        assertEquals("29.383600, 47.997000", clipboard())
        view<View>(R.id.layoutCalloutPACINumber).performClick()
        // The PACI number row copies the number alone.
        assertEquals("18000307", clipboard())
    }

    /**
     * Shares from Marina Mall first, then searches a parcel's number. Signed out, Save opens the
     * login; Share builds a chooser whose pick is logged; Info and Feedback open their screens
     * with the parcel's number and ID.
     */
    @Test
    fun calloutActionsOfAParcelLoginToSaveShareItsLinkOpenItsFeedbackAndWhatIsHere() {
        launch()
        submit("Marina")
        waitForCallout("Marina Mall")
        TestBackend.answering("""{"Link": null}""") { // an answer that is no link: nothing to share, the button works again
            view<View>(R.id.btnShare).performClick()
            TestBackend.waitUntil { view<View>(R.id.btnShare).isEnabled }
        }
        assertTrue(started().none { it.action == Intent.ACTION_CHOOSER })
        view<View>(R.id.btnShare).performClick() // an earlier share, whose link is not the next one's
        lastStarted(Intent.ACTION_CHOOSER)
        // Cleared so the chooser and login checks below only see starts made after the parcel is
        // selected.
        started.clear()
        submit("90000412") // a parcel's PACI number: the single result is selected
        waitForCallout("Parcel 12")
        assertEquals(View.VISIBLE, view<View>(R.id.btnInfo).visibility)

        // Signed out, saving sends the user to LoginActivity instead.
        view<View>(R.id.btnSave).performClick()
        assertEquals(LoginActivity::class.java.name, lastStartedClass())

        view<View>(R.id.btnShare).performClick()
        val chooser = lastStarted(Intent.ACTION_CHOOSER)
        // The expected link is the backend's base URL plus share?id= and the selected place's ID.
        val link = TestBackend.url + "share?id=prc-marina"
        assertEquals(link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The chooser's extras hold one IntentSender for the pick callback; it is found by type
        // because its key is not used here.
        chooser.extras!!.let { extras -> extras.keySet().map { extras.get(it) } }.filterIsInstance<IntentSender>().single() // told the app the user picks
            .sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName(app, MainActivity::class.java)), null, null)
        // The pick is logged as an action whose text starts with the shared link, so only this
        // share's record matches, not the earlier one.
        TestBackend.waitUntil { TestBackend.server.records("logging/logaction").any { it["actiontext"]?.startsWith("Link ($link) Via") == true } }

        view<View>(R.id.btnInfo).performClick()
        settle()
        assertTrue(shown(WhatIsHereFragment::class.java))
        // The What Is Here screen gets the parcel's PACI number, not its document ID.
        assertEquals("90000412", main.supportFragmentManager.findFragmentByTag(WhatIsHereFragment::class.java.simpleName)!!
            .requireArguments().getString("kuwaitfinderandroid.civil.id"))

        main.onBackPressed()
        // Going back from What Is Here reopens the same parcel's callout.
        waitForCallout("Parcel 12")
        view<View>(R.id.btnFeedback).performClick()
        settle()
        assertTrue(shown(FeedbackFragment::class.java))
        assertEquals("prc-marina", main.supportFragmentManager.findFragmentByTag(FeedbackFragment::class.java.simpleName)!!
            .requireArguments().getString("kuwaitfinder.selected.id"))
    }

    /**
     * A favorite is created through the task itself, opened by its ID and removed. A first removal
     * whose answer is not a plain yes is refused with a message. Then a saved Home place is
     * removed only after a confirmation dialog.
     */
    @Test
    fun removeDeletesAFavoriteAndAsksBeforeRemovingHome() {
        launch()
        TestBackend.signInAsGuest()
        // Runs the task against the backend directly, with the signed-in user, and casts its
        // result object to the new favorite.
        val favorite = answer { AddFavoritesTask("lm-avenues", "Shopping", 47.936, 29.3034).execute(it) }
            .getResult<FavoritesSearchItem>(OperationResult.RESULT_OBJECT) as FavoritesSearchItem
        // The favorite's own ID opens it, not the place ID it was made from.
        main.handlePassedInDocumentID(favorite.ID!!) // as the favorites list and suggestions open it
        waitForCallout("Shopping")
        // A favorite's callout hides Save and shows when it was created.
        assertEquals(View.GONE, view<View>(R.id.btnSave).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutCalloutCreated).visibility)
        TestBackend.answering("""{"Removed": true}""") { // an answer that is no yes: the place stays, with a message
            view<View>(R.id.btnRemove).performClick()
            TestBackend.waitUntil { snackbarText() == main.getString(R.string.error_failed_favorite_delete) }
        }
        assertEquals(View.VISIBLE, view<View>(R.id.calloutBottomSheet).visibility)
        view<View>(R.id.btnRemove).performClick()
        TestBackend.waitUntil { view<View>(R.id.calloutBottomSheet).visibility != View.VISIBLE }
        // After removal, a document search for the favorite's ID no longer succeeds.
        assertFalse(answer { DocumentSearchTask(favorite.ID!!).execute(it) }.isSuccessful)

        // Home is saved on the backend directly; the screen only learns of it when it fetches
        // saved places again.
        assertTrue(answer { SavePlaceTask("lm-avenues", FeatureType.HOME).execute(it) }.isSuccessful)
        controller.pause().resume() // back on the screen: the saved places are fetched again
        val home = view<View>(R.id.btnHome)
        TestBackend.waitUntil { home.visibility == View.VISIBLE }
        home.performClick()
        waitForCallout("Home")
        view<View>(R.id.btnRemove).performClick()
        // The confirmation is the newest dialog; removing Home does not happen before it is
        // answered.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The message names the place being removed.
        assertEquals(main.getString(R.string.dialog_remove_place, "Home"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button confirms; only then does the Home button disappear.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { home.visibility != View.VISIBLE }
    }

    /**
     * The splash gets the place ID in an "id" extra, as a notification would carry it, and
     * MainActivity opens that place's callout.
     */
    @Test
    fun aNotificationOpensItsPlaceByIdWithItsDatesNotesAndPhone() {
        // The extra goes into the splash intent; MainActivity is started from whatever the splash
        // passes on.
        launch(splash("id" to "ev-towers-fireworks"))
        waitForCallout("Fireworks at Kuwait Towers")
        assertEquals(View.VISIBLE, view<View>(R.id.layoutCalloutEventStart).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutCalloutEventEnd).visibility)
        assertEquals("From 8 pm on the seafront", view<TextView>(R.id.tvCalloutNotes).text.toString())
        // Call starts a dial intent with the place's number as a tel: URI, without calling.
        view<View>(R.id.btnCall).performClick()
        assertEquals("tel:+96522000101", lastStarted(Intent.ACTION_DIAL).dataString)

        // An unknown ID reports that the place was not found, naming the ID.
        main.handlePassedInDocumentID("no-such-place")
        TestBackend.waitUntil { snackbarText() == "No place found for id no-such-place" }
        TestBackend.answering("""{"ID": "ev-towers-fireworks"}""") { // an answer that is no list: no place
            main.handlePassedInDocumentID("ev-towers-fireworks")
            TestBackend.waitUntil { snackbarText() == main.getString(R.string.msg_no_results) }
        }
    }

    /**
     * Each tab shows its own screen and sets the action bar and search box. Back from a tab
     * returns to the map tab with the search box visible.
     */
    @Test
    fun bottomNavigationSwitchesScreensWithTheirBarsAndBackGoesToTheMap() {
        launch()
        val navigation = view<BottomNavigationView>(R.id.navigation)
        // Clicks the tab's view in the bar rather than selecting the item in code, so the bar's
        // own listener runs.
        fun tab(id: Int) {
            navigation.findViewById<View>(id).performClick()
            settle()
        }
        tab(R.id.item_quick_search)
        assertTrue(shown(QuickSearchFragment::class.java))
        // Quick search keeps the action bar, titles it with the governorates and hides the search
        // box.
        assertTrue(main.supportActionBar!!.isShowing)
        assertEquals(main.getString(R.string.toolbar_governorates), view<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals(View.GONE, view<View>(R.id.searchContainer).visibility)
        tab(R.id.item_funerals)
        assertTrue(shown(FuneralsFragment::class.java))
        // Funerals hides the action bar.
        assertFalse(main.supportActionBar!!.isShowing)
        tab(R.id.item_menu)
        assertTrue(shown(MenuFragment::class.java))
        // Switching tabs hides the previous tab's screen.
        assertFalse(shown(FuneralsFragment::class.java))
        main.onBackPressed()
        settle()
        // Back selects the map tab in the bar as well.
        assertEquals(R.id.item_map, navigation.selectedItemId)
        assertTrue(shown(MapFragment::class.java))
        assertEquals(View.VISIBLE, view<View>(R.id.searchContainer).visibility)
    }

    /**
     * Shortcut actions open their tabs directly, both on create and as new intents. Favorites
     * needs a signed-in user, so it opens the login first. A splash started with a notification
     * type of Info opens notifications.
     */
    @Test
    fun shortcutsAndNotificationActionsOpenTheirScreens() {
        splash() // the configuration is kept; shortcuts start the main screen directly
        // The action alone decides the tab; no splash intent is used here.
        launch(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_FUNERALS))
        assertTrue(shown(FuneralsFragment::class.java))
        assertEquals(R.id.item_funerals, view<BottomNavigationView>(R.id.navigation).selectedItemId)
        // Delivered to the running activity through onNewIntent, not a fresh create.
        controller.newIntent(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_QUICK_SEARCH))
        settle()
        assertTrue(shown(QuickSearchFragment::class.java))
        controller.newIntent(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_FAVORITES))
        settle()
        // Signed out, favorites opens the login first.
        assertEquals(LoginActivity::class.java.name, lastStartedClass()) // signed out: login first
        TestBackend.signInAsGuest()
        controller.pause().resume() // back from the login screen, signed in
        settle()
        assertTrue(shown(FavoritesFragment::class.java))
        // The first activity is destroyed before the next launch replaces `controller`.
        controller.pause().stop().destroy()

        // "type" set to "Info" on the splash intent opens the notifications screen.
        launch(splash("type" to "Info"))
        assertTrue(shown(NotificationsFragment::class.java))
        assertEquals(main.getString(R.string.menu_notifications), view<TextView>(R.id.toolbarTitle).text.toString())
    }

    /**
     * Adding parking needs a signed-in user: the first attempt opens the login. After returning
     * signed in, the saved parking is shown with its button.
     */
    @Test
    fun addingParkingAsksForLoginFirstThenSavesTheCurrentLocation() {
        // With fine location granted and a fix set, the sheet has a current location to save.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gpsAt(48.0, 29.37)
        launch()
        main.openShareLocationBottomSheetDialog() // as MapFragment does on a tap on the own location
        settle()
        // The sheet is a fragment tagged with its simple class name.
        val sheet = main.supportFragmentManager.findFragmentByTag(CurrentLocationBottomSheetDialogFragment::class.java.simpleName)!!
        sheet.requireView().findViewById<View>(R.id.btnAddParking).performClick()
        settle()
        // Signed out, the sheet opens LoginActivity before saving anything.
        assertEquals(LoginActivity::class.java.name, lastStartedClass())

        TestBackend.signInAsGuest()
        controller.pause().resume() // back from the login screen
        val parking = view<View>(R.id.btnParking)
        // The button appears only once the saved places are fetched again and contain a parking
        // spot.
        TestBackend.waitUntil { parking.visibility == View.VISIBLE }
        parking.performClick()
        waitForCallout("Saved Parking")
    }

    /**
     * The street-view page is loaded at start. Selecting a place reloads it until the page calls
     * back ready, then the view sends a request. A snapped answer carrying that request's time
     * shows the frame, which a tap expands and back shrinks.
     */
    @Test
    fun streetViewOfTheSelectedPlaceIsRequestedFromThePageAndExpandsOnTap() {
        launch()
        val web = view<DWebView>(R.id.webView)
        // The page URL carries the app's language and a request time.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith(TestBackend.url + "pages/streetview/?language=en&requesttime="))
        submit("Marina")
        waitForCallout("Marina Mall")
        assertTrue(shadowOf(web).reloadInvocations > 0) // the page is not ready yet

        // `call` runs the page's bridge method as if the page had called it.
        web.call("streetViewReady", """{"ready":true}""") // the page tells it is loaded
        settle()
        // The request is sent as JavaScript; its lat and lon are the place's coordinates as
        // strings.
        val request = shadowOf(web).lastEvaluatedJavascript
        assertTrue(request, "requestStreetView" in request && "\"lat\":\"29.3436\"" in request && "\"lon\":\"48.066\"" in request)
        // The request time is read back from the request so the answer below can echo it.
        val requestTime = Regex("\"requestTime\":\"([^\"]*)\"").find(request)!!.groupValues[1]
        // The answer carries the same request time, tying it to that request.
        web.call("streetViewSnapped", """{"snapped":true,"requestTime":"$requestTime"}""")
        settle()
        val frame = view<View>(R.id.layoutStreetView)
        assertEquals(View.VISIBLE, frame.visibility)

        val t = SystemClock.uptimeMillis()
        // A touch ending on the web view expands the frame.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0))
        settle()
        // Expanded, the frame is as wide as the app's root layout.
        assertEquals(view<View>(R.id.layoutApp).width, frame.layoutParams.width)
        main.onBackPressed()
        settle()
        // Back restores the frame's fixed street-view size from dimens.
        assertEquals(main.resources.getDimension(R.dimen.size_street_view).toInt(), frame.layoutParams.width)
    }

    /**
     * Picture-in-picture is entered on leaving only while navigating. Once in it, the navigation
     * footer is hidden and comes back when the mode ends.
     */
    @Test
    fun navigationShrinksToPictureInPictureWhenTheUserLeavesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gpsAt(48.0, 29.37)
        Storage.setDisclaimerApproved(true)
        // Robolectric reports the feature as absent unless it is set.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        launch()
        // userLeaving() runs onUserLeaveHint, the hook that can enter picture-in-picture.
        controller.userLeaving()
        assertFalse(main.isInPictureInPictureMode) // only while navigating
        submit("Marina")
        waitForCallout("Marina Mall")
        view<View>(R.id.btnNavigate).performClick()
        settle()
        main.supportFragmentManager.findFragmentByTag(NavigationOptionsBottomSheetDialogFragment::class.java.simpleName)!!
            .requireView().findViewById<View>(R.id.btnKuwaitFinder).performClick()
        settle()
        val nav = main.supportFragmentManager.findFragmentByTag(NavFragment::class.java.simpleName) as NavFragment
        // The start button is enabled only once the route can be started.
        TestBackend.waitUntil { nav.requireView().findViewById<View>(R.id.btnNavigationAction).isEnabled }
        nav.requireView().findViewById<View>(R.id.btnNavigationAction).performClick()
        // Navigation starts asynchronously, so the wait ends when the fragment reports it.
        TestBackend.waitUntil { nav.isNavigating() }

        controller.userLeaving()
        // Robolectric changes the mode but does not call the change callback, hence the manual
        // calls below.
        assertTrue(main.isInPictureInPictureMode)
        val footer = nav.requireView().findViewById<View>(R.id.navigationFooterContainer)
        // The footer's visibility follows the mode reported here.
        main.onPictureInPictureModeChanged(true, main.resources.configuration) // as the system reports it
        assertEquals(View.GONE, footer.visibility)
        main.onPictureInPictureModeChanged(false, main.resources.configuration)
        assertEquals(View.VISIBLE, footer.visibility)
    }

    /**
     * With location granted the screen starts GPSLoggingService, passing the configured distance
     * filter. The service runs in the foreground and logs only fixes within the configured
     * accuracy; every fix still updates the heading.
     */
    @Test
    fun withLocationPermittedTheScreenStartsGpsLoggingWhichLogsTheFixesWithinTheConfiguredAccuracy() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        // Started services are drained one by one until none is left; the last one naming
        // GPSLoggingService is used.
        val start = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == GPSLoggingService::class.java.name }
        assertEquals(10f, start.getFloatExtra("kuwaitfinderandroid.distancefilter", 0f)) // the configuration's foreground filter
        // The service is built from the same intent the screen sent and gets that start command.
        val service = Robolectric.buildService(GPSLoggingService::class.java, start).create().startCommand(0, 1).get()
        // It runs in the foreground with notification id 112.
        assertEquals(112, shadowOf(service).lastForegroundNotificationId)

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Every fix is at latitude 29.37 with a speed of 10 m/s; only the longitude, accuracy and
        // bearing change.
        fun fix(x: Double, accuracy: Float, heading: Float) {
            locations.simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
                longitude = x; latitude = 29.37; this.accuracy = accuracy; speed = 10f; bearing = heading
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Gives the service time to receive the fix and send its log.
            settle(1500)
        }
        fix(47.98, 50f, 10f) // less accurate than the configured 20 m: kept, not logged
        // The heading is taken even from a fix that is not logged.
        assertEquals(10f, GPSLocationManager.getLocationHeading())
        fix(47.99, 5f, 90f)
        // 10 m/s is logged as 36, that is 10 × 3.6 km/h; the heading of 90 picks out the second
        // fix.
        TestBackend.waitUntil { TestBackend.server.records("logging/loggps").any { it["heading"] == "90" && it["speed"] == "36" } }
        // No logged record has the first fix's heading, so the inaccurate fix was never sent.
        assertTrue(TestBackend.server.records("logging/loggps").none { it["heading"] == "10" })
    }
}
