/*
 * Robolectric tests that run the app's request tasks and repositories against the local
 * TestBackend, then check what the server recorded and what each repository published. Each test
 * class's setUp calls useBackend, which stores the configuration in Storage.config. Later tasks
 * and repositories read settings such as the page size from it, and the tests take the map extent
 * from it. Task results come through the TestBackend answer helper as OperationResult objects.
 * Repository results come through LiveData.after, which waits for the next publication. Tests that
 * need an account call TestBackend.signInAsGuest, and the first class logs out after each test.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.location.Location
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.google.gson.Gson
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.configuration.GetConfigurationTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.AddFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.DeleteFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.UpdateFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.feedback.GetTypesFeedbackTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.feedback.SendFeedbackTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.GPSLoggingTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.CategoriesSearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.DocumentSearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.FuneralsSearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.SearchTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.share.GetURLShareTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.share.ShareCurrentLocationTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.ClearHistoryTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.RemoveSavedPlaceTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.SavePlaceTask
import kw.gov.paci.kuwaitfinderandroid.TestBackend.answer
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType
import kw.gov.paci.kuwaitfinderandroid.data.repositories.AdvanceSearchRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.AutoCompleteRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.FavoritesRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.HistoryRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.IdentifyRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.NotificationsRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.SavedPlacesRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.SearchRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.ShapeRepo
import kw.gov.paci.kuwaitfinderandroid.data.repositories.WhatIsHereRepo
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.feedbackTaskResults.FeedbackTypeItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.CategoriesSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FuneralItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.NotificationItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kwfinder.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Reads the RESULT_ARRAY entry and casts it unchecked to List<T>. Because of erasure, a wrong
 * element type is only detected as a ClassCastException when an element is used, not at this cast.
 */
private inline fun <reified T : Any> OperationResult.items(): List<T> =
    getResult<T>(OperationResult.RESULT_ARRAY) as List<T>

/** Points the app at the local backend and loads the configuration as the splash screen does; gives its default extent. */
private fun useBackend(): MapExtent {
    // Must run before the configuration task so that the task's request goes to the local backend.
    TestBackend.use()
    // The configuration is kept in Storage.config, the same place the rest of the app reads it
    // from, so repositories and tasks in these tests see the backend's page size and layers.
    Storage.config = answer { GetConfigurationTask().execute(it) }.getResult<Configuration>(OperationResult.RESULT_OBJECT) as Configuration
    // If the configuration lacks mapping or a default extent, these non-null assertions throw, and
    // setUp fails every test in the class.
    return Storage.config!!.mapping!!.defaultMapExtent!!
}

/** Runs [request] and returns what a repository publishes next (also when it publishes the same value). */
private fun <T> LiveData<T>.after(request: () -> Unit): T? {
    // Counts publications instead of comparing values, because LiveData calls its observers on
    // every set even when the value is equal, and callers rely on seeing such repeats.
    var updates = 0
    val observer = Observer<T> { updates++ }
    // If the LiveData already holds a value, observeForever delivers it at once. That is why the
    // baseline is taken on the next line, after registering, so the old value is not mistaken for
    // the answer.
    observeForever(observer)
    val seen = updates
    try {
        request()
        // Returns only after at least one publication that arrived after the request started.
        TestBackend.waitUntil { updates > seen }
    } finally {
        // Runs in finally so that the observer is removed even when the request or the wait
        // throws. This keeps observers from piling up on a repository's LiveData across calls.
        removeObserver(observer)
    }
    // Returns the value current at this point, which is the latest one if several publications
    // arrived.
    return value
}

/**
 * x is longitude and y is latitude, the same order the tasks take their x and y arguments.
 */
private fun location(x: Double, y: Double) = Location("gps").apply { longitude = x; latitude = y }

/**
 * Returns the document's items as getResultOfDynamicTypes builds them, so callers can check each
 * item's class (NotificationItem, FuneralItem.LocationData).
 */
private fun document(id: String) = answer { DocumentSearchTask(id).execute(it) }.getResultOfDynamicTypes()

/** The tasks the screens and helpers run themselves, against the local backend. */
@RunWith(RobolectricTestRunner::class)
class RequestTasksTest {
    // Default extent from the configuration, refreshed before each test.
    private lateinit var kuwait: MapExtent

    @Before
    fun setUp() {
        kuwait = useBackend()
    }

    @After
    fun tearDown() {
        // Logs out only when a user is stored, so that a sign-in from one test does not carry into
        // the next.
        if (Storage.hasLoggedInUser()) AccountManager.logout()
    }

