/*
 * Robolectric tests of the map inside MainActivity, against the local backend and real ArcGIS map
 * objects. setUp stores what the start screens would leave and loads the configuration from the
 * backend, optionally edited. openMap then starts MainActivity with no intent and waits until the
 * map is loaded and drawn. Tests drive the map with synthetic touches, buttons and bottom sheets,
 * then check layers, the three graphics overlays (0 search results, 1 selection, 2 saved places),
 * the visible area, the activity's view models and logged actions. Main-looper time passes only in
 * waitFor, tap, longPress, drag and explicit idles, and tearDown destroys the activity so it
 * cannot answer in the next test.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleFillSymbol
import com.google.gson.Gson
import com.google.gson.JsonObject
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.configuration.GetConfigurationTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.SavePlaceTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.data.enums.LayerType
import kw.gov.paci.kuwaitfinderandroid.data.repositories.IdentifyRepo
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.IdentifySearchItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.WhatIsHereFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The map screen (issue 9), from MainActivity's start on the local backend's data. */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    /**
     * Set by openMap; tearDown checks whether it is initialized, because a test that fails before
     * openMap leaves it unset.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each access, so it always refers to the current activity's map.
     */
    private val map get() = activity.findViewById<MapView>(R.id.esriMapView)
    /**
     * The cast fails if no fragment has the "MapFragment" tag.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag("MapFragment") as MapFragment
    /**
     * ViewModelProvider on the activity returns the same activity-scoped instance the screen uses,
     * so this is what the screen has selected.
     */
    private val selected get() = ViewModelProvider(activity)[SelectionViewModel::class.java].selectedItem
    /**
     * The current result list, or null before any search.
     */
    private val searchResults get() = ViewModelProvider(activity)[SearchViewModel::class.java].searchObserver.value
    private fun overlay(index: Int) = map.graphicsOverlays[index].graphics
    /**
     * x is the longitude and y the latitude.
     */
    private fun wgs(x: Double, y: Double) = Point(x, y, SpatialReferences.getWgs84())
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    /**
     * Throws if the sheet with that tag is not shown or has no view yet.
     */
    private fun sheet(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    private fun logged() = TestBackend.server.records("logging/logaction")

    @Before
    fun setUp() {
        // A fixed Android ID, so every test runs with the same device ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "map-test-device")
        TestBackend.use()
        // What the start screens leave before MainActivity: language chosen, first run done, the configuration.
        Storage.saveLanguage(Language.English)
        Storage.saveFirstRun()
        // The Digital base map is selected, so its labels are the visible ones when the map opens.
        Storage.setSelectedLayer(LayerType.Digital.name)
        Storage.isTrafficSelected = false
        IdentifyRepo.clearIdentify() // the repositories are objects: an earlier test's answer would select again
        // The default edit leaves the backend's configuration unchanged.
        loadConfig()
    }

    @After
    fun tearDown() {
        // the view models' data is static: a screen left running would go on answering this data in the next test
        if (::controller.isInitialized) controller.pause().stop().destroy()
        if (Storage.hasLoggedInUser()) AccountManager.logout()
    }

    /** GetConfigurationTask's answer read as SplashScreenActivity reads it, after [edit] on its JSON. */
    private fun loadConfig(edit: (JsonObject) -> Unit = {}) {
        // The task result is turned into a JSON tree, edited in place by `also`, and read back
        // into Configuration. Tests can therefore change any field by its JSON key, for example
        // removing Mapping.Layers.
        val json = Gson().toJsonTree(TestBackend.answer { GetConfigurationTask().execute(it) }.result).asJsonObject.also(edit)
        Storage.config = Gson().fromJson(json, Configuration::class.java)
    }

    /**
     * Follows Mapping, then Layers, then the given key.
     */
    private fun layerConfig(json: JsonObject, key: String) = json.getAsJsonObject("Mapping").getAsJsonObject("Layers").getAsJsonObject(key)

    /** Lets time pass on the main thread (gesture timeouts, debounces, layout) until [done]. */
    private fun waitFor(done: () -> Boolean) = TestBackend.waitUntil {
        // Each check of the condition first idles the main looper 50 ms, so the condition itself
        // moves time forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    /**
     * By default loading ends with four operational layers: two base maps and their two label
     * layers.
     */
    private fun openMap(loaded: () -> Boolean = { map.map.operationalLayers.size == 4 }) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A non-null visible area means the map view has been laid out and drawn.
        waitFor { map.visibleArea != null && map.map.loadStatus == LoadStatus.LOADED && loaded() }
        // 600 ms more lets steps posted after loading run before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * Submitted, as with the keyboard's search key.
     */
    private fun search(text: String) = view<SearchView>(R.id.searchView).setQuery(text, true)

    /**
     * All events of one gesture share its down time; the event time is the current uptime, so held
     * or delayed events carry their real duration.
     */
    private fun touch(down: Long, action: Int, x: Number, y: Number) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0)
        map.dispatchTouchEvent(event)
        // The event is recycled once dispatched.
        event.recycle()
    }

    private fun tap(p: android.graphics.Point) {
        // Down and up at the same instant, then 400 ms of idle, longer than the 300 ms double-tap
        // timeout, so the map's detector confirms a single tap.
        val down = SystemClock.uptimeMillis()
        touch(down, MotionEvent.ACTION_DOWN, p.x, p.y)
        touch(down, MotionEvent.ACTION_UP, p.x, p.y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun longPress(p: android.graphics.Point) {
        // The 700 ms held between down and up passes the long-press timeout while the finger is
        // down.
        val down = SystemClock.uptimeMillis()
        touch(down, MotionEvent.ACTION_DOWN, p.x, p.y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        touch(down, MotionEvent.ACTION_UP, p.x, p.y)
    }

    /**
     * Ten moves 10 ms apart, each a tenth of the way. From (500, 300) to (20, 300), for example, x
     * falls by 48 per step.
     */
    private fun drag(from: android.graphics.Point, to: android.graphics.Point) {
        val down = SystemClock.uptimeMillis()
        touch(down, MotionEvent.ACTION_DOWN, from.x, from.y)
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            touch(down, MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / 10f, from.y + (to.y - from.y) * i / 10f)
        }
        touch(down, MotionEvent.ACTION_UP, to.x, to.y)
    }

    /** The device's location, as the location service reports it, with permission and GPS on. */
    private fun putMeAt(x: Double, y: Double, course: Float = 0f, permitted: Boolean = true) {
        // permitted = false still turns location on and sends the fix, but grants nothing.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The shadow delivers the fix to registered listeners and keeps it as the last location;
        // the bearing stands for the course.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            longitude = x; latitude = y; bearing = course; time = System.currentTimeMillis()
        })
    }

    private fun savePlace(type: FeatureType, x: Double, y: Double) {
        // Asserting success stops the test here if the save fails.
        assertTrue(TestBackend.answer { SavePlaceTask(null, type, x, y).execute(it) }.isSuccessful)
    }

    /**
     * The failure message names the point that lies outside the visible area.
     */
    private fun assertInView(vararg points: Point) =
        points.forEach { assertTrue("$it off the map", GeometryEngine.contains(map.visibleArea, it)) }

    /**
     * Digital and its labels are vector tile layers, shown; Satellite and its labels are tiled
     * layers, hidden. The opened extent must cover the configured default without being much
     * larger.
     */
    @Test
    fun theMapOpensAtTheDefaultExtentWithTheConfiguredBaseMapsAndLabels() {
        openMap()
        assertEquals(mapOf(
            "Digital" to ("ArcGISVectorTiledLayer" to true), "Satellite" to ("ArcGISTiledLayer" to false),
            "LabelsDigital" to ("ArcGISVectorTiledLayer" to true), "LabelsSatellite" to ("ArcGISTiledLayer" to false)),
            map.map.operationalLayers.associate { it.id to (it.javaClass.simpleName to it.isVisible) })
        assertEquals(View.GONE, view<View>(R.id.spinnerMapLoading).visibility)
        assertEquals(View.GONE, view<View>(R.id.btnReloadMap).visibility)
        assertEquals(View.VISIBLE, map.visibility)
        val default = Storage.config!!.mapping!!.defaultMapExtent!!
        val shown = fragment.mapExtent
        val e = 1e-6
        // A 1e-6 tolerance lets the shown extent match the default at its edges.
        assertTrue(shown.xMin <= default.xMin + e && shown.yMin <= default.yMin + e && shown.xMax >= default.xMax - e && shown.yMax >= default.yMax - e)
        // The screen's aspect ratio rarely matches the default extent's, so only one axis fits
        // tightly. Requiring under 1.1 times the default size on at least one axis rules out a
        // zoomed-out map.
        assertTrue(shown.xMax - shown.xMin < 1.1 * (default.xMax - default.xMin) || shown.yMax - shown.yMin < 1.1 * (default.yMax - default.yMin))
    }

    /**
     * An unreachable Digital URL fails the first base map. The map is hidden, the reload button
     * shows, and no labels are added; reload tries again and fails again. Turning traffic on then
     * slots it between the base maps and the remaining labels.
     */
    @Test
    fun aBaseMapThatFailsShowsTheReloadButtonWhichRetriesIt() {
        // The Digital URL has no usable host, so that layer fails to load.
        loadConfig { layerConfig(it, "DigitalMapEnglish").addProperty("URL", "no-host/arcgis/rest/services/Digital_EN/VectorTileServer") }
        // Waits for the failure instead of for four layers, which never arrive here.
        openMap { map.map.operationalLayers[0].loadStatus == LoadStatus.FAILED_TO_LOAD }
        val reload = view<Button>(R.id.btnReloadMap)
        assertEquals(View.VISIBLE, reload.visibility)
        assertEquals(View.GONE, map.visibility)
        assertEquals(View.GONE, view<View>(R.id.spinnerMapLoading).visibility)
        // Labels of a failed base map are not added.
        assertFalse(map.map.operationalLayers.any { it.id == LayerType.LabelsDigital.name })

        reload.performClick()
        // The retry starts at once, shows the spinner and disables and hides the button.
        assertEquals(LoadStatus.LOADING, map.map.operationalLayers[0].loadStatus)
        assertEquals(View.VISIBLE, view<View>(R.id.spinnerMapLoading).visibility)
        assertFalse(reload.isEnabled || reload.visibility == View.VISIBLE)
        // Idling lets the retry finish, failing again, after which the button is back.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoadStatus.FAILED_TO_LOAD, map.map.operationalLayers[0].loadStatus)
        assertTrue(reload.isEnabled && reload.visibility == View.VISIBLE)

        // traffic goes above both base maps, with only one label layer there
        view<View>(R.id.btnLayersToggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        sheet("MapSettingsBottomSheetDialogFragment").findViewById<ImageButton>(R.id.ibtnTraffic).performClick()
        waitFor { map.map.operationalLayers.any { it.id == "Traffic" } }
        // Four layers: the failed Digital labels are still missing.
        assertEquals(listOf("Digital", "Satellite", "Traffic", "LabelsSatellite"), map.map.operationalLayers.map { it.id })
    }

    @Test
    fun aConfigurationWithoutBaseMapsOpensAnEmptyMap() {
        loadConfig { it.getAsJsonObject("Mapping").remove("Layers") }
        // No layer is expected, so the load wait needs no layer condition.
        openMap { true }
        assertTrue(map.map.operationalLayers.isEmpty())
        assertTrue(fragment.isVisible)
    }

    /**
     * Satellite shows only Satellite and its labels; traffic is added when turned on and removed,
     * not hidden, when turned off. Each change is logged, in order.
     */
    @Test
    fun theSettingsSheetSwitchesToSatelliteAndTurnsTrafficOnAndOffLoggingEach() {
        openMap()
        // Records already logged are skipped, so only this test's actions are compared.
        val before = logged().size
        view<View>(R.id.btnLayersToggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = sheet("MapSettingsBottomSheetDialogFragment")
        // Digital, the stored layer, is the one marked in the sheet.
        assertTrue(settings.findViewById<Button>(R.id.btnDigital).isSelected)

        settings.findViewById<Button>(R.id.btnSatellite).performClick()
        assertEquals(LayerType.Satellite.name, Storage.getSelectedLayer())
        assertEquals(setOf("Satellite", "LabelsSatellite"), map.map.operationalLayers.filter { it.isVisible }.map { it.id }.toSet())
        waitFor { logged().size >= before + 1 } // each log is sent on its own: wait for one before the next

        val traffic = settings.findViewById<ImageButton>(R.id.ibtnTraffic)
        traffic.performClick()
        // Waits both for the stored setting and for the second log.
        waitFor { Storage.isTrafficSelected && logged().size >= before + 2 }
        assertTrue(map.map.operationalLayers.single { it.id == "Traffic" }.isVisible)
        traffic.performClick()
        waitFor { !Storage.isTrafficSelected }
        // Turning traffic off removes its layer from the map.
        assertFalse(map.map.operationalLayers.any { it.id == "Traffic" })

        val actions = listOf("SwitchMap" to "Satellite (Tiled)", "ToggleTraffic" to "On", "ToggleTraffic" to "Off")
        waitFor { logged().size >= before + 3 }
        // The three logs arrive in the order of the taps: satellite, traffic on, traffic off.
        assertEquals(actions, logged().drop(before).map { it["actionname"] to it["actiontext"] })
    }

    /**
     * A traffic layer with an unreachable URL fails, shows a toast, clears the stored choice and
     * greys the traffic label.
     */
    @Test
    fun aTrafficLayerThatFailsTurnsTrafficOffWithAMessage() {
        loadConfig { layerConfig(it, "Traffic").addProperty("URL", "no-host/arcgis/rest/services/Traffic/MapServer") }
        openMap()
        view<View>(R.id.btnLayersToggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = sheet("MapSettingsBottomSheetDialogFragment")
        settings.findViewById<ImageButton>(R.id.ibtnTraffic).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.error_traffic_layer), ShadowToast.getTextOfLatestToast())
        assertFalse(Storage.isTrafficSelected)
        // The greyed label uses the platform's darker gray.
        assertEquals(activity.getColor(android.R.color.darker_gray), settings.findViewById<TextView>(R.id.tvTraffic).currentTextColor)
    }

    /**
     * Results are drawn in order as points and zoomed to. Panning runs a new search for the new
     * extent; a search with nothing in view finds its result where it is and zooms there.
     */
    @Test
    fun searchResultsAreDrawnAndZoomedToAndPanningSearchesTheNewExtent() {
        openMap()
        search("Hawalli")
        // More than one graphic means the results are drawn.
        waitFor { overlay(0).size > 1 }
        val found = searchResults!!
        // Graphics follow the result list's order, one point per result at its x and y.
        assertEquals(found.map { it.x to it.y }, overlay(0).map { (it.geometry as Point).let { p -> p.x to p.y } })
        assertInView(*found.map { wgs(it.x!!, it.y!!) }.toTypedArray())
        assertTrue("Jabriya Intermediate School" in found.map { it.titleEnglish })

        // drag the Scientific Center to the left edge: Jabriya, to the west, leaves the map
        val center = found.first { it.titleEnglish == "Scientific Center" }
        // The Scientific Center is dragged to 20 px from the left edge at mid height, moving the
        // map east.
        drag(map.locationToScreen(wgs(center.x!!, center.y!!)), android.graphics.Point(20, map.height / 2))
        // Compared by identity: the new search replaces the list object.
        waitFor { searchResults !== found }
        val titles = searchResults!!.map { it.titleEnglish }
        assertTrue("Scientific Center" in titles && "Jabriya Intermediate School" !in titles)
        // The overlay is redrawn to match the new results.
        assertEquals(searchResults!!.size, overlay(0).size)

        search("Avenues") // nothing of the kind in view: found where it is, and zoomed to
        waitFor { searchResults?.map { it.titleEnglish } == listOf("The Avenues") }
        // 47.936, 29.3034 are The Avenues' coordinates.
        waitFor { GeometryEngine.contains(map.visibleArea, wgs(47.936, 29.3034)) }
    }

    /**
     * Tapping a result's graphic selects it and draws it in the selection overlay. A tap on empty
     * map clears the selection but keeps the results drawn.
     */
    @Test
    fun tappingAResultSelectsItAndTappingEmptyMapClearsTheSelection() {
        openMap()
        search("Hospital")
        waitFor { overlay(0).size > 1 }
        val hospital = searchResults!!.first { it.titleEnglish == "Mubarak Al-Kabeer Hospital" }
        tap(map.locationToScreen(wgs(hospital.x!!, hospital.y!!)))
        // The selection overlay fills once the tapped result is selected.
        waitFor { selected?.ID == hospital.ID && overlay(1).isNotEmpty() }

        // The point is taken again, because selecting may have moved the map.
        val there = map.locationToScreen(wgs(hospital.x!!, hospital.y!!))
        // 60 px to the left is clear of the hospital's graphic.
        tap(android.graphics.Point(there.x - 60, there.y))
        waitFor { selected == null }
        assertTrue(overlay(1).isEmpty())
        assertEquals(searchResults!!.size, overlay(0).size)
    }

    /**
     * A long press asks the backend what is there, selects an IdentifySearchItem and draws its pin
     * and shape, but leaves the scale unchanged.
     */
    @Test
    fun aLongPressIdentifiesThePlaceThereAndDrawsItWithoutZooming() {
        openMap()
        // The scale before the press, to show no zoom happens.
        val scale = map.mapScale
        longPress(map.locationToScreen(wgs(47.9689, 29.2266)))
        // Two graphics: the identified shape and the pin.
        waitFor { overlay(1).size == 2 }
        val item = selected
        assertTrue(item is IdentifySearchItem)
        assertEquals("Kuwait International Airport", item!!.titleEnglish)
        assertTrue(overlay(1).any { it.symbol is PictureMarkerSymbol })
        // A relative tolerance of 1e-9 of the scale means unchanged.
        assertEquals(scale, map.mapScale, scale * 1e-9)
    }

    @Test
    fun aLongPressWithoutInternetOnlySaysSo() {
        openMap()
        // A null active network makes the device look offline before the press.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        longPress(map.locationToScreen(wgs(47.9689, 29.2266)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(activity.getString(R.string.txt_no_internet),
            MainActivity.snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // Nothing is selected while offline.
        assertNull(selected)
    }

    /**
     * A PACI number with a single result selects it. The parcel is drawn as a filled polygon with
     * a pin and zoomed to so that it fills much of the view.
     */
    @Test
    fun aSelectedParcelIsDrawnWithItsPinAndShapeAndZoomedTo() {
        openMap()
        search("90000204") // the civil ID of the Grand Mosque's parcel: one result, selected at once
        waitFor { overlay(1).size == 2 }
        assertEquals("prc-grand-mosque", selected!!.ID)
        val shape = overlay(1).single { it.geometry is Polygon }
        assertTrue(shape.symbol is SimpleFillSymbol)
        assertTrue(overlay(1).any { it.geometry is Point && it.symbol == null }) // the pin, from the overlay's renderer
        // The parcel's bounds in degrees: 0.003 wide, 0.002 high.
        val parcel = Envelope(47.984, 29.377, 47.987, 29.379, SpatialReferences.getWgs84())
        assertTrue(GeometryEngine.contains(map.visibleArea, parcel))
        // Zoomed close: the shown width must stay under 20 × 0.003 = 0.06 degrees.
        assertTrue(fragment.mapExtent.let { it.xMax - it.xMin } < 20 * (parcel.xMax - parcel.xMin))
    }

    /**
     * Saved Home and Work places get their buttons and icons in overlay 2. Tapping the Work icon
     * selects it without zooming; the Home button selects Home and zooms in.
     */
    @Test
    fun savedPlacesShowTheirIconsAndButtonsAndOpenFromBoth() {
        // Signing in first, so the places are saved for this user and fetched when the map opens.
        TestBackend.signInAsGuest()
        savePlace(FeatureType.HOME, 47.658, 29.338)
        savePlace(FeatureType.WORK, 48.13, 29.082)
        openMap()
        waitFor { view<View>(R.id.btnHome).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view<View>(R.id.btnWork).visibility)
        // No parking was saved, so its button stays hidden.
        assertEquals(View.GONE, view<View>(R.id.btnParking).visibility)
        // Each saved place's graphic carries its type in the TYPE attribute.
        assertEquals(setOf("Home", "Work"), overlay(2).map { it.attributes["TYPE"] }.toSet())

        // the work icon tapped on the map opens it where the map is
        val scale = map.mapScale
        tap(map.locationToScreen(wgs(48.13, 29.082)))
        waitFor { selected?.featureType == "Work" && overlay(1).isNotEmpty() }
        // Each button's tag holds its place's ID.
        assertEquals(view<View>(R.id.btnWork).tag, selected!!.ID)
        assertEquals(scale, map.mapScale, scale * 1e-9)

        // the home button opens home and zooms to it
        view<View>(R.id.btnHome).performClick()
        waitFor { selected?.featureType == "Home" && overlay(1).isNotEmpty() }
        assertEquals(view<View>(R.id.btnHome).tag, selected!!.ID)
        assertInView(wgs(47.658, 29.338))
        // Zoomed in at least 100 times closer than before.
        assertTrue(map.mapScale < scale / 100)
    }

    /**
     * Location display recenters on the fix. The mode button switches to compass navigation,
     * rotating the map to the 30° course and counter-rotating the compass; the compass turns the
     * map north, and the mode button returns to recenter.
     */
    @Test
    fun myLocationIsShownAndTheButtonsSwitchItsModeAndTurnTheMapNorth() {
        // Set before opening so permission is granted and location is on at start.
        putMeAt(48.0, 29.37, course = 30f)
        openMap()
        // A second fix after opening reaches the location display the map has started.
        putMeAt(48.0, 29.37, course = 30f)
        waitFor { map.locationDisplay.isShowLocation }
        assertEquals(48.0, GPSLocationManager.esriX!!, 1e-6)
        assertEquals(LocationDisplay.AutoPanMode.RECENTER, map.locationDisplay.autoPanMode)
        val me = map.locationToScreen(wgs(48.0, 29.37))
        // Recentered: the location is at the map's horizontal centre, within 1 px.
        assertEquals(map.width / 2f, me.x.toFloat(), 1f)

        val mode = view<ImageButton>(R.id.btnLocationMode)
        val compass = view<ImageButton>(R.id.btnCompass)
        mode.performClick()
        assertEquals(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION, map.locationDisplay.autoPanMode)
        // The map turns by the course, 30 degrees.
        assertEquals(30.0, map.mapRotation, 1e-9)
        assertEquals(View.VISIBLE, compass.visibility)
        // The compass icon turns the other way, -30 degrees.
        assertEquals(-30f, compass.rotation)

        compass.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.0, map.mapRotation, 1e-9)
        // Back north, the compass icon is upright again.
        assertEquals(0f, compass.rotation)
        mode.performClick()
        assertEquals(LocationDisplay.AutoPanMode.RECENTER, map.locationDisplay.autoPanMode)
    }

    /**
     * Without permission the location display stays off and permission is asked. Once granted,
     * notifications are asked next and the location shows, recentered.
     */
    @Test
    fun withoutPermissionTheMapAsksForItAndShowsMyLocationOnceGranted() {
        // Location is on and a fix is sent, but nothing is granted.
        putMeAt(48.0, 29.37, permitted = false)
        openMap()
        assertFalse(map.locationDisplay.isStarted)
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not answer permission requests, so the grant result is delivered by
        // hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // then notifications, which need the user's leave from Android 13 on
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        waitFor { map.locationDisplay.isShowLocation }
        assertEquals(LocationDisplay.AutoPanMode.RECENTER, map.locationDisplay.autoPanMode)
    }

    /** Taps the location dot and returns the sheet that opens. */
    private fun openMyLocationSheet(): View {
        // The location display's point on the map, turned into screen pixels and tapped.
        tap(map.locationToScreen(map.locationDisplay.mapLocation))
        return sheet("CurrentLocationBottomSheetDialogFragment")
    }

    /**
     * Dismissed sheets are removed, so a null lookup means closed.
     */
    private fun sheetIsClosed() = activity.supportFragmentManager.findFragmentByTag("CurrentLocationBottomSheetDialogFragment") == null

    /**
     * Sharing builds a link to the location and closes the sheet; Cancel closes it without
     * selecting anything. An answer without a link logs an error and starts nothing.
     */
    @Test
    fun tappingMyLocationOpensItsSheetWhichSharesItOrCancels() {
        putMeAt(48.066, 29.3436)
        openMap()
        putMeAt(48.066, 29.3436)
        waitFor { map.locationDisplay.isShowLocation }

        // Share reaches the backend before anything starts, so the wait below polls for it.
        openMyLocationSheet().findViewById<View>(R.id.btnShareCurrentLocation).performClick()
        var shared: Intent? = null
        // The first activity started is kept, because nextStartedActivity hands each one out only
        // once.
        waitFor { shadowOf(activity).nextStartedActivity?.also { shared = it } != null }
        val text = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link is the backend's base URL without its trailing slash, followed by
        // /share?id=loc.
        assertTrue(text, text.startsWith(TestBackend.url.trimEnd('/')) && "/share?id=loc" in text)
        assertTrue(sheetIsClosed())

        openMyLocationSheet().findViewById<View>(R.id.btnCancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sheetIsClosed())
        assertNull(selected)

        // The count before, so the wait ends on a new error only.
        val errors = TestBackend.errorsLogged()
        TestBackend.answering("""{"Link": null}""") { // an answer that is no link shares nothing
            openMyLocationSheet().findViewById<View>(R.id.btnShareCurrentLocation).performClick()
            waitFor { TestBackend.errorsLogged() > errors }
        }
        // Nothing was started for the linkless answer.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Locate Address identifies what lies at the current location and selects it; Add Parking
     * saves a parking spot there, which gets its button and icon.
     */
    @Test
    fun myLocationSheetLocatesTheAddressHereAndAddsParkingHere() {
        // Signed in first, so adding parking saves directly without opening the login.
        TestBackend.signInAsGuest()
        putMeAt(48.066, 29.3436) // Marina Mall
        openMap()
        putMeAt(48.066, 29.3436)
        waitFor { map.locationDisplay.isShowLocation }

        openMyLocationSheet().findViewById<View>(R.id.btnLocateAddress).performClick()
        waitFor { selected != null }
        assertEquals("Marina Mall", selected!!.titleEnglish)
        // The sheet closes once it has acted.
        assertTrue(sheetIsClosed())

        openMyLocationSheet().findViewById<View>(R.id.btnAddParking).performClick()
        waitFor { view<View>(R.id.btnParking).visibility == View.VISIBLE }
        // Exactly one saved-parking graphic, found by its TYPE attribute.
        val parking: Graphic = overlay(2).single { it.attributes["TYPE"] == FeatureType.SAVED_PARKING.value }
        // It is at the device's longitude.
        assertEquals(48.066, (parking.geometry as Point).x, 1e-6)
    }

    /**
     * Info on a parcel opens What Is Here. An empty answer shows the empty text and hides the
     * list; the real answer lists three flats, and tapping the second selects it on the map.
     */
    @Test
    fun whatIsHereListsThePlacesOfAParcelAndARowSelectsIt() {
        openMap()
        search("90000515") // Parcel 15 on Baghdad Street
        // The parcel is selected once its single result arrives.
        waitFor { selected?.ID == "prc-baghdad-15" }
        val info = view<Button>(R.id.btnInfo)
        assertEquals(View.VISIBLE, info.visibility)
        // the screen opened last, as each opening adds one
        fun <T : View> whatIsHere(id: Int) = activity.supportFragmentManager.fragments.filterIsInstance<WhatIsHereFragment>().last().requireView().findViewById<T>(id)
        TestBackend.answering("[]") { // nothing there: the screen says so
            info.performClick()
            waitFor { whatIsHere<View>(R.id.tvEmptyList).visibility == View.VISIBLE }
        }
        // With nothing to list, the list is hidden.
        assertEquals(View.GONE, whatIsHere<View>(R.id.RVWhatIsHereList).visibility)
        activity.onBackPressed()
        // Back shows the map again, with the Info button.
        waitFor { info.isShown }
        info.performClick()

        val list = whatIsHere<RecyclerView>(R.id.RVWhatIsHereList)
        // Waits until all three rows are laid out, since the view holders are read next.
        waitFor { list.adapter?.itemCount == 3 && (0..2).all { list.findViewHolderForAdapterPosition(it) != null } }
        // The second row, Flat 2.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(listOf("Flat 1", "Flat 2", "Flat 3"), (0..2).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.search_result_title).text.toString() })
        val down = SystemClock.uptimeMillis()
        // Down and up at the same instant on the row's centre, as a tap for the list's gesture
        // detector.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, it, row.left + row.width / 2f, row.top + row.height / 2f, 0))
        }
        // The tapped flat is selected and drawn.
        waitFor { selected?.ID == "unit-baghdad-15-2" && overlay(1).isNotEmpty() }
        // The map screen is shown again after the selection.
        assertFalse(fragment.isHidden)
    }
}
