/*
 * Drives the app end to end under Robolectric. Each test seeds Storage, grants location, feeds a
 * GPS fix and launches the splash screen with a place id. It then follows the started MainActivity
 * until the place's callout shows. From there, tests press navigate or directions and check the
 * routes list, the navigation fragment's texts, the HERE NavigationManager's state, the map, and
 * the notification with id 111. Time only moves when settle or fix idles the main looper. So each
 * UI step is followed by a settle or a TestBackend.waitUntil before its assertions.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.here.android.mpa.guidance.NavigationManager
import com.here.android.mpa.common.PositioningManager
import com.here.android.mpa.mapping.AndroidXMapFragment
import com.here.android.mpa.mapping.Map
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import kw.gov.paci.kuwaitfinderandroid.data.enums.AppTheme
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavigationMapSettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavigationOptionsBottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutePreferenceFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SafetyCameraOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SpeedOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.DirectionsHelper
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Navigation (issue 10) on the HERE stand-in: each job from a notification that opens Marina Mall
 * (48.066, 29.3436), with the device at Liberation Tower (47.9786, 29.3711), 9.0 km away.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class NavigationTest {
    /**
     * The application is read from RuntimeEnvironment on every access, so it is always the one
     * Robolectric made for the running test and is never cached from an earlier one.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * This is the shadow of the system LocationManager. Its setProviderEnabled and
     * simulateLocation calls are how tests switch GPS and network on or off and deliver fixes.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Only start() assigns this, so every test and helper that touches main must run after
     * start(), or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    @After
    fun stopGuidance() {
        // the SDK's managers are singletons that outlive the test's application
        NavigationManager.getInstance().stop()
        PositioningManager.getInstance().stop()
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs everything due by then, delayed
     * posts included. The default of 1000 ms matches the one-fix-a-second cadence; settle(60_000)
     * moves a whole minute.
     */
    private fun settle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A fix from the device's GPS, a second after the previous one (the stand-in asks for one a second). */
    private fun fix(x: Double, y: Double, speed: Float = 13.9f) {
        // Settling first puts each new fix at least a second after the previous one on the looper
        // clock.
        settle()
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // x is the longitude and y the latitude, the reverse of the usual lat,lon order. The
            // default speed of 13.9 m/s is 13.9 × 3.6 = 50.04 km/h, shown as 50.
            longitude = x; latitude = y; this.speed = speed; accuracy = 5f
            // The fix is stamped on both the wall clock and the elapsed-realtime clock, so a
            // freshness check on either clock sees it as current.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The last known location is set before the update is simulated. Code reading
        // getLastKnownLocation and code listening for updates therefore get the same fix.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        locations.simulateLocation(location)
        // idle runs the listeners queued by the simulated fix without moving the clock any
        // further.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The app started from a notification that opens the place, as the notification service sends it. */
    private fun start(x: Double = 47.9786, y: Double = 29.3711) {
        // A fixed ANDROID_ID gives the app the same device identifier on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "navigation-device")
        TestBackend.use()
        Storage.isFreshKF3Update = false // not the first start after an update, which empties the storage
        // These Storage values pin the language, theme and navigation preferences, so expected
        // strings such as "9.0 km", "Start" and "Stop" are English and stable. A test that needs
        // another value changes it after start() returns.
        Storage.saveLanguage(Language.English)
        Storage.saveFirstRun()
        Storage.setDisclaimerApproved(true)
        Storage.appTheme = AppTheme.DAY.name
        Storage.setAvoidHighways(false)
        Storage.setSpeedDisplayVisible(true)
        Storage.isSpeedWarningEnabled = false
        Storage.isVoiceInstructionMuted = false
        Storage.isHereTrafficLayerVisible = false
        // Permissions are granted and both providers enabled before the first fix, so the fix
        // arrives for an enabled provider that the app may read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The device's location is in place before any activity is created.
        fix(x, y)
        // The "id" extra carries the place's document id, as the notification does.
        val splash = Intent(app, SplashScreenActivity::class.java).putExtra("id", "lm-marina-mall")
        Robolectric.buildActivity(SplashScreenActivity::class.java, splash).setup()
        // The splash screen starts MainActivity on its own. waitUntil polls until Robolectric
        // records that start, and the recorded intent is then used to build MainActivity, so its
        // extras arrive intact.
        TestBackend.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The callout title turning into the place name shows that the place lookup has finished.
        // Later steps rely on btnNavigate and btnDirections being there.
        TestBackend.waitUntil { main.findViewById<TextView>(R.id.tvCalloutTitle).text.toString() == "Marina Mall" }
        settle()
    }

    /** The server's configuration with only these ways to navigate turned on. */
    private fun navigationBy(here: Boolean, google: Boolean, esri: Boolean) {
        // The regex replaces the whole NavigationBy object in the serialized config. [^}]* stops
        // at the first closing brace, so this assumes that object holds no nested object. If
        // Storage.config is null, Gson writes "null", nothing matches and config stays null.
        val json = Gson().toJson(Storage.config).replace(Regex("\"NavigationBy\":\\{[^}]*\\}"),
            "\"NavigationBy\":{\"HereMaps\":$here,\"GoogleMaps\":$google,\"EsriNavigator\":$esri}")
        // The Gson round trip keeps every other configuration value unchanged; the app reads the
        // new flags on the next navigate press.
        Storage.config = Gson().fromJson(json, Configuration::class.java)
    }

    /** Navigate from the callout, with only in-app navigation turned on. */
    private fun navigateInApp() {
        // With exactly one way enabled, the navigate button acts directly, here by opening the
        // in-app navigation screen. The first test shows that two enabled ways bring up a chooser
        // sheet instead.
        navigationBy(here = true, google = false, esri = false)
        click(main.window.decorView, R.id.btnNavigate)
    }

    private fun click(root: View, id: Int) {
        val view = root.findViewById<View>(id)
        // The message carries both flags, so a failure says whether the view was hidden or
        // disabled. performClick alone would fire on a hidden view.
        assertTrue("shown ${view.isShown}, enabled ${view.isEnabled}", view.isShown && view.isEnabled)
        view.performClick()
        settle()
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun shown(root: View, id: Int) = root.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Collects the texts of visible TextViews depth first. isShown also requires every ancestor to
     * be visible. Buttons are TextViews, so their labels are included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { texts(list.getChildAt(it)) }

    /** The navigation screen with its route overview. */
    private fun navigation(): View {
        // The fragment is looked up by its class's simple name as tag; the !! fails the test if
        // navigation never opened.
        val nav = main.supportFragmentManager.findFragmentByTag(NavFragment::class.java.simpleName)!!.requireView()
        // The route summary container becomes visible only once a route has been calculated and
        // shown.
        TestBackend.waitUntil { shown(nav, R.id.layoutDirectionsInfoContainer) }
        settle()
        return nav
    }

    private fun map(): Map {
        val nav = main.supportFragmentManager.findFragmentByTag(NavFragment::class.java.simpleName)!!
        // Reads the map of the child AndroidXMapFragment afresh on each call, so assertions see
        // its current center, zoom, tilt and scheme.
        return (nav.childFragmentManager.findFragmentById(R.id.mapFragment) as AndroidXMapFragment).map
    }

    /** Start, with the disclaimer already approved. */
    private fun startGuidance(nav: View) {
        // Goes straight to guidance without a dialog only while the disclaimer is approved, as
        // start() sets it.
        click(nav, R.id.btnNavigationAction)
        assertEquals("Stop", text(nav, R.id.btnNavigationAction))
    }

    /**
     * Returns the notification posted with id 111, or null when none is showing; tests use it to
     * tell whether guidance is running.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(111)

    @Test
    fun navigateOpensGoogleMapsAloneOrOffersTheEnabledWaysInASheet() {
        start()
        // With only Google Maps on, no sheet opens. The app starts a directions intent whose
        // destination is the place in lat,lon order, 29.3436,48.066.
        navigationBy(here = false, google = true, esri = false)
        click(main.window.decorView, R.id.btnNavigate)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=29.3436,48.066&travelmode=driving&dir_action=navigate",
            shadowOf(app).nextStartedActivity.dataString)

        // With two ways on, the sheet offers only the enabled ones, so the Google Maps button
        // stays hidden.
        navigationBy(here = true, google = false, esri = true)
        click(main.window.decorView, R.id.btnNavigate)
        val sheet = main.supportFragmentManager
            .findFragmentByTag(NavigationOptionsBottomSheetDialogFragment::class.java.simpleName)!!.requireView()
        assertTrue(shown(sheet, R.id.btnKuwaitFinder))
        assertFalse(shown(sheet, R.id.btnGoogleMaps))
        // The navigator's package is installed before the click, so the app finds it and addresses
        // the intent to that package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = main.getString(R.string.package_name_esri_navigator) })
        click(sheet, R.id.btnEsriNavigator)
        val navigator = shadowOf(app).nextStartedActivity
        assertEquals("arcgis-navigator://?stop=29.3436,48.066&navigate=true", navigator.dataString)
        assertEquals(main.getString(R.string.package_name_esri_navigator), navigator.`package`)
    }

    @Test
    fun theRoutesScreenListsFourRoutesByDurationAndARowOpensNavigationOnIt() {
        start()
        click(main.window.decorView, R.id.btnDirections)
        val routes = main.supportFragmentManager.findFragmentByTag(RoutesFragment::class.java.simpleName)!!.requireView()
        val list = routes.findViewById<RecyclerView>(R.id.RVRoutesList)
        // Rows are laid out asynchronously after the routes arrive, so the test waits for four
        // children rather than for the adapter.
        TestBackend.waitUntil { list.childCount == 4 }
        settle()
        // the direct line and the routes bending off it to either side, by 15 % and 30 % of its length
        assertEquals(listOf("9.0 km", "9.4 km", "9.4 km", "10.5 km"), rows(list).map { row -> row.first { it.endsWith(" km") } })
        // The expected durations match 50 km/h rounded to whole minutes. 9.0 km takes 10.8 min and
        // 9.4 km takes 11.28 min, both shown as 11. 10.5 km takes 12.6 min, shown as 13.
        assertEquals(listOf("11 min", "11 min", "11 min", "13 min"), rows(list).map { row -> row.first { it.endsWith(" min") } })
        // Every row must carry the traffic text and an arrival time shaped like h:mm, possibly
        // followed by more text.
        assertTrue(rows(list).all { "No delays" in it && it.any { t -> Regex("\\d+:\\d\\d.*").matches(t) } })

        val finger = list.getChildAt(3)
        val t = SystemClock.uptimeMillis()
        // A real down and up touch, 10 px into the fourth row, goes through the list's touch
        // handling rather than calling performClick on the row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, finger.top + 10f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, finger.top + 10f, 0))
        settle()
        val nav = navigation()
        // Navigation opens on the tapped row's route, the 10.5 km one, not on the shortest.
        assertEquals("10.5 km", text(nav, R.id.tvDistance))
        assertEquals("Start", text(nav, R.id.btnNavigationAction))
    }

    @Test
    fun aDeviceOutsideTheMapDataGetsNoRouteOnEitherScreen() {
        // With the device outside the map data, no route can be calculated from it to the place.
        start(55.27, 25.2) // abroad
        click(main.window.decorView, R.id.btnDirections)
        val routes = main.supportFragmentManager.findFragmentByTag(RoutesFragment::class.java.simpleName)!!.requireView()
        TestBackend.waitUntil { shown(routes, R.id.tvEmptyList) }
        assertTrue(shown(routes, R.id.ivEmptyIcon))
        assertEquals(0, routes.findViewById<RecyclerView>(R.id.RVRoutesList).adapter!!.itemCount)
        // The snackbar is held statically on MainActivity; its first visible text is the message.
        assertEquals(main.getString(R.string.error_route_unavailable), texts(MainActivity.snackbar.view).first())

        // Back to the map, then the place is reopened directly through its document id instead of
        // through the splash screen.
        main.onBackPressed()
        main.handlePassedInDocumentID("lm-marina-mall") // the place again
        TestBackend.waitUntil { main.findViewById<View>(R.id.btnNavigate).isShown }
        settle()
        navigateInApp()
        val nav = main.supportFragmentManager.findFragmentByTag(NavFragment::class.java.simpleName)!!.requireView()
        // On the navigation screen, the failure shows in the loading text and a toast, and the
        // route summary stays hidden.
        TestBackend.waitUntil { text(nav, R.id.tvLoadingRoutes) == main.getString(R.string.error_route_failed) }
        assertEquals(main.getString(R.string.error_route_unavailable), ShadowToast.getTextOfLatestToast())
        assertFalse(shown(nav, R.id.layoutDirectionsInfoContainer))
    }

    @Test
    fun theNavigationScreenShowsTheRouteAndGuidesToThePlace() {
        start()
        // Reset after start(), so the first Start press shows the disclaimer dialog.
        Storage.setDisclaimerApproved(false)
        navigateInApp()
        val nav = navigation()
        assertEquals("9.0 km", text(nav, R.id.tvDistance))
        assertEquals("11 min", text(nav, R.id.tvDuration))
        val directions = nav.findViewById<RecyclerView>(R.id.RVDirectionsList)
        // The direct route gives only two rows: the origin, and the destination with its distance.
        assertEquals(listOf(listOf("Current location"), listOf("Marina Mall", "9.0 km")), rows(directions))

        // a direction zooms the map to it
        directions.getChildAt(1).findViewById<View>(R.id.containerDirectionDescription).performClick()
        settle()
        // Selecting the destination row centers the map on the place's latitude, within 1e-9, at
        // zoom level 16 exactly.
        assertEquals(29.3436, map().center.latitude, 1e-9)
        assertEquals(16.0, map().zoomLevel, 0.0)

        click(nav, R.id.btnNavigationAction)
        val disclaimer = ShadowDialog.getLatestDialog()
        // The dialog shows the English disclaimer from the server configuration, matching the
        // language set in start().
        assertEquals(Storage.config!!.navigation!!.warningDisclaimer!!.english, disclaimer.findViewById<TextView>(R.id.tvDisclaimer).text.toString())
        disclaimer.findViewById<View>(R.id.btnGotIt).performClick()
        settle()
        assertEquals("Stop", text(nav, R.id.btnNavigationAction))
        assertEquals("Marina Mall", text(nav, R.id.tvDirectionTitle))
        assertEquals("9.0 km", text(nav, R.id.navigationToolbarDistance))
        assertNotNull(notification())

        // half way at 50 km/h
        fix(48.0223, 29.35735)
        // The fix is the midpoint of the two ends: (47.9786 + 48.066) / 2 = 48.0223 and (29.3711 +
        // 29.3436) / 2 = 29.35735. That leaves 4.5 km, about 5.4 min at 13.9 m/s, shown as 5 min.
        // No speed limit is known, so "--" is shown.
        assertEquals("4.5 km", text(nav, R.id.navigationToolbarDistance))
        assertEquals("4.5 km", text(nav, R.id.tvDistance))
        assertEquals("5 min", text(nav, R.id.tvDuration))
        assertEquals("50", text(nav, R.id.tvUserSpeed))
        assertEquals("--", text(nav, R.id.tvSpeedLimit))

        click(nav, R.id.btnNavigationAction) // Stop
        assertEquals("Start", text(nav, R.id.btnNavigationAction))
        // Stopping returns the SDK to IDLE and removes the notification. A second Start below
        // needs no disclaimer, because the approval was kept.
        assertEquals(NavigationManager.NavigationState.IDLE, NavigationManager.getInstance().runningState)
        assertNull(notification())

        startGuidance(nav) // approved once, no disclaimer again
        assertNotNull(notification())
        // A fix on the destination itself ends the trip.
        fix(48.066, 29.3436)
        assertEquals(main.getString(R.string.txt_destination_reached), text(nav, R.id.tvDirectionTitle))
        // Arrival starts MainActivity again; the following settle lets the notification's removal
        // run before it is checked.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        settle()
        assertNull(notification())
        assertTrue(Storage.isDestinationReached)
    }

    @Test
    fun switchingLocationOffDuringGuidanceReturnsToTheOverview() {
        start()
        navigateInApp()
        val nav = navigation()
        startGuidance(nav)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The providers-changed broadcast is sent explicitly, so the app's receiver runs once both
        // providers are off.
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        settle()
        assertEquals("Start", text(nav, R.id.btnNavigationAction))
        assertEquals(NavigationManager.NavigationState.IDLE, NavigationManager.getInstance().runningState)
        assertNull(notification())
        assertTrue(shown(nav, R.id.containerToolbarOverview))
    }

    @Test
    fun guidanceControlsVoiceTrafficGpsSignalHeadsUpAndOverview() {
        start()
        // Set after start() but before navigating, so guidance begins with the voice muted.
        Storage.isVoiceInstructionMuted = true
        navigateInApp()
        val nav = navigation()
        startGuidance(nav)
        // A lambda, so each call reads the SDK's current set of enabled audio events.
        val events = { NavigationManager.getInstance().enabledAudioEvents }
        // the kept mute applies once the voice is loaded; the toggle flips it and keeps it
        assertFalse(NavigationManager.AudioEvent.MANEUVER in events())
        click(nav, R.id.btnVoiceToggle)
        assertTrue(NavigationManager.AudioEvent.MANEUVER in events())
        assertFalse(Storage.isVoiceInstructionMuted)

        click(nav, R.id.btnTrafficToggle)
        assertTrue(Storage.isHereTrafficLayerVisible)
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(main, R.color.material_red), PorterDuff.Mode.SRC_ATOP),
            nav.findViewById<ImageView>(R.id.btnTrafficToggle).colorFilter)

        // the GPS fix lost (network still on) and back
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With the network provider still on, guidance keeps running and only the GPS indicator
        // appears.
        settle()
        assertEquals("Stop", text(nav, R.id.btnNavigationAction))
        assertTrue(shown(nav, R.id.btnGpsToggle))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Three seconds on the looper clock let the app's delayed updates run before the indicator
        // is expected to hide.
        settle(3000)
        assertFalse(shown(nav, R.id.btnGpsToggle))

        click(nav, R.id.btnHeadsUpToggle)
        assertTrue(shown(nav, R.id.layoutHeadsUpDisplay))
        assertEquals(View.INVISIBLE, nav.findViewById<View>(R.id.layoutMapDisplay).visibility)
        click(nav, R.id.btnFlipHeadsUp)
        // A scaleX of -1 mirrors the heads-up display horizontally.
        assertEquals(-1f, nav.findViewById<View>(R.id.layoutHeadsUpDisplay).scaleX, 0f)
        click(nav, R.id.btnCloseHUD)
        assertTrue(shown(nav, R.id.layoutMapDisplay))

        click(nav, R.id.btnOverview)
        // The overview stops the map from following the position and flattens the tilt to 0.
        // Resume restores road view and the 60° tilt.
        assertEquals(NavigationManager.MapUpdateMode.NONE, NavigationManager.getInstance().mapUpdateMode)
        assertEquals(0f, map().tilt, 0f)
        click(nav, R.id.btnNavigationResume)
        assertFalse(shown(nav, R.id.btnNavigationResume))
        assertEquals(NavigationManager.MapUpdateMode.ROADVIEW, NavigationManager.getInstance().mapUpdateMode)
        assertEquals(60f, map().tilt, 0f)
    }

    @Test
    fun aJamOnTheRouteOffersAFasterRouteThatCanBeTaken() {
        start()
        navigateInApp()
        val nav = navigation()
        startGuidance(nav)
        // A stationary fix near the start of the route, repeated after a minute of looper time,
        // makes the car look stuck in a jam.
        fix(47.99, 29.368, speed = 0f)
        settle(60_000)
        fix(47.99, 29.368, speed = 0f) // a minute stuck
        assertTrue(shown(nav, R.id.layoutFasterRoute))
        assertTrue(text(nav, R.id.btnAlternativeRoute).startsWith("Faster route ("))

        click(nav, R.id.btnAlternativeRoute)
        assertFalse(shown(nav, R.id.layoutFasterRoute))
        val next = NavigationManager.getInstance().nextManeuver!!
        // After the faster route is taken, the title is the text DirectionsHelper builds from the
        // SDK's next maneuver, so it no longer names the destination.
        assertEquals(DirectionsHelper.getDirectionText(main.resources, next.turn, next.action, next.nextRoadName), text(nav, R.id.tvDirectionTitle))
        assertTrue(text(nav, R.id.tvDirectionTitle) != "Marina Mall")
    }

    @Test
    fun theAutoThemeFollowsTheServersDayOrNight() {
        start()
        Storage.appTheme = AppTheme.AUTO.name
        // The day or night decision uses the hour in Asia/Kuwait: night is before 6 or from 18 on.
        val hour = ZonedDateTime.now(ZoneId.of("Asia/Kuwait")).hour
        val night = hour < 6 || hour >= 18
        navigateInApp()
        val nav = navigation()
        startGuidance(nav)
        // The night scheme is applied asynchronously, so the test waits only at night; by day the
        // day scheme is asserted at once.
        TestBackend.waitUntil { !night || map().mapScheme == "carnav.traffic.night" }
        assertEquals(if (night) "carnav.traffic.night" else Map.Scheme.CARNAV_TRAFFIC_DAY, map().mapScheme)
    }

    @Test
    fun navigationSettingsAreKeptAndUsedByTheNextRouteAndGuidance() {
        start()
        // Turned off first, so the switch below turns it on.
        Storage.setSafetyCameraWarningEnabled(false)
        // Finds a settings screen by its class's simple name, the tag each fragment is added
        // under.
        fun screen(tag: Class<*>) = main.supportFragmentManager.findFragmentByTag(tag.simpleName)!!.requireView()
        // The bottom menu item opens the menu, where the settings chain starts.
        main.findViewById<View>(R.id.item_menu).performClick()
        settle()
        click(screen(MenuFragment::class.java), R.id.layoutSettings)
        click(screen(SettingsFragment::class.java), R.id.layoutNavigationMapSettings)
        click(screen(NavigationMapSettingsFragment::class.java), R.id.btnNight)
        assertEquals(AppTheme.NIGHT.name, Storage.appTheme)
        main.onBackPressed()
        settle()
        click(screen(SettingsFragment::class.java), R.id.layoutRoutePreference)
        click(screen(RoutePreferenceFragment::class.java), R.id.switchAvoidHighways)
        assertTrue(Storage.isAvoidHighways())
        main.onBackPressed()
        settle()
        click(screen(SettingsFragment::class.java), R.id.layoutSpeedOptions)
        click(screen(SpeedOptionsFragment::class.java), R.id.switchDisplaySpeed)
        click(screen(SpeedOptionsFragment::class.java), R.id.switchSpeedWarning)
        assertFalse(Storage.isSpeedDisplayVisible())
        assertTrue(Storage.isSpeedWarningEnabled)
        main.onBackPressed()
        settle()
        click(screen(SettingsFragment::class.java), R.id.layoutSafetyCamera)
        click(screen(SafetyCameraOptionsFragment::class.java), R.id.switchSafetyCameraWarning)
        assertTrue(Storage.isSafetyCameraWarningEnabled())
        main.findViewById<View>(R.id.item_map).performClick() // back on the map, where the place is still selected
        settle()
        TestBackend.waitUntil { main.findViewById<View>(R.id.btnNavigate).isShown }
        settle()
        navigateInApp()
        val nav = navigation()
        assertEquals("9.4 km", text(nav, R.id.tvDistance)) // no highway: a bent route
        assertTrue(NavigationManager.AudioEvent.SAFETY_SPOT in NavigationManager.getInstance().enabledAudioEvents)
        startGuidance(nav)
        // The NIGHT theme chosen in settings gives the night scheme without any time check.
        assertEquals("carnav.traffic.night", map().mapScheme)
        // Turning the speed display switch off hides the speed container during guidance.
        assertFalse(shown(nav, R.id.containerSpeed))
        assertTrue(NavigationManager.getInstance().isSpeedWarningEnabled)
    }
}