    @Test
    fun configurationHoldsWhatTheMapAndStartReadFromIt() {
        val config = Storage.config!!
        assertTrue(config.version!!.enabled)
        assertFalse(config.version!!.isUnderMaintenance)
        assertEquals(20, config.search!!.pageSize)
        // The point 47.98, 29.37 must lie strictly inside the default extent on both axes.
        assertTrue(kuwait.xMin < 47.98 && 47.98 < kuwait.xMax && kuwait.yMin < 29.37 && 29.37 < kuwait.yMax)
        for (name in listOf(Configuration.DIGITAL_MAP_ARABIC, Configuration.DIGITAL_MAP_ENGLISH,
                Configuration.SATELLITE_MAP_ARABIC, Configuration.SATELLITE_MAP_ENGLISH)) {
            // Each of the four base map layers must exist, and the next assertion requires a
            // services URL, labels, and a tiled or vector type.
            val layer = config.mapping!!.layers!![name]!!
            assertTrue(name, layer.URL.contains("services") && layer.labels != null &&
                    layer.mapType in listOf(Configuration.TILED_MAP, Configuration.VECTOR_MAP))
        }
        assertTrue(config.isTrafficEnabled)
        assertTrue(config.notifications!!.topics!!.isNotEmpty())
        // the menu appends "&language=" to the privacy policy link and "?&language=" to the terms link
        assertTrue(config.miscellaneous!!.privacyPolicyURL.contains("?"))
        assertFalse(config.miscellaneous!!.termsURL.contains("?"))
    }

    @Test
    fun feedbackTypesAndFeedbackReachTheServerAsTyped() {
        // true asks for the place types and false for the general ones. "Wrong location" must
        // appear only in the first list.
        val placeTypes = answer { GetTypesFeedbackTask(true).execute(it) }.items<FeedbackTypeItem>()
        val generalTypes = answer { GetTypesFeedbackTask(false).execute(it) }.items<FeedbackTypeItem>()
        assertTrue(placeTypes.any { it.typeNameEnglish == "Wrong location" })
        assertTrue(generalTypes.none { it.typeNameEnglish == "Wrong location" })

        // Arabic text and the characters the query itself uses, encrypted as the app sends them
        val type = placeTypes[0].typeNameArabic!!
        val text = "الرصيف مغلق & parking = 100% full + more?"
        val sent = answer { SendFeedbackTask("سارة", "sara+kw@example.com", type, text, "lm-marina-mall", 48.066, 29.3436).execute(it) }
        assertTrue(sent.isSuccessful)
        // last() takes the most recent request to this endpoint. The server keeps fields as
        // strings, so 48.066 is compared as "48.066".
        val got = TestBackend.server.records("feedback/sendfeedback").last()
        assertEquals(listOf("سارة", "sara+kw@example.com", type, text, "lm-marina-mall", "48.066", "29.3436", "3.1.9"),
            listOf("sendername", "sendercontact", "feedbacktype", "feedbackdescription", "id", "x", "y", "callerversion").map { got[it] })
        // The time the server recorded, parsed back, must equal the result's requestTime, so the
        // result carries the time the request was sent.
        assertEquals(DateManager.getDateFromString(got["requesttime"]!!), sent.requestTime)
    }

    @Test
    fun signingInSendsTheDeviceTokenAndErrorsActionsAndPositionsAreLogged() {
        Storage.deviceToken = "token-of-this-phone"
        Storage.storeUserData("user-with-token", "Tester", LoginType.Email)
        // the token is marked as sent once the server answers true
        TestBackend.waitUntil { Storage.deviceToken == "###token-of-this-phone###" }
        // Filters by userid, since other requests to the same endpoint may already be recorded.
        val device = TestBackend.server.records("device/updatedeviceinfo").last { it["userid"] == "user-with-token" }
        assertEquals(listOf("token-of-this-phone", "Android", "Email"),
            listOf("notificationtoken", "devicetype", "userlogintype").map { device[it] })

        // These four calls pass empty or no callbacks. The test checks them only through what the
        // server records.
        KuwaitFinderApplication.instance.logError(IllegalStateException("no route found"))
        ActionLoggingTask(ActionType.Map.name, ActionName.ToggleTraffic.name, "On").execute { }
        // Speed is 10 m/s. The logged "36" follows from 10 × 3.6 = 36 km/h, and the bearing of 90
        // comes back as heading "90".
        GPSLocationManager.setLastKnownLocation(location(47.99, 29.37).apply { speed = 10f; bearing = 90f })
        GPSLoggingTask().execute { }
        // Waits until all three logs are recorded, in whatever order they arrive.
        TestBackend.waitUntil {
            TestBackend.server.records("logging/loggps").any { it["speed"] == "36" && it["heading"] == "90" } &&
            TestBackend.server.records("logging/logerror").any {
                it["errormessage"] == "no route found" && it["errortype"] == "java.lang.IllegalStateException" } &&
            TestBackend.server.records("logging/logaction").any {
                it["actiontype"] == "Map" && it["actionname"] == "ToggleTraffic" && it["actiontext"] == "On" }
        }
    }

