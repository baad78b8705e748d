/*
 * Drives the main screen's tabs, lists, sheets and dialogs under Robolectric, starting each test
 * from the splash screen against TestBackend's local server, and checks both what each screen
 * shows and what the server recorded. Every view helper reads the activity through `controller`,
 * which `launch` sets, so `launch` must run before any of them. `settle` and `waitFor` move the
 * paused main looper along so that posted work and server answers reach the views. Storage and the
 * quick-search repository are process-wide, so `tearDown` resets them after every test.
 * `failingAfterLeaving` points the app at a socket that never answers, so that requests only fail
 * once the activity is gone.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.net.ServerSocket
import java.security.Permission
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import kw.gov.paci.kuwaitfinderandroid.TestBackend.answer
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.AddFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.FavoritesSearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.HistorySearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.SearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.GetSavedPlacesTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType
import kw.gov.paci.kuwaitfinderandroid.data.repositories.AdvanceSearchRepo
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration
import kw.gov.paci.kuwaitfinderandroid.fragments.CategoriesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoriteEditorFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoritesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FeedbackFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FeedbackTypeBottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FollowUsBottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsPageFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.HistoryFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.PushNotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutePreferenceFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SettingsFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The other screens' jobs (issue 11), each from the splash screen on the local backend's data. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Looked up on every use, so it always refers to the application Robolectric set up for the
     * current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Replaced by each `launch`. Because it is lateinit, any view helper called before the first
     * `launch` throws rather than finding nothing.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through `controller` on every call, so after a second `launch` in the same test it
     * returns the new activity.
     */
    private val main: MainActivity get() = controller.get()
    /**
     * Captured when the test instance is created, before any test moves the default zone to
     * Kuwait's.
     */
    private val timeZone = TimeZone.getDefault()

    @After
    fun tearDown() {
        // Only a stored user is logged out, so tests that never signed in skip the logout.
        if (Storage.hasLoggedInUser()) AccountManager.logout()
        // the user's LiveData posts its change; a post left pending would hold back its later ones
        shadowOf(Looper.getMainLooper()).idle()
        Storage.clearStorage() // Storage keeps the preferences it first opened, from test to test
        AdvanceSearchRepo.clearAdvanceSearch() // and the quick search keeps its last list
        // Puts back the zone captured in `timeZone`, so a funeral test's Kuwait zone does not
        // carry into the next test.
        TimeZone.setDefault(timeZone)
    }

    /**
     * Runs whatever the main looper has due within `ms` of simulated time (one second by default),
     * so animations, delays and posted callbacks finish before the next check.
     */
    private fun settle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for a server answer to reach the screen, letting the screen lay itself out meanwhile. */
    private fun waitFor(done: () -> Boolean) = TestBackend.waitUntil { settle(50); done() }

    /** The splash screen with the language chosen and the first run done; returns the intent it starts the main screen with. */
    private fun splash(language: Language = Language.English): Intent {
        Storage.clearStorage() // a fresh install, which the splash screen has seen once
        // Written after `clearStorage` because the clear would otherwise wipe it.
        Storage.isFreshKF3Update = false
        // Called before the splash activity is built, so the local backend is in place for the
        // splash screen's first requests.
        TestBackend.use()
        // Saving the language and the first run means the splash screen has no prompts left to
        // show and goes straight on to the main screen.
        Storage.saveLanguage(language)
        Storage.saveFirstRun()
        // `setup()` takes the activity through create, start and resume.
        Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        // The splash screen moves on only after its own work finishes; peeking polls without
        // taking the intent off the queue.
        TestBackend.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // `nextStartedActivity` takes the intent off the queue, so a later `lastStarted()` will
        // not see it again. The check makes sure it targets the main screen.
        return shadowOf(app).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component?.className) }
    }

    /**
     * The default runs `splash()` on every call, which means a fresh install each time. Passing an
     * intent, as the language test does, keeps the stored state.
     */
    private fun launch(intent: Intent = splash()): MainActivity {
        // The previous activity is not destroyed here; only `leaveTheApp` ends one.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // One settle lets the first fragment attach and lay out before the test looks for its
        // views.
        settle()
        return main
    }

    private fun signIn() {
        TestBackend.signInAsGuest()
        // The sign-in posts its change to the user LiveData, and settling delivers it to the
        // screens that watch it.
        settle()
    }

    /**
     * Each result row is read as a map and its "TitleEnglish" value is taken. A row without that
     * key gives null, and a result that is not a list throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun titles(result: OperationResult) = (result.result as List<Map<String, Any>>).map { it["TitleEnglish"] }

    /** A local address where nothing listens: requests to it fail as without a network. */
    private fun unreachable() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

    /**
     * Searches the current activity's whole view tree. The caller's type argument decides the
     * cast, so asking for the wrong type fails where the value is used.
     */
    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Settling after the click lets any fragment transaction or request it started take effect
     * before the next check.
     */
    private fun click(id: Int) {
        view<View>(id).performClick()
        settle()
    }
    /**
     * Bottom-navigation items are plain views here, so choosing a tab is the same click.
     */
    private fun tab(id: Int) = click(id)
    /**
     * Finds a fragment by its class's simple name, which relies on the screens being added under
     * that tag. A fragment that is missing, hidden or detached counts as not shown.
     */
    private fun shown(fragment: Class<out Fragment>) =
        main.supportFragmentManager.findFragmentByTag(fragment.simpleName)?.isVisible == true
    private fun list(id: Int) = view<RecyclerView>(id)
    /**
     * Zero while the list has no adapter, so count-based waits can start before the screen has set
     * one.
     */
    private fun count(list: RecyclerView) = list.adapter?.itemCount ?: 0

    /** The texts of the view [id] in the rows of [list] that are laid out and shown. */
    private fun rows(list: RecyclerView, id: Int) = (0 until list.childCount).map { list.getChildAt(it) }
        .filter { it.visibility == View.VISIBLE }.map { it.findViewById<TextView>(id).text.toString() }
    /**
     * Takes the intent off the queue, so each started activity is returned once; null when nothing
     * was started.
     */
    private fun lastStarted() = shadowOf(app).nextStartedActivity
    /**
     * The snackbar is held statically on MainActivity, and its text is read from the Material
     * library's own text view inside it.
     */
    private fun snackbarText() = (MainActivity.snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)).text.toString()

    /** A finger tap on a row (or on [part] of it); the lists select through a gesture detector. */
    private fun tap(list: RecyclerView, position: Int, part: Int = 0) {
        // Scrolling first makes sure a holder exists for the position; the settle lays it out.
        list.scrollToPosition(position)
        settle()
        // Fails here if the row is still not laid out after scrolling.
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // A `part` of 0 stands for the whole row; any other value is a child view's id.
        val target = if (part == 0) row else row.findViewById(part)
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        // Both locations are in window coordinates, and touch events are in the list's
        // coordinates, so the list's origin is subtracted before adding half the target's size.
        // For example, a target at (40, 300) that is 200 by 60, in a list at (0, 100), is tapped
        // at (140, 230).
        val x = at[0] - origin[0] + target.width / 2f
        val y = at[1] - origin[1] + target.height / 2f
        // Both events share this down time, and the lift comes 50 ms later, so the pair reads as a
        // short tap rather than a long press.
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // A full second of simulated time also covers a detector that waits out the double-tap
        // window before it confirms a single tap.
        settle()
    }

    /**
     * The title's index among the visible rows is used as the adapter position, which only holds
     * while the list sits at its top. An unknown title fails the assertion with the title as its
     * message.
     */
    private fun tap(list: RecyclerView, title: String, id: Int) = tap(list, rows(list, id).indexOf(title).also { assertTrue(title, it >= 0) })

    /** A finger pulling [layout] down; the spinner's settling animation, which runs as it is drawn, is ended here. */
    private fun pull(layout: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        // The drag starts 5 px from the top, in the middle of the layout's width.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        // Ten moves of 80 px each, 20 ms apart, bring the finger down to y = 805, well past the
        // distance that starts a refresh.
        for (i in 1..10) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 5f + i * 80, 0))
        // Lifting at the same y as the last move releases the drag at its full 800 px.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 805f, 0))
        // The release past the trigger has to start the refresh; otherwise there is no listener
        // call for the next step to complete.
        assertTrue(layout.isRefreshing)
        (SwipeRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }
            .get(layout) as Animation.AnimationListener).onAnimationEnd(null)
        // Lets the refresh listener's load start and its answer arrive before the caller checks
        // the list.
        settle()
    }

    private fun waitForCallout(title: String) {
        // a callout closed before may still hold the same title, hidden
        waitFor { text(R.id.tvCalloutTitle) == title && view<View>(R.id.calloutBottomSheet).visibility == View.VISIBLE }
        // Settling after the match lets the sheet's opening run its course, and the second check
        // confirms that it stayed visible.
        settle()
        assertEquals(View.VISIBLE, view<View>(R.id.calloutBottomSheet).visibility)
        // The callout belongs to the map, so the selection must also have brought the map fragment
        // forward.
        assertTrue(shown(MapFragment::class.java))
    }

    private fun submit(query: String) {
        // Passing `true` submits the query, as the keyboard's search key would, instead of only
        // typing it.
        view<SearchView>(R.id.searchView).setQuery(query, true)
        settle()
    }

    /**
     * Casts the newest dialog of any kind, so it throws ClassCastException when that dialog is not
     * an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Runs [start] with its requests held by a server that has not answered, then leaves the app; only then do they fail. */
    private fun failingAfterLeaving(start: () -> Unit) {
        // The count before starting, so that only failures caused by `start` end the wait.
        val errors = TestBackend.errorsLogged()
        // The socket is bound but never accepts. Connections wait in its backlog with no answer,
        // and fail only when `use` closes it.
        ServerSocket(0).use {
            Storage.serverURL = "http://127.0.0.1:${it.localPort}/"
            start()
            // Leaving inside the `use` block destroys the activity before the socket closes, so
            // every failure arrives after the screens are gone.
            leaveTheApp()
        }
        waitFor { TestBackend.errorsLogged() > errors } // each failure is logged just before the screen hears of it
        // Restored only after the failure is logged, so no request from `start` can reach the real
        // local server instead.
        Storage.serverURL = TestBackend.url
    }

    /** The user leaves the app: the main screen, and with it each screen shown in it, goes. */
    private fun leaveTheApp() {
        // Pause, stop and destroy run in lifecycle order, as they would when the user leaves the
        // app.
        controller.pause().stop().destroy()
        // Drains every intent queued so far, so a later `lastStarted()` only sees activities
        // started after this point.
        while (shadowOf(app).nextStartedActivity != null) Unit // what it started is gone with it
    }

    private fun choose(item: Int) {
        // The list of the dialog opened last, such as a single-choice language or results dialog.
        val items: ListView = dialog().listView
        // Uses `item` as both the child index and the adapter position, so the chosen row has to
        // be laid out without scrolling.
        items.performItemClick(items.getChildAt(item), item, items.adapter.getItemId(item))
        // Lets the dialog deliver the choice and close.
        settle()
    }

    // region quick search

    @Test
    fun quickSearchDrillsDownWithThePathAndTitleGoesUpALevelAndSelectsTheParcel() {
        launch()
        tab(R.id.item_quick_search)
        val list = list(R.id.RVAdvanceSearchList)
        // A level counts as loaded only when the toolbar title and the visible row titles both
        // match, because the title and the rows update separately.
        fun level(title: Int, vararg names: String) = waitFor {
            text(R.id.toolbarTitle) == main.getString(title) && rows(list, R.id.tv_quick_search_title) == names.toList()
        }
        level(R.string.toolbar_governorates, "Capital", "Hawalli", "Farwaniya", "Mubarak Al-Kabeer", "Ahmadi", "Jahra")
        // The path card stays hidden at the top level, where there is no path to show.
        assertEquals(View.GONE, view<View>(R.id.layoutQuickSearchCard).visibility)
        tap(list, "Hawalli", R.id.tv_quick_search_title)
        level(R.string.toolbar_neighborhoods, "Salmiya", "Hawalli", "Jabriya")
        // The path card shows the chosen governorate.
        assertEquals("Hawalli", text(R.id.tvQuickSearchDetails))
        tap(list, "Salmiya", R.id.tv_quick_search_title)
        level(R.string.toolbar_blocks, "Block 2", "Block 10")

        // With nothing listening, the request for the level above fails.
        Storage.serverURL = unreachable()
        main.onOptionsItemSelected(RoboMenuItem(android.R.id.home)) // the up arrow without a network: the level stays
        // The toolbar spinner going away marks the failed request as finished, so the reachable
        // server is only restored afterwards.
        waitFor { view<View>(R.id.spinnerToolbar).visibility != View.VISIBLE }
        Storage.serverURL = TestBackend.url
        // The same up arrow with the server back goes up one level from blocks to neighbourhoods,
        // which shows the failed attempt left the level unchanged.
        main.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        level(R.string.toolbar_neighborhoods, "Salmiya", "Hawalli", "Jabriya")
        assertEquals("Hawalli", text(R.id.tvQuickSearchDetails))
        tap(list, "Salmiya", R.id.tv_quick_search_title)
        level(R.string.toolbar_blocks, "Block 2", "Block 10")
        tap(list, "Block 2", R.id.tv_quick_search_title)
        level(R.string.toolbar_streets, "Salem Al-Mubarak Street")
        tap(list, "Salem Al-Mubarak Street", R.id.tv_quick_search_title)
        level(R.string.toolbar_parcels, "Parcel 12")
        // The path joins each chosen level with " - ".
        assertEquals("Hawalli - Salmiya - Block 2 - Salem Al-Mubarak Street", text(R.id.tvQuickSearchDetails))
        // The only parcel row, so the position does not depend on its title.
        tap(list, 0)
        waitForCallout("Parcel 12")
    }

    @Test
    fun theQuickSearchIconSelectsARowAndAFailedFirstLoadOffersReload() {
        launch()
        AdvanceSearchRepo.clearAdvanceSearch() // nothing loaded yet, as in a new process
        // With no active network reported, the failure is shown as having no internet.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Storage.serverURL = unreachable()
        tab(R.id.item_quick_search)
        val reload = view<View>(R.id.btnReload)
        // Both the reload button and the no-internet snackbar must appear.
        waitFor { reload.visibility == View.VISIBLE && snackbarText() == main.getString(R.string.txt_no_internet) }

        Storage.serverURL = TestBackend.url
        // A plain click is enough for the reload button, which has no gesture detector.
        reload.performClick()
        val list = list(R.id.RVAdvanceSearchList)
        // Six rows, one per governorate.
        waitFor { count(list) == 6 }
        assertEquals(View.GONE, reload.visibility)
        tap(list, 2, R.id.llIconContainer) // the place icon selects instead of drilling down
        // Position 2 is the third governorate in the order checked by the first quick-search test.
        waitForCallout("Farwaniya")
    }

    // endregion
    // region favorites

    private fun openFavorites(): RecyclerView {
        click(R.id.btnFavorites)
        // Checked straight after the click's settle: the screen shows before its list loads.
        assertTrue(shown(FavoritesFragment::class.java))
        return list(R.id.RVFavoritesList)
    }

    @Test
    fun favoritesListPagesFiltersAndTellsEmptyFromNoMatch() {
        launch()
        signIn()
        openFavorites()
        // A user with no favourites gets the empty-list message.
        waitFor { view<View>(R.id.tvEmptyList).visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.msg_empty_favorites), text(R.id.tvEmptyList))
        // Going back lets the next `openFavorites` build the list again from the server.
        main.onBackPressed()
        settle()

        // Twenty-one favourites, each nudged north by i/1000, so Place 1 sits at 29.301 and Place
        // 21 at 29.321. Each is stored straight through the task rather than through the screen.
        for (i in 1..21) answer { AddFavoritesTask("place-$i", "Place $i", 48.0, 29.3 + i / 1000.0).execute(it) }
        val list = openFavorites()
        // The first page holds 20 of the 21.
        waitFor { count(list) == 20 }
        // Newest first, so the last one added heads the list.
        assertEquals("Place 21", rows(list, R.id.favorite_title).first())
        // Scrolling far past the end reaches the bottom and asks for the next page, which adds the
        // 21st row.
        list.scrollBy(0, 100000)
        waitFor { count(list) == 21 }

        val filter = view<EditText>(R.id.etFavoritesFilter)
        filter.requestFocus()
        filter.setText("Place 2")
        // The filter acts after a pause, and 400 ms of simulated time lets it run.
        settle(400)
        // "Place 2" matches Place 2, 20 and 21, shown newest first.
        waitFor { rows(list, R.id.favorite_title) == listOf("Place 21", "Place 20", "Place 2") }
        filter.setText("Marina")
        settle(400)
        // A filter with no match shows its own message, which names the text typed.
        waitFor { view<View>(R.id.tvFilterNoResults).visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.msg_filter_no_results, "Marina"), text(R.id.tvFilterNoResults))
        // The empty-list message stays hidden, so no match is told apart from having no
        // favourites.
        assertEquals(View.GONE, view<View>(R.id.tvEmptyList).visibility)
        click(R.id.ibtnCancelFavoritesFilter)
        settle(400)
        // Cancelling brings back the unfiltered first page of 20 and shows the list again.
        waitFor { count(list) == 20 && list.visibility == View.VISIBLE }

        filter.setText("Place 1") // and the app left before the filter waits out its pause
        leaveTheApp()
        // The filter's pause runs out after the screen is destroyed, so this covers its callback
        // arriving with no view.
        settle(400)
    }

    private fun favoriteAction(list: RecyclerView, position: Int, action: Int) {
        // The row's options icon opens a PopupMenu.
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.iconOptions).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The shadow's listener is called with the menu item directly, as a touch on that item
        // would do.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(action))
        settle()
    }

    @Test
    fun aFavoriteIsRenamedAndDeletedFromItsMenuAndATapShowsItOnTheMap() {
        launch()
        signIn()
        answer { AddFavoritesTask("lm-avenues", "Shopping", 47.936, 29.3034).execute(it) }
        answer { AddFavoritesTask("prc-marina", "Marina", 48.076, 29.338).execute(it) }
        val list = openFavorites()
        // Newest first, so Marina, added second, comes before Shopping.
        waitFor { rows(list, R.id.favorite_title) == listOf("Marina", "Shopping") }

        // Edits position 0, which is Marina.
        favoriteAction(list, 0, R.id.edit)
        assertTrue(shown(FavoriteEditorFragment::class.java))
        assertEquals(main.getString(R.string.toolbar_edit_favorite), text(R.id.toolbarTitle))
        // The type chips are hidden when an existing favourite is edited.
        assertEquals(View.GONE, editor<View>(R.id.chipGroup).visibility)
        editor<EditText>(R.id.etFavoriteTitle).setText("Marina Mall")
        editor<View>(R.id.btnSavePlace).performClick()
        // The list comes back with the new title in the same place.
        waitFor { shown(FavoritesFragment::class.java) && rows(list, R.id.favorite_title) == listOf("Marina Mall", "Shopping") }

        // Deletes position 1, which is Shopping.
        favoriteAction(list, 1, R.id.delete)
        waitFor { count(list) == 1 }
        // The server itself now holds only the renamed favourite: an empty search over the default
        // extent, first page.
        assertEquals(listOf("Marina Mall"), titles(answer { FavoritesSearchTask().execute(MapFragment.defaultExtent, "", 0, false, it) }))

        // A plain click selects here, unlike the lists that react only to a touch gesture.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        waitForCallout("Marina Mall")
    }

    // endregion
    // region favorite editor

    /** The editor last opened (those opened before stay in the container, hidden). */
    private fun <T : View> editor(id: Int): T =
        main.supportFragmentManager.fragments.filterIsInstance<FavoriteEditorFragment>().last().requireView().findViewById(id)

    @Test
    fun theCalloutSaveAddsAFavoriteOrSetsHomeAskingBeforeReplacingIt() {
        launch()
        signIn()
        fun openEditor() {
            // The same parcel is selected each time the editor is opened.
            submit("90000412") // a parcel's PACI number selects it
            waitForCallout("Parcel 12")
            click(R.id.btnSave)
            assertTrue(shown(FavoriteEditorFragment::class.java))
            assertEquals(main.getString(R.string.toolbar_add_place), text(R.id.toolbarTitle))
        }
        openEditor()
        // The type chips show when a new place is added.
        assertEquals(View.VISIBLE, editor<View>(R.id.chipGroup).visibility)
        val title = editor<EditText>(R.id.etFavoriteTitle)
        // The title starts with the selected place's name.
        assertEquals("Parcel 12", title.text.toString())
        // A title of only spaces counts as empty and turns the save button off.
        title.setText(" ")
        assertFalse(editor<View>(R.id.btnSavePlace).isEnabled)
        title.setText("Marina")
        editor<View>(R.id.btnSavePlace).performClick()
        // The editor closes once the save is done.
        waitFor { !shown(FavoriteEditorFragment::class.java) }
        assertEquals(listOf("Marina"), titles(answer { FavoritesSearchTask().execute(MapFragment.defaultExtent, "", 0, false, it) }))

        fun saveAsHome() {
            openEditor()
            // The Home chip replaces the title with the home label.
            editor<View>(R.id.chipHome).performClick()
            assertEquals(main.getString(R.string.txt_home), editor<EditText>(R.id.etFavoriteTitle).text.toString())
            editor<View>(R.id.btnSavePlace).performClick()
        }
        saveAsHome()
        waitFor { !shown(FavoriteEditorFragment::class.java) }
        // Saving as Home makes a saved place, which the server lists as "Home".
        assertEquals(listOf("Home"), titles(answer { GetSavedPlacesTask().execute(null, it) }))

        saveAsHome()
        // A home already exists, so the second save asks before it replaces it.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(main.getString(R.string.dialog_update_place, main.getString(R.string.txt_home)),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming goes ahead with the replacement.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !shown(FavoriteEditorFragment::class.java) }
        // Still one Home, so the place was replaced and not added a second time.
        assertEquals(listOf("Home"), titles(answer { GetSavedPlacesTask().execute(null, it) }))
    }

    // endregion
    // region funerals

    private fun page(number: Int): View = main.supportFragmentManager.fragments.filterIsInstance<FuneralsPageFragment>()
        .single { it.isAdded && it.requireArguments().getInt("kuwaitfinder.funeralspagenumber") == number }.requireView()

    /**
     * The visible funeral titles on the page whose argument is `number`, which need not match the
     * pager position.
     */
    private fun funerals(number: Int) = rows(page(number).findViewById(R.id.RVFuneralsList), R.id.tv_funeral_title)

    private fun openFunerals(language: Language): ViewPager {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuwait")) // the days are Kuwait's
        // Passing the language to `splash` stores it before the main screen starts.
        launch(splash(language))
        tab(R.id.item_funerals)
        val pager = view<ViewPager>(R.id.funeralsPager)
        // The pager gets its adapter only once the funerals have loaded.
        waitFor { pager.adapter != null }
        // One more settle lets the pages attach and lay out their lists.
        settle()
        return pager
    }

    private fun tapDay(position: Int) {
        // A click on the day cell, which is expected to move the pager.
        view<RecyclerView>(R.id.calendarView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    @Test
    fun theDayStripAndThePagesMoveTogetherAndTheLocationButtonsSelectThePlace() {
        val pager = openFunerals(Language.English)
        val strip = view<RecyclerView>(R.id.calendarView)
        assertEquals(13, count(strip)) // today and 3 days each side, with the padding cells
        // Today's cell is position 6, and in English the pager position equals the strip position.
        assertEquals(6, pager.currentItem)
        // The strip marks the pager's day as selected.
        assertTrue(strip.findViewHolderForAdapterPosition(6)!!.itemView.isSelected)
        assertEquals(listOf("Abdullah Mohammed Al-Ali 78 years", "Fatima Ahmad Al-Saleh 85 years"), funerals(6))

        tapDay(7) // tomorrow
        assertEquals(7, pager.currentItem)
        // Moving to the next day shows its three funerals.
        assertEquals(3, funerals(7).size)
        // Moving the pager itself has to move the strip's selection too.
        pager.currentItem = 3
        settle()
        assertTrue(strip.findViewHolderForAdapterPosition(3)!!.itemView.isSelected)
        // Day 3 has no funerals and shows the empty message.
        assertEquals(View.VISIBLE, page(3).findViewById<View>(R.id.tvEmptyList).visibility)

        tapDay(6)
        page(6).findViewById<RecyclerView>(R.id.RVFuneralsList).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.containerLocationFemale).performClick()
        // The callout opens on that location, with "(women)" in its title.
        waitForCallout("Condolences of Abdullah Mohammed Al-Ali (women)")
    }

    @Test
    fun arabicFuneralPagesRunMirrored() {
        val pager = openFunerals(Language.Arabic)
        // Position 7 is still tomorrow, as in English.
        tapDay(7) // tomorrow
        // The pager runs the other way in Arabic, so strip cell 7 is pager position 12 − 7 = 5.
        assertEquals(5, pager.currentItem)
        // The page is found by its day argument 7, not by its pager position.
        assertEquals("خالد يوسف المطيري 64 سنة", funerals(7).last())
    }

    @Test
    fun afterAFailedFuneralsLoadAPullLoadsThem() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuwait"))
        launch()
        // The first funerals load fails with nothing listening.
        Storage.serverURL = unreachable()
        tab(R.id.item_funerals)
        // After the failure the screen asks for a pull.
        waitFor { view<View>(R.id.tvPullToRefresh).visibility == View.VISIBLE }
        val refresh = view<SwipeRefreshLayout>(R.id.swipeToRefreshFuneralsMain)
        // Pulling is allowed while the funerals are not loaded.
        assertTrue(refresh.isEnabled)

        Storage.serverURL = TestBackend.url
        // The pull runs against the working server.
        pull(refresh)
        val pager = view<ViewPager>(R.id.funeralsPager)
        waitFor { pager.adapter != null }
        settle()
        assertEquals(View.GONE, view<View>(R.id.tvPullToRefresh).visibility)
        // Once loaded, pulling is turned off again.
        assertFalse(refresh.isEnabled)
        // Today's page, number 6, holds its two funerals.
        assertEquals(2, funerals(6).size)
    }

    // endregion
    // region notifications

    @Test
    fun aNotificationOpensItsLinkRunsItsSearchOrShowsItsPlace() {
        launch()
        tab(R.id.item_menu)
        click(R.id.layoutNotifications)
        assertTrue(shown(NotificationsFragment::class.java))
        val list = list(R.id.RVNotificationsList)
        val all = listOf("Fireworks tonight", "Hospitals near you", "What's new", "Road works in Salmiya")
        // All four notifications, in the order the server gives them.
        waitFor { rows(list, R.id.tv_notification_title) == all }

        pull(view(R.id.swipeToRefreshNotifications))
        // Pulling again reloads the list; the wait lasts until the refresh ends.
        waitFor { !view<SwipeRefreshLayout>(R.id.swipeToRefreshNotifications).isRefreshing }
        // After the reload the list is the same, with nothing added twice.
        assertEquals(all, rows(list, R.id.tv_notification_title))

        tap(list, "What's new", R.id.tv_notification_title)
        // A link notification opens the link with a view intent instead of switching screens.
        val link = lastStarted()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(TestBackend.url + "pages/about", link.dataString)

        tap(list, "Fireworks tonight", R.id.tv_notification_title)
        // A place notification selects its place on the map.
        waitForCallout("Fireworks at Kuwait Towers")

        // Going back leaves the map for the next round.
        main.onBackPressed()
        tab(R.id.item_menu)
        click(R.id.layoutNotifications)
        // Each return to the screen loads the list again.
        waitFor { rows(list, R.id.tv_notification_title) == all }
        tap(list, "Hospitals near you", R.id.tv_notification_title)
        // A search notification puts its text in the search box and runs that search.
        assertEquals("Hospitals", view<SearchView>(R.id.searchView).query.toString())
        waitFor { count(list(R.id.RVsearchResultsList)) > 0 }
    }

    // endregion
    // region push topics

    private fun openTopics(): List<Switch> {
        tab(R.id.item_menu)
        click(R.id.layoutSettings)
        click(R.id.layoutPushNotifications)
        assertTrue(shown(PushNotificationsFragment::class.java))
        // Only rows that are laid out turn up here, as children, in their on-screen order.
        val list = list(R.id.RVNotificationTopicsToggles)
        // Reads the switch in each row, so the list must show every topic without scrolling.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<Switch>(R.id.switch_notification_toggle) }
    }

    @Test
    fun eachTopicSwitchSubscribesOrUnsubscribesAndIsLogged() {
        launch()
        val switches = openTopics()
        assertEquals(listOf("Events", "Road works", "Funerals"), switches.map { it.text.toString() })
        // The third topic starts switched off.
        assertEquals(listOf(true, true, false), switches.map { it.isChecked }) // as configured by default

        val messaging = FirebaseMessaging.getInstance()
        // Turns funerals on and events off.
        switches[2].performClick()
        switches[0].performClick()
        settle()
        // Each switch subscribes to or unsubscribes from its own topic.
        assertTrue("funerals" in messaging.subscribedTopics && "events" !in messaging.subscribedTopics)
        // Storage keeps the switch's state under the topic's name.
        assertEquals(true, Storage.notificationTopics["funerals"])
        waitFor {
            // Each change is logged on the server as an action name followed by the topic.
            TestBackend.server.records("logging/logaction").map { it["actionname"] + " " + it["actiontext"] }
                .containsAll(listOf("SubscribeToTopic funerals", "UnsubscribeFromTopic events"))
        }
    }

    @Test
    fun aTopicThatCannotBeSubscribedTurnsItsSwitchBackOff() {
        launch()
        // The stored configuration is turned into a JSON tree, so one field can be changed and
        // read back into the same type.
        val config = Gson().toJsonTree(Storage.config).asJsonObject
        // The third topic gets a name with a space, which the test expects the subscription to
        // refuse.
        config.getAsJsonObject("Notifications").getAsJsonArray("Topics")[2].asJsonObject.addProperty("Topic", "road works")
        Storage.config = Gson().fromJson(config, Configuration::class.java)
        // The third switch now stands for the renamed topic.
        val funerals = openTopics()[2]
        funerals.performClick()
        settle()
        // The refused subscription turns the switch back off.
        assertFalse(funerals.isChecked)
        // No state is stored for a topic that could not be subscribed.
        assertNull(Storage.notificationTopics["road works"])
    }

    // endregion
    // region menu

    @Test
    fun theMenuSignsInAndOutShowsTheUserOpensItsLinksAndHasTheFooter() {
        launch()
        tab(R.id.item_menu)
        assertTrue(shown(MenuFragment::class.java))
        // Before sign-in the name line shows the login title.
        assertEquals(main.getString(R.string.title_login), text(R.id.tvUserName))
        // The footer adds the application's version number after a fixed prefix.
        assertEquals("Kuwait Finder Release v" + KuwaitFinderApplication.instance.APP_VERSION, text(R.id.footerKFVersion))
        assertEquals("© Local sample data", text(R.id.footerKFCopyRights))

        val pages = TestBackend.url + "pages/"
        // Each menu entry opens its page under the backend's pages path, and the terms and privacy
        // pages carry the language as a query.
        mapOf(R.id.layoutHelp to "help", R.id.layoutAbout to "about", R.id.layoutRateUs to "store",
            R.id.layoutTerms to "terms?&language=en", R.id.layoutPrivacyPolicy to "privacy?view=app&language=en").forEach { (entry, page) ->
            click(entry)
            val opened = lastStarted()
            // Each entry hands its page to a view intent, outside the app.
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(pages + page, opened.dataString)
        }
        click(R.id.layoutFollow)
        // The follow-us sheet is found by its class's simple name, the same tag convention that
        // `shown` relies on.
        val sheet = main.supportFragmentManager.findFragmentByTag(FollowUsBottomSheetDialogFragment::class.java.simpleName)!!
        sheet.requireView().findViewById<View>(R.id.btnInstagramFollow).performClick()
        assertEquals(pages + "instagram", lastStarted().dataString)
        (sheet as FollowUsBottomSheetDialogFragment).dismiss()
        // Lets the sheet's dismissal finish before the next click.
        settle()

        click(R.id.layoutLoginToggle)
        // While signed out, the toggle opens the login screen.
        assertEquals(LoginActivity::class.java.name, lastStarted().component?.className)
        // The sign-in is completed directly instead of through that screen.
        signInWithGoogle("amal@example.com", "Amal")
        assertEquals("Amal", text(R.id.tvUserName))
        assertEquals("amal@example.com", text(R.id.tvEmail))
        // The icon beside the user's name is the Google icon, checked by the resource it was made
        // from.
        assertEquals(R.drawable.google_simple_icon, shadowOf(view<ImageView>(R.id.ivLoginTypeIcon).drawable).createdFromResId)
        // While signed in, the toggle offers logout.
        assertEquals(main.getString(R.string.title_logout), text(R.id.tvLoginToggleText))

        click(R.id.layoutLoginToggle)
        // Logging out brings back the login title and hides the email line.
        assertEquals(main.getString(R.string.title_login), text(R.id.tvUserName))
        assertEquals(View.GONE, view<View>(R.id.tvEmail).visibility)
        assertEquals(main.getString(R.string.title_login), text(R.id.tvLoginToggleText))
    }

    // endregion
    /** Signs in with a Google account, as the login screen does once Google's account chooser answers. */
    private fun signInWithGoogle(email: String, name: String) {
        // The options ask for an ID token and the email address, as a Google sign-in on the login
        // screen would.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(main.getString(R.string.default_web_client_id)).requestEmail().build()
        GoogleSignIn.getClient(main, options).signInIntent
        // The account is read from an intent that carries the email and display name.
        val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", email).putExtra("displayName", name)).result
        // Null until the callback runs; the callback sets the result of the Firebase sign-in.
        var done: Boolean? = null
        AccountManager.authenticateWithFirebase(account, LoginType.Google) { done = it }
        // Only a successful sign-in ends the wait.
        TestBackend.waitUntil { done == true }
        // Lets the changed user reach the menu's views.
        settle()
    }

    // region settings

    private class Exit : SecurityException()

    /** Runs [action], which ends the process; the end is stopped so that the test goes on. */
    private fun exits(action: () -> Unit) {
        /**
         * Saved so that the `finally` block can put it back whatever happens.
         */
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Leaving this empty allows every other check, so only exiting is stopped.
            override fun checkPermission(perm: Permission) {}
            // A call to System.exit asks this check first, and throwing here stops the JVM from
            // ending.
            override fun checkExit(status: Int) {
                throw Exit()
            }
        })
        try {
            action()
            // Getting here means the action returned without trying to exit, so the test fails.
            throw AssertionError("the app did not restart")
        } catch (e: Exit) {
        } finally {
            // Putting the old manager back keeps exits in later tests working as usual.
            System.setSecurityManager(before)
        }
    }

    @Test
    fun choosingArabicRestartsTheAppInArabic() {
        launch()
        tab(R.id.item_menu)
        click(R.id.layoutSettings)
        assertEquals(main.getString(R.string.english), text(R.id.tvLanguageCurrent))
        click(R.id.containerLanguage)
        // Item 1 of the language dialog is Arabic. The choice ends the process, which `exits`
        // stops.
        exits { choose(1) }
        val restart = lastStarted()
        assertEquals(SplashScreenActivity::class.java.name, restart.component?.className)
        // The restart intent goes to the splash screen with the language-change flag set.
        assertTrue(restart.getBooleanExtra("kuwaitfinderandroid.change.language", false))

        // The splash screen runs with that intent and then starts the main screen.
        Robolectric.buildActivity(SplashScreenActivity::class.java, restart).setup()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The intent the splash screen started is used instead of a fresh `splash()`, so the
        // stored Arabic choice stays.
        launch(lastStarted())
        tab(R.id.item_menu)
        click(R.id.layoutSettings)
        // The settings title and the current language now show in Arabic.
        assertEquals("الإعدادات", text(R.id.toolbarTitle))
        assertEquals("العربية", text(R.id.tvLanguageCurrent))
    }

    @Test
    fun settingsSwitchResultsToAListClearTheHistoryOfASignedInUserAndOpenTheirEntries() {
        launch()
        tab(R.id.item_menu)
        click(R.id.layoutSettings)
        // The history entry is hidden while no one is signed in.
        assertEquals(View.GONE, view<View>(R.id.containerHistory).visibility)
        assertEquals(main.getString(R.string.lbl_results_map), text(R.id.tvResultsPreferenceCurrent))
        click(R.id.containerResultsDisplay)
        // Item 1 of the results dialog shows results as a list.
        choose(1)
        assertEquals(main.getString(R.string.lbl_results_list), text(R.id.tvResultsPreferenceCurrent))
        // The choice is stored, not only shown.
        assertFalse(Storage.isResultsDisplayOnMap())

        signIn()
        // A search made while signed in is kept in that user's history.
        answer { SearchTask().execute(MapFragment.defaultExtent, "Marina", 0, false, it) }
        // Signing in brings the history entry back.
        assertEquals(View.VISIBLE, view<View>(R.id.containerHistory).visibility)
        fun history() = titles(answer { HistorySearchTask().execute(0, it) })
        assertEquals(listOf("Marina"), history())
        click(R.id.layoutClearHistory)
        // Confirming the dialog clears the history on the server.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // The server's history is polled until it is empty.
        TestBackend.waitUntil { history().isEmpty() }

        click(R.id.layoutRoutePreference)
        assertTrue(shown(RoutePreferenceFragment::class.java))
        main.onBackPressed()
        // Each back press returns from the entry to the settings screen.
        settle()
        click(R.id.layoutPushNotifications)
        assertTrue(shown(PushNotificationsFragment::class.java))
        main.onBackPressed()
        settle()
        assertTrue(shown(SettingsFragment::class.java))
    }

    // endregion
    // region history and categories

    private fun openSuggestions() = click(R.id.btnSearch)

    @Test
    fun historyPagesThroughTheSearchesAndATapSearchesAgain() {
        launch()
        signIn()
        // Twenty-one searches, the last being "Hospital", so the history runs past its first page.
        for (text in (1..20).map { "Street $it" } + "Hospital") answer { SearchTask().execute(MapFragment.defaultExtent, text, 0, false, it) }
        openSuggestions()
        val suggestions = list(R.id.RVautoCompleteList)
        // The last suggestion row opens the history.
        waitFor { rows(suggestions, R.id.auto_complete_title).lastOrNull() == main.getString(R.string.btn_view_history) }
        tap(suggestions, count(suggestions) - 1)
        assertTrue(shown(HistoryFragment::class.java))
        val list = list(R.id.RVHistoryList)
        waitFor { count(list) == 20 }
        // Newest first: Hospital, then the last street.
        assertEquals(listOf("Hospital", "Street 20"), rows(list, R.id.tv_history_title).take(2))
        // Scrolling to the end asks for the second page.
        list.scrollBy(0, 100000)
        waitFor { count(list) == 21 }

        tap(list, 0)
        // A history row fills the search box with its text and searches again.
        assertEquals("Hospital", view<SearchView>(R.id.searchView).query.toString())
        waitFor { count(list(R.id.RVsearchResultsList)) > 0 }
    }

    @Test
    fun categoriesAreGroupedAndATapRunsANearbySearch() {
        launch()
        openSuggestions()
        click(R.id.btnCatMore)
        assertTrue(shown(CategoriesFragment::class.java))
        val list = list(R.id.RVCategoriesList)
        // The list mixes header rows with category rows.
        waitFor { count(list) == 18 } // 11 categories under 7 headers
        // Header rows carry a category title and the other rows a sub-category title; the elvis
        // operator reads whichever the row holds.
        fun texts() = (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.tv_category_title)
            ?: list.getChildAt(it).findViewById(R.id.tv_sub_category_title)).text.toString() }
        // Each header is followed by its own categories.
        assertEquals(listOf("Health", "Hospitals", "Worship", "Mosques"), texts().take(4))

        // Position 1 is Hospitals, the first category under its header.
        tap(list, 1)
        // The category's name becomes the search text of a nearby search.
        assertEquals("Hospitals", view<SearchView>(R.id.searchView).query.toString())
        waitFor { count(list(R.id.RVsearchResultsList)) > 0 }
    }

    // endregion
    // region feedback

    private fun errorOf(id: Int) = view<TextInputLayout>(id).error?.toString()

    /**
     * The body of the last feedback the server received, or null if none arrived.
     */
    private fun sent(): Map<String, String>? = TestBackend.server.records("feedback/sendfeedback").lastOrNull()

    @Test
    fun generalFeedbackTakesATypeFromTheSheetAndIsSent() {
        launch()
        tab(R.id.item_menu)
        click(R.id.layoutFeedback)
        assertTrue(shown(FeedbackFragment::class.java))
        // General feedback does not show a selected-place card.
        assertEquals(View.GONE, view<View>(R.id.layoutSelectionCard).visibility)
        val type = view<EditText>(R.id.etFeedbackType)
        // The first type, Suggestion, is filled in once the types arrive.
        waitFor { type.text.toString() == "Suggestion" }

        type.performClick()
        settle()
        // Fails unless exactly one type sheet is open.
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<FeedbackTypeBottomSheetDialogFragment>().single()
        val types = sheet.requireView().findViewById<RecyclerView>(R.id.RVFeedbackTypes)
        // The checkbox holds the type's text, so the rows are read from it.
        assertEquals(listOf("Suggestion", "Technical problem", "Other"), rows(types, R.id.cbFeedbackType))
        // a row's holder reused for another row shows that row's state, and the chosen row stays chosen
        val first = types.findViewHolderForAdapterPosition(0)!!
        fun checked() = first.itemView.findViewById<CheckBox>(R.id.cbFeedbackType).isChecked
        assertTrue(checked())
        // Binding the first row's holder to position 2 must clear its check.
        types.adapter!!.bindViewHolder(first, 2)
        assertFalse(checked())
        types.adapter!!.bindViewHolder(first, 0)
        // Binding it back to position 0 checks it again, and binding alone does not choose a type
        // or close the sheet.
        assertTrue(checked() && sheet.isAdded)
        // Checking a row chooses that type.
        types.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cbFeedbackType).performClick()
        settle()
        assertEquals("Technical problem", type.text.toString())
        // The choice closes the sheet.
        assertFalse(sheet.isAdded)

        view<EditText>(R.id.etName).setText("Amal")
        view<EditText>(R.id.etContact).setText("amal@example.com")
        view<EditText>(R.id.etDescription).setText("The map does not load")
        click(R.id.btnSend)
        // After sending, the app goes back to the menu.
        waitFor { shown(MenuFragment::class.java) }
        val feedback = sent()!!
        assertEquals("Technical problem", feedback["feedbacktype"])
        assertEquals("Amal amal@example.com The map does not load",
            "${feedback["sendername"]} ${feedback["sendercontact"]} ${feedback["feedbackdescription"]}")
        // General feedback sends no place id; a missing id and an empty one both pass.
        assertEquals("", feedback["id"] ?: "")
    }

    @Test
    fun feedbackNeedsANameAValidContactAndADescription() {
        launch()
        tab(R.id.item_menu)
        // No settle follows, so the next click comes before the types arrive.
        view<View>(R.id.layoutFeedback).performClick()
        view<View>(R.id.btnSend).performClick() // before the types arrive
        // At that point the type is missing and is reported as required.
        assertEquals(main.getString(R.string.error_required_feedback_type), errorOf(R.id.tilFeedbackTypeContainer))
        waitFor { view<EditText>(R.id.etFeedbackType).text.isNotEmpty() }
        // The count before the invalid sends, to show that none of them reaches the server.
        val before = TestBackend.server.records("feedback/sendfeedback").size
        click(R.id.btnSend)
        // All three empty fields are reported together on one send.
        assertEquals(main.getString(R.string.error_required_name), errorOf(R.id.tilNameContainer))
        assertEquals(main.getString(R.string.error_required_contact), errorOf(R.id.tilContactContainer))
        assertEquals(main.getString(R.string.error_required_description), errorOf(R.id.tilDescriptionContainer))

        view<EditText>(R.id.etName).setText("Amal")
        view<EditText>(R.id.etDescription).setText("Wrong opening hours")
        // Text with "@" but no domain ending is rejected as an email.
        view<EditText>(R.id.etContact).setText("amal@example")
        click(R.id.btnSend)
        assertEquals(main.getString(R.string.error_invalid_email), errorOf(R.id.tilContactContainer))
        // Five digits are rejected as a phone number.
        view<EditText>(R.id.etContact).setText("12345")
        click(R.id.btnSend)
        assertEquals(main.getString(R.string.error_invalid_phone_number), errorOf(R.id.tilContactContainer))
        // Filling the name removes its error.
        assertFalse(view<TextInputLayout>(R.id.tilNameContainer).isErrorEnabled)
        // None of the invalid attempts was sent.
        assertEquals(before, TestBackend.server.records("feedback/sendfeedback").size)

        // A number with a plus and the country code is accepted.
        view<EditText>(R.id.etContact).setText("+96599999999")
        click(R.id.btnSend)
        waitFor { sent()?.get("sendercontact") == "+96599999999" }
    }

    @Test
    fun feedbackAboutASelectedPlaceShowsItAndSendsItsId() {
        launch()
        submit("90000412")
        waitForCallout("Parcel 12")
        click(R.id.btnFeedback)
        // Feedback about a selected place shows it in a card.
        assertEquals(View.VISIBLE, view<View>(R.id.layoutSelectionCard).visibility)
        assertEquals("Parcel 12", text(R.id.tvSelectedTitle))
        // For a place, the type starts as "Wrong location".
        waitFor { view<EditText>(R.id.etFeedbackType).text.toString() == "Wrong location" }
        view<EditText>(R.id.etName).setText("Amal")
        // A number starting with the 00 prefix is also accepted.
        view<EditText>(R.id.etContact).setText("0096599999999")
        view<EditText>(R.id.etDescription).setText("The parcel is one block further")
        click(R.id.btnSend)
        // The sent feedback carries the selected place's id.
        waitFor { sent()?.get("id") == "prc-marina" }
        assertEquals("Wrong location", sent()!!["feedbacktype"])
        // The place's x is sent too, compared to within 1e-6.
        assertEquals(48.066, sent()!!["x"]!!.toDouble(), 1e-6)
    }

    // endregion
    // region answers that cannot be used

    @Test
    fun answersThatCannotBeReadLeaveEachScreenEmptyOrSayingSo() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuwait"))
        launch()
        signIn()
        answer { AddFavoritesTask("lm-avenues", "Shopping", 47.936, 29.3034).execute(it) }
        // Has the server give `result` in place of its real answer, runs `start`, and waits until
        // the screen logs what it could not read.
        fun unreadable(result: String, start: () -> Unit) {
            val errors = TestBackend.errorsLogged()
            TestBackend.answering(result) {
                start()
                waitFor { TestBackend.errorsLogged() > errors } // the screen logs what it could not read
            }
            settle()
        }
        openSuggestions()
        // A list holding a single number cannot be read as categories, so the list stays empty.
        unreadable("[1]") { click(R.id.btnCatMore) }
        assertTrue(shown(CategoriesFragment::class.java))
        assertEquals(0, count(list(R.id.RVCategoriesList)))

        unreadable("[1]") { tab(R.id.item_funerals) }
        // Today's page stays empty.
        assertTrue(funerals(6).isEmpty())

        tab(R.id.item_menu)
        unreadable("[1]") { click(R.id.layoutFeedback) }
        // The feedback type stays blank.
        assertEquals("", view<EditText>(R.id.etFeedbackType).text.toString())

        main.onBackPressed()
        settle()
        tab(R.id.item_map)
        val favorites = openFavorites()
        waitFor { rows(favorites, R.id.favorite_title) == listOf("Shopping") }
        // The test expects this answer to the delete to be taken as a failure.
        unreadable("""{"Deleted": true}""") { favoriteAction(favorites, 0, R.id.delete) }
        // The failure is reported in the snackbar.
        assertEquals(main.getString(R.string.error_failed_favorite_delete), snackbarText())
        // The favourite stays in the list.
        assertEquals(1, count(favorites))
    }

    @Test
    fun aFuneralThatBeganOverAWeekAgoShowsOnTheDaysItStillCovers() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuwait"))
        launch()
        // One day is 24 × 3600 × 1000 = 86,400,000 ms.
        val day = 24 * 3600 * 1000L
        // The day `days` from now, formatted the way the server writes dates.
        fun date(days: Int) = Storage.serverDateFormat.format(Date(System.currentTimeMillis() + days * day))
        // A funeral that runs from eight days ago to tomorrow, starting before the days the strip
        // shows.
        val funeral = """[{"LateID": "fun-9", "TitleEnglish": "Salem Ali", "AgeDescriptionEnglish": "90 years",
            "MinimumDateFrom": "${date(-8)}", "MaximumDateTo": "${date(1)}",
            "Locations": {"10001": {"DateFrom": "${date(-8)}", "DateTo": "${date(1)}"}}}]"""
        TestBackend.answering(funeral) {
            tab(R.id.item_funerals)
            waitFor { view<ViewPager>(R.id.funeralsPager).adapter != null }
        }
        settle()
        // It still shows on today's page, since it covers that day.
        assertEquals(listOf("Salem Ali 90 years"), funerals(6))
    }

    @Test
    fun requestsThatFailAfterTheAppIsLeftShowNothing() {
        launch()
        signIn()
        submit("90000412")
        waitForCallout("Parcel 12")
        // The callout's save opens the editor.
        click(R.id.btnSave)
        editor<View>(R.id.chipHome).performClick()
        // Saving Home, with the request still waiting as the app is left.
        failingAfterLeaving { editor<View>(R.id.btnSavePlace).performClick() }

        // Each part starts with a fresh `launch`, because the one before left the app.
        launch()
        signIn()
        answer { AddFavoritesTask("lm-avenues", "Shopping", 47.936, 29.3034).execute(it) }
        val favorites = openFavorites()
        waitFor { count(favorites) == 1 }
        // Deleting with the request still waiting as the app is left.
        failingAfterLeaving { favoriteAction(favorites, 0, R.id.delete) }

        launch()
        signIn()
        answer { SearchTask().execute(MapFragment.defaultExtent, "Marina", 0, false, it) }
        tab(R.id.item_menu)
        click(R.id.layoutSettings)
        click(R.id.layoutClearHistory)
        failingAfterLeaving {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The settle lets the click reach the clear request before the app is left.
            settle() // the dialog hands the click on
        }

        launch()
        tab(R.id.item_menu)
        click(R.id.layoutFeedback)
        // Sending needs the types, so the test waits for them first.
        waitFor { view<EditText>(R.id.etFeedbackType).text.isNotEmpty() }
        view<EditText>(R.id.etName).setText("Amal")
        view<EditText>(R.id.etContact).setText("amal@example.com")
        view<EditText>(R.id.etDescription).setText("The map does not load")
        // Sending the feedback, still waiting as the app is left.
        failingAfterLeaving { view<View>(R.id.btnSend).performClick() }

        launch()
        // The funerals load itself is the request that is still waiting as the app is left.
        failingAfterLeaving { tab(R.id.item_funerals) }
    }

    // endregion
}