    @Test
    fun anAcceptedLinkOfTheGuestClearsItsStoredId() {
        // Returns the guest's id, which is stored again below before activation.
        val guest = TestBackend.signInAsGuest()
        val email = "data.registration@example.kw"
        AccountManager.registerWithServer(email) { }
        // Waits until the server has issued a code for this address. That code is passed to
        // activation.
        TestBackend.waitUntil { Server.lastCode(email) != null }
        // the sign-in paths keep the guest id until user/link answers true
        Storage.storeAnonymousID(guest)
        var activated: Boolean? = null
        AccountManager.activateWithServer(email, Server.lastCode(email)!!) { activated = it }
        // Waits for both the callback and the cleared id, so the assertion cannot run before the
        // stored id is removed.
        TestBackend.waitUntil { activated != null && Storage.anonymousID == null }
        assertEquals(true, activated)
    }

    @Test
    fun anActivationAnswerThatIsNoTokenFailsTheActivation() {
        var activated: Boolean? = null
        // For this block the backend answers with a Token that is not a string. The callback must
        // get false instead of the activation throwing.
        TestBackend.answering("""{"Token": "not a string"}""") {
            AccountManager.activateWithServer("sara@example.com", "1234") { activated = it }
            TestBackend.waitUntil { activated != null }
        }
        assertEquals(false, activated)
    }

    @Test
    fun aFavoriteIsAddedRenamedAndDeleted() {
        TestBackend.signInAsGuest()
        val list = FavoritesRepo.initFavoritesResult()
        // Each call fetches page 0 with an empty filter and returns the list the repository
        // publishes.
        val favorites = { list.after { FavoritesRepo.getFavoritesResult(kuwait, 0, "") { } }!! }
        assertTrue(answer { AddFavoritesTask("lm-marina-mall", "Marina", 48.066, 29.3436).execute(it) }.isSuccessful)
        // A second add with the same id fails and carries an error message, and only one favorite
        // is listed afterwards.
        val again = answer { AddFavoritesTask("lm-marina-mall", "Marina again", 48.066, 29.3436).execute(it) }
        assertFalse(again.isSuccessful)
        assertNotNull(again.error!!.errorMessage)
        val added = favorites().single()
        assertEquals(FeatureType.FAVORITE.value, added.featureType)

        // Renaming changes the English title the list shows, and deleting answers a Boolean true.
        assertTrue(answer { UpdateFavoritesTask(added.ID!!, "Marina Mall").execute(it) }.isSuccessful)
        assertEquals(listOf("Marina Mall"), favorites().map { it.titleEnglish })
        assertEquals(true, answer { DeleteFavoritesTask(added.ID!!).execute(it) }.result as Boolean)
        assertTrue(favorites().isEmpty())
    }

    @Test
    fun homeAndParkingAreSavedListedAndRemoved() {
        TestBackend.signInAsGuest()
        // The parking save below takes no coordinates, so the last known location must be set
        // first.
        GPSLocationManager.setLastKnownLocation(location(47.9906, 29.3792))
        val saved = { SavedPlacesRepo.initSavedPlaceRepo().after { SavedPlacesRepo.getSavedPlaces(null) }!! }
        assertEquals(true, answer { SavePlaceTask("lm-scientific-center", FeatureType.HOME, 48.0911, 29.3442).execute(it) }.result as Boolean)
        // parking is saved where the phone is
        assertEquals(true, answer { SavePlaceTask(null, FeatureType.SAVED_PARKING).execute(it) }.result as Boolean)
        // Keyed by featureType, so each saved kind can appear only once in the map.
        val places = saved().associateBy { it.featureType }
        assertEquals(setOf("Home", "Saved Parking"), places.keys)
        // Compared with what GPSLocationManager reports for the set location.
        assertEquals(listOf(GPSLocationManager.locationX, GPSLocationManager.locationY),
            listOf(places["Saved Parking"]!!.x, places["Saved Parking"]!!.y))

        // After removing parking, only Home is left.
        assertEquals(true, answer { RemoveSavedPlaceTask(places["Saved Parking"]!!.ID!!).execute(it) }.result as Boolean)
        assertEquals(listOf("Home"), saved().map { it.featureType })
    }

    @Test
    fun searchesAreKeptInHistoryUntilCleared() {
        TestBackend.signInAsGuest()
        val list = HistoryRepo.initHistoryResult()
        val history = { list.after { HistoryRepo.getHistoryResult(0) { } }!!.map { it.titleEnglish } }
        // Each search, run with the false flag, is added to the guest's history.
        answer { SearchTask().execute(kuwait, "Marina", 0, false, it) }
        answer { SearchTask().execute(kuwait, "Avenues", 0, false, it) }
        // Newest first: Avenues, searched after Marina, is listed first.
        assertEquals(listOf("Avenues", "Marina"), history())
        assertNotNull(answer { ClearHistoryTask().execute(it) }.result)
        assertEquals(listOf<String>(), history())
    }

    @Test
    fun sharedLinksOpenTheirPlaceAgain() {
        // the link's id is what the splash screen reads from a deep link and opens as a document
        val link = answer { GetURLShareTask("lm-kuwait-towers", 48.0031, 29.3894).execute(it) }.result as String
        // The link's id query parameter resolves to exactly one item.
        assertEquals("Kuwait Towers", document(Uri.parse(link).getQueryParameter("id")!!).single().titleEnglish)

        GPSLocationManager.setLastKnownLocation(location(47.9786, 29.3711))
        // Shares the last known location set on the line above, and the shared document carries
        // the same coordinates.
        val here = answer { ShareCurrentLocationTask().execute(it) }.result as String
        val shared = document(Uri.parse(here).getQueryParameter("id")!!).single()
        assertEquals(listOf(GPSLocationManager.locationX, GPSLocationManager.locationY), listOf(shared.x, shared.y))
        // An event id opens as a NotificationItem.
        assertTrue(document("ev-park-market").single() is NotificationItem)
    }

    @Test
    fun funeralsCarryTheirPlacesForTheDaysShown() {
        // Taken before the request, so a funeral ending during the test still counts as active.
        val now = Date()
        val funerals = answer { FuneralsSearchTask().execute(kuwait, it) }.items<FuneralItem>()
        // active only
        assertTrue(funerals.isNotEmpty() && funerals.none { DateManager.getDateFromString(it.maximumDateTo).before(now) })
        // Keeps the male location of each funeral. Funerals without one are dropped.
        val men = funerals.mapNotNull { it.locations?.get(FuneralItem.LOCATION_MALE) }
        // a place's button shows on the days between its DateFrom and DateTo
        assertTrue(men.any { !DateManager.getDateFromString(it.dateFrom!!).after(now) && !DateManager.getDateFromString(it.dateTo!!).before(now) })
        // men is not empty here, since any() on the line above passed, so index 0 exists.
        assertTrue(document(men[0].ID!!).single() is FuneralItem.LocationData)
    }
}

/** The repositories behind the map and list screens turn the backend's answers into items. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private lateinit var kuwait: MapExtent

    @Before
    fun setUp() {
        // Same setup as the first class: backend, configuration and default extent.
        kuwait = useBackend()
    }

    @Test
    fun searchPagesThroughTheResultsWithinTheMapExtent() {
        val data = SearchRepo.initSearchResult()
        var ended = false
        // Offset 0 asks for the first page. The callback runs only when the last page has been
        // reached.
        val first = data.after { SearchRepo.getSearchResult(kuwait, "Hawalli", 0) { ended = true } }!!
        // A full first page holds the configured page size, 20 in this configuration.
        assertEquals(Storage.config!!.search!!.pageSize, first.size)
        assertFalse(ended)
        // the next page starts where the list ends; a short page is the last one
        val all = data.after { SearchRepo.getSearchResult(kuwait, "Hawalli", first.size) { ended = true } }!!
        assertTrue(ended && all.size in 21..39)
        // No ID repeats across the joined pages.
        assertEquals(all.size, all.map { it.ID }.toSet().size)
        // each item gets the class of its FeatureType (an event is a NotificationItem)
        assertTrue(all.any { it is NotificationItem } && all.any { it is SearchItem && it.featureType == "Parcel" })

        // A smaller extent filters the same text: Marina Mall falls inside it and the school does
        // not.
        val salmiya = MapExtent(48.05, 48.11, 29.325, 29.355)
        val inSalmiya = data.after { SearchRepo.getSearchResult(salmiya, "Hawalli", 0) { } }!!.map { it.titleEnglish }
        assertTrue("Marina Mall" in inSalmiya && "Jabriya Intermediate School" !in inSalmiya)
    }

    @Test
    fun aRefusedSearchKeepsTheLoadedPagesAndClearsANewList() {
        // The task refuses empty text with this message instead of sending the search.
        val refused = answer { SearchTask().execute(kuwait, "", 0, false, it) }
        assertFalse(refused.isSuccessful)
        assertEquals("Type something to search for", refused.error!!.errorMessage)

        val data = SearchRepo.initSearchResult()
        val loaded = data.after { SearchRepo.getSearchResult(kuwait, "Hawalli", 0) { } }!!
        // A refused search at a nonzero offset republishes the same list object already loaded.
        assertSame(loaded, data.after { SearchRepo.getSearchResult(kuwait, "", loaded.size) { } })
        // A refused search at offset 0 publishes null.
        assertNull(data.after { SearchRepo.getSearchResult(kuwait, "", 0) { } })
    }

    @Test
    fun aCategoryRunsANearbySearchOrderedByDistance() {
        val categories = answer { CategoriesSearchTask().execute(it) }.items<CategoriesSearchItem>()
        // the categories screen groups them under their DetailsEnglish
        val hospitals = categories.groupBy { it.detailsEnglish }["Health"]!!.single()
        // Distances are measured from this location.
        GPSLocationManager.setLastKnownLocation(location(48.076, 29.338))
        val found = SearchRepo.initSearchResult().after {
            // The true argument runs the nearby search for the category's title.
            SearchRepo.getSearchResult(kuwait, hospitals.titleEnglish!!, 0, true) { }
        }!!.map { it as SearchItem }
        assertTrue(found.size > 1 && found.all { it.subTypeEnglish == "Hospital" })
        // distances from where the phone is
        assertTrue(found.all { it.distance >= 0 })
        // The distances equal their sorted copy, so results come nearest first.
        assertEquals(found.map { it.distance }.sorted(), found.map { it.distance })
    }

    @Test
    fun autocompleteSuggestsCategoriesAndPlaces() {
        val suggestions = AutoCompleteRepo.initAutoCompleteResult().after {
            // The partial text "hosp" must match both a category and a landmark.
            AutoCompleteRepo.getAutoCompleteResult(kuwait, "hosp")
        }!!
        assertTrue(suggestions.any { it.featureType == FeatureType.CATEGORY.value && it.titleEnglish == "Hospitals" })
        assertTrue(suggestions.any { it.featureType == FeatureType.LANDMARK.value && it.titleEnglish == "Al-Amiri Hospital" })
        // a row without a source would be taken for the history link
        assertTrue(suggestions.all { it.resultSource != null && it.ID != null })
    }

    @Test
    fun identifyFindsThePlaceAtAPointItsParcelAndTheirShapes() {
        val found = IdentifyRepo.initIdentify().after {
            IdentifyRepo.identifyPoint(48.066, 29.3436, null, 5000.0, kuwait)
        }!!
        // the first item is the one selected
        assertEquals("Marina Mall", found[0].titleEnglish)
        // Exactly one parcel comes with the identified items.
        val parcel = found.single { it.featureType == FeatureType.PARCEL.value }
        // a parcel whose civil ID starts with 9 opens what is here
        assertTrue(parcel.civilID.toString().startsWith("9"))
        val here = WhatIsHereRepo.initWhatIsHere().after {
            // The parcel's civil ID is passed as a string, with page 0.
            WhatIsHereRepo.getWhatIsHere(kuwait, parcel.civilID.toString(), 0) { }
        }!!
        assertTrue(here.any { it.titleEnglish == "Marina Mall" })

        // the shapes as the map draws them
        val shape = { id: String ->
            val item = ShapeRepo.initGetShape().after { ShapeRepo.getShape(id) }!!
            Geometry.fromJson(Gson().toJson(item.shapeJSON), SpatialReferences.getWgs84()).geometryType
        }
        assertEquals(GeometryType.POINT, shape(found[0].ID!!))
        assertEquals(GeometryType.POLYGON, shape(parcel.ID!!))
        assertEquals(GeometryType.POLYLINE, shape("st-salem-almubarak"))
    }

    @Test
    fun quickSearchGoesFromGovernorateDownToParcel() {
        val data = AdvanceSearchRepo.initAdvanceSearch()
        // Publishes one level of the quick search for the given type and names.
        val level = { type: FeatureType, gov: String, nhood: String, block: String, street: String ->
            data.after { AdvanceSearchRepo.getAdvanceSearchResult(gov, nhood, block, street, type, kuwait) }!!
        }
        // each level is asked for with the names the quick search screen takes from the chosen item
        val gov = level(FeatureType.GOVERNORATE, "", "", "", "").single { it.titleEnglish == "Hawalli" }
        val nhoods = level(FeatureType.NEIGHBORHOOD, gov.governorateEnglish!!, "", "", "")
        // The Arabic and English governorate names give the same neighborhood IDs.
        assertEquals(nhoods.map { it.ID }, level(FeatureType.NEIGHBORHOOD, gov.governorateArabic!!, "", "", "").map { it.ID })
        val nhood = nhoods.single { it.titleEnglish == "Salmiya" }
        val block = level(FeatureType.BLOCK, nhood.governorateEnglish!!, nhood.neighborhoodEnglish!!, "", "")
            .single { it.titleEnglish == "Block 2" }
        // Block 2 has exactly one street, which leads to a single parcel.
        val street = level(FeatureType.STREET, block.governorateEnglish!!, block.neighborhoodEnglish!!, block.blockEnglish!!, "").single()
        val parcels = level(FeatureType.PARCEL, street.governorateEnglish!!, street.neighborhoodEnglish!!,
            street.blockEnglish!!, street.streetEnglish!!)
        assertEquals(listOf("Parcel 12"), parcels.map { it.titleEnglish })
        assertTrue(parcels[0].civilID != null)
    }

    @Test
    fun aSuccessWithoutAResultClearsOrEmptiesEachListInsteadOfFailing() {
        TestBackend.signInAsGuest()
        // Every request in this block is answered with a null result.
        TestBackend.answering("null") {
            // The advance search, autocomplete and shape repositories publish null.
            assertNull(AdvanceSearchRepo.initAdvanceSearch().after {
                AdvanceSearchRepo.getAdvanceSearchResult("", "", "", "", FeatureType.GOVERNORATE, kuwait) })
            assertNull(AutoCompleteRepo.initAutoCompleteResult().after { AutoCompleteRepo.getAutoCompleteResult(kuwait, "hosp") })
            assertNull(ShapeRepo.initGetShape().after { ShapeRepo.getShape("lm-marina-mall") })
            val lists = listOf(
                FavoritesRepo.initFavoritesResult().after { FavoritesRepo.getFavoritesResult(kuwait, 0, "") { } },
                NotificationsRepo.initNotificationsResult().after { NotificationsRepo.getNotificationsResult(0) { } },
                HistoryRepo.initHistoryResult().after { HistoryRepo.getHistoryResult(0) { } },
                SavedPlacesRepo.initSavedPlaceRepo().after { SavedPlacesRepo.getSavedPlaces(null) },
                IdentifyRepo.initIdentify().after { IdentifyRepo.identifyPoint(48.066, 29.3436, null, 5000.0, kuwait) },
                WhatIsHereRepo.initWhatIsHere().after { WhatIsHereRepo.getWhatIsHere(kuwait, "90000412", 0) { } },
                SearchRepo.initSearchResult().after { SearchRepo.getSearchResult(kuwait, "Hawalli", 0) { } })
            // Builds seven empty lists and compares element by element, so a null published by any
            // of the seven list repositories fails the assertion.
            assertEquals(List(lists.size) { listOf<Any>() }, lists)
        }
    }

    @Test
    fun notificationsCarryWhatEachTypeOpens() {
        // One page holds all the notifications, so the end callback runs.
        var ended = false
        val list = NotificationsRepo.initNotificationsResult().after {
            NotificationsRepo.getNotificationsResult(0) { ended = true }
        }!!.associateBy { it.notificationType }
        assertTrue(ended)
        // Exactly the three types Id, Text and Info come back.
        assertEquals(setOf("Id", "Text", "Info"), list.keys)
        // An Id notification opens a document, a Text one carries search text, and an Info one
        // links under the backend's URL.
        assertTrue(document(list["Id"]!!.ID!!).isNotEmpty())
        assertFalse(list["Text"]!!.notificationSearchText.isNullOrEmpty())
        assertTrue(list["Info"]!!.notificationURL!!.startsWith(TestBackend.url))
    }
}
