/*
 * Drives the app's entry flows under Robolectric against the local test backend: splash routing,
 * language choice, sign-in, registration with activation codes, push notifications and incoming
 * links. Each test starts from cleared Storage and a reset backend, sometimes sets the
 * returning-user state, builds an activity, clicks views or feeds activity results, then reads
 * what the app started from the shadow Application. That queue of started activities is consumed
 * as it is read, so each test reads it in the order the app started them. Tests that change the
 * backend's version flags or the remote ServerURL put them back in a finally block, because the
 * backend and Storage are shared by every test.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Locale
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationTopicsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.services.FirebaseNotificationService
import kwfinder.server.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Start-up, language, sign-in and registration, push messages and deep links (issue 7), as the user meets them. */
@RunWith(RobolectricTestRunner::class)
class EntryTest {
    /**
     * A getter rather than a stored value, so each test reads the Application Robolectric created
     * for that test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The shared backend; its records(path) return the requests the app sent to that path, as maps
     * of field names to values.
     */
    private val server get() = TestBackend.server
    /**
     * The four selection extras in a fixed order: document id, search text, nearby flag,
     * notification type. Tests map them to a list of values, such as ["P7", "Salmiya", "true",
     * "Id"].
     */
    private val extras = listOf("document.id", "text.search", "text.nearby", "notification.type")
        .map { "kuwaitfinderandroid.selected.$it" }
    /**
     * The action the app puts on Login and Main intents that carry a selection, whether it came
     * from a notification or from a link.
     */
    private val notificationAction = "android.intent.action.KF.GENERAL.NOTIFICATION"

    @Before
    fun setUp() {
        // Storage outlives the Application of one test: start each test from an empty one.
        Storage.clearStorage()
        Storage.config = null
        // A fixed value for the secure ANDROID_ID setting, the same in every test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "entry-test-device")
        // The same call the no-configuration test makes in its finally block to undo its ServerURL
        // change.
        TestBackend.use()
    }

    /**
     * Runs the tasks already queued on the main looper without moving the clock forward; the
     * countdown test uses idleFor when time has to pass.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The state the app leaves after the first start: storage set up, language chosen; [firstRunDone] after Main. */
    private fun returning(firstRunDone: Boolean = true) {
        // With the language saved and firstRunDone true, the splash goes straight to Main. With
        // firstRunDone false it goes to Login, as the first-run test expects.
        Storage.isFreshKF3Update = false
        Storage.saveLanguage(Language.English)
        if (firstRunDone) Storage.saveFirstRun()
    }

    /**
     * setup() takes the activity through create, start and resume, so the splash begins its
     * start-up work here.
     */
    private fun splash(intent: Intent = Intent(app, SplashScreenActivity::class.java)): SplashScreenActivity =
        Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()

    /** The next activity the app starts, once the server has answered. */
    private fun started(): Intent {
        // The wait only peeks, so the intent stays queued; the next line then takes it, and a
        // later call sees the activity started after it.
        TestBackend.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    private fun assertOpens(screen: Class<out Activity>, intent: Intent) =
        assertEquals(screen.name, intent.component?.className)

    private fun login(intent: Intent = Intent(app, LoginActivity::class.java)): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * performClick calls the listener even on a GONE view, which the Google and Twitter tests
     * depend on.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Whether the app started Main, among the activities it started (sign-in screens included). */
    private fun startedMain() = generateSequence { shadowOf(app).nextStartedActivity }
        .any { it.component?.className == MainActivity::class.java.name }

    /** A sign-in that ends the login screen: Main opens (first run) and the server logged [action] for the user. */
    private fun assertSignedIn(login: LoginActivity, type: String, action: String) {
        // Finishing the login screen marks the end of a sign-in, whichever provider was used.
        TestBackend.waitUntil { login.isFinishing }
        assertEquals(type, Storage.userLoginType)
        // startedMain drains the whole queue, so nothing started before this point is left for
        // later reads.
        assertTrue(startedMain())
        // The log entry's text is built from the stored user id, so a user id of 42 gives "User ID
        // (42)".
        val text = "User ID (${Storage.userId})"
        TestBackend.waitUntil { server.records("logging/logaction").any { it["actionname"] == action && it["actiontext"] == text } }
    }

    private fun snackbar(activity: Activity): TextView {
        // The snackbar view is added asynchronously once the server answers, so the test waits for
        // its text view before reading it.
        TestBackend.waitUntil { activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        return activity.findViewById(com.google.android.material.R.id.snackbar_text)
    }

    // Job 1: launch

    @Test
    fun aFirstLaunchGetsTheServerLoadsTheConfigurationSyncsTopicsAndAsksForTheLanguage() {
        // Storage is empty and no language is saved, so the start leads to the language chooser
        // instead of Login or Main.
        val splash = splash()
        assertOpens(ChooseLanguageActivity::class.java, started())
        assertTrue(splash.isFinishing)
        assertEquals(TestBackend.url, Storage.serverURL)
        assertEquals(true, Storage.config?.version?.enabled)
        val topics = FirebaseMessaging.getInstance().subscribedTopics
        // "en" is Language.English's code; the other three topics come from the loaded
        // configuration.
        assertEquals(setOf("android", "en", "events", "roadworks"), topics)
    }

    @Test
    fun aTopicSyncWithoutConfiguredTopicsKeepsTheStoredChoices() {
        // The stored topic choices must come back unchanged, because no configuration was loaded
        // to sync them against.
        val choices = hashMapOf("events" to false, "roadworks" to true, "en" to true, "android" to true)
        Storage.updateNotificationTopics(choices)
        NotificationTopicsManager.syncTopicSubscriptionWithLocalStorage() // no configuration loaded
        idle()
        assertEquals(choices, Storage.notificationTopics)
    }

    @Test
    fun aFirstRunGoesThroughLoginWhoseSkipOpensMainWithTheLaunchsNotificationExtras() {
        returning(firstRunDone = false)
        // The launch extras id, text, nearBy and type should reach Main under the four selected.*
        // keys, passing through Login on the way.
        splash(Intent(app, SplashScreenActivity::class.java)
            .putExtra("id", "P7").putExtra("text", "Salmiya").putExtra("nearBy", "true").putExtra("type", "Id"))
        val toLogin = started()
        assertOpens(LoginActivity::class.java, toLogin)
        val login = login(toLogin)
        click(login, R.id.btnSkip)
        val main = shadowOf(app).nextStartedActivity
        assertOpens(MainActivity::class.java, main)
        assertEquals(notificationAction, main.action)
        assertEquals(listOf("P7", "Salmiya", "true", "Id"), extras.map { main.getStringExtra(it) })
        assertTrue(login.isFinishing)
        // Skipping sign-in stores no user.
        assertNull(Storage.userId)
    }

    @Test
    fun aDisabledVersionBlocksTheStartWithAnUpdateSnackbarThatOpensTheStore() {
        returning()
        // Disables the version on the shared backend; the finally block restores (true, false),
        // the state every other test expects.
        server.setVersion(false, false)
        try {
            val splash = splash()
            assertEquals(splash.getString(R.string.msg_app_disabled), snackbar(splash).text.toString())
            click(splash, com.google.android.material.R.id.snackbar_action)
            val store = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            // The store link is the backend URL followed by pages/store.
            assertEquals(Uri.parse(TestBackend.url + "pages/store"), store.data)
            // A disabled version keeps the splash open; only the snackbar action leaves it.
            assertFalse(splash.isFinishing)
        } finally {
            server.setVersion(true, false)
        }
    }

    @Test
    fun underMaintenanceTheRetrySnackbarLoadsTheConfigurationAgain() {
        returning()
        // Sets the maintenance state; the retry only succeeds after the backend is switched back
        // before the click.
        server.setVersion(true, true)
        try {
            val splash = splash()
            assertEquals(splash.getString(R.string.msg_app_under_maintenance), snackbar(splash).text.toString())
            assertFalse(splash.isFinishing)
            server.setVersion(true, false)
            click(splash, com.google.android.material.R.id.snackbar_action)
            assertOpens(MainActivity::class.java, started())
        } finally {
            server.setVersion(true, false)
        }
    }

    @Test
    fun withoutAConfigurationTheStartStopsWithTheLaunchErrorToast() {
        returning()
        // Points ServerURL at a path under the backend where the test expects no configuration to
        // be served.
        FirebaseRemoteConfig.template["ServerURL"] = TestBackend.url + "nothing/"
        try {
            val splash = splash()
            TestBackend.waitUntil { ShadowToast.getLatestToast() != null }
            assertEquals(splash.getString(R.string.error_app_launch), ShadowToast.getTextOfLatestToast())
            // When no configuration is loaded, the toast is the only result and no activity is
            // started.
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            TestBackend.use()
        }
    }

    // Job 2: choose language

    @Test
    fun choosingArabicSavesItSubscribesItsTopicAndTheLoginAndMainScreensShowInArabic() {
        // The first start is needed here so the configuration is loaded before the language screen
        // is built.
        splash() // the first start: the configuration is loaded, the language asked for
        assertOpens(ChooseLanguageActivity::class.java, started())
        val intent = Intent(app, ChooseLanguageActivity::class.java).setAction(notificationAction)
        // Pairs each selection key with its value, in the same order the extras list defines.
        extras.zip(listOf("P7", "Salmiya", "true", "Id")).forEach { intent.putExtra(it.first, it.second) }
        val choose = Robolectric.buildActivity(ChooseLanguageActivity::class.java, intent).setup().get()
        // Choosing Arabic should save the language, subscribe to the "ar" topic and pass the
        // selection extras on to Login.
        click(choose, R.id.btnArabic)
        assertTrue(Storage.isArabic())
        assertTrue("ar" in FirebaseMessaging.getInstance().subscribedTopics)
        assertTrue(choose.isFinishing)
        val toLogin = shadowOf(app).nextStartedActivity
        assertOpens(LoginActivity::class.java, toLogin)
        assertEquals(notificationAction, toLogin.action)
        assertEquals(listOf("P7", "Salmiya", "true", "Id"), extras.map { toLogin.getStringExtra(it) })
        val login = login(toLogin)
        // The Login and Main titles are read from the resources in the saved language, so they
        // show the Arabic strings.
        assertEquals("تسجيل الدخول", login.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        click(login, R.id.btnSkip)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("الخريطة", main.findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.item_map).title)
    }

    // Job 3: sign in

    @Test
    fun signingInAsGuestStoresTheGuestLogsTheActionAndOpensMain() {
        returning(firstRunDone = false)
        val login = login()
        click(login, R.id.btnGuestSignIn)
        // A guest sign-in is stored with login type Anonymous and logged as LoginAsGuest.
        assertSignedIn(login, "Anonymous", "LoginAsGuest")
        assertTrue(AccountManager.getCurrentUser()!!.isAnonymous)
    }

    @Test
    fun facebookSignInGoesThroughItsLoginScreenThenFirebase() {
        returning(firstRunDone = false)
        val login = login()
        click(login, R.id.btnFacebookSignIn)
        // The toolbar spinner stays visible while the Facebook login screen is open.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.spinnerToolbar).visibility)
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals("com.facebook.LOGIN", request.intent.action)
        // An OK result with an empty intent is enough to complete the Facebook sign-in.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertSignedIn(login, "Facebook", "LoginViaFacebook")
    }

    @Test
    fun googleSignInRunsFromItsButtonHiddenWithoutPlayServices() {
        returning(firstRunDone = false)
        val login = login()
        // Both buttons are GONE in this environment, yet performClick still runs their listeners,
        // so both sign-ins can be driven.
        assertEquals(View.GONE, login.findViewById<View>(R.id.btnGoogleSignIn).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.btnTwitterSignIn).visibility)
        click(login, R.id.btnGoogleSignIn)
        val request = shadowOf(login).nextStartedActivityForResult
        // The email given in the result extra becomes the stored username.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("email", "sara@example.com"))
        assertSignedIn(login, "Google", "LoginViaGoogle")
        assertEquals("sara@example.com", Storage.username)
    }

    @Test
    fun twitterSignInRunsFromItsHiddenButton() {
        returning(firstRunDone = false)
        val login = login()
        click(login, R.id.btnTwitterSignIn)
        assertSignedIn(login, "Twitter", "LoginViaTwitter")
    }

    @Test
    fun failedSignInsShowTheirToastsAndUnlockTheScreen() {
        returning(firstRunDone = false)
        val login = login()
        // Each failed answer must show its toast and enable the register button again, so the
        // screen no longer waits.
        fun answer(button: Int, code: Int, data: Intent?, toast: String) {
            click(login, button)
            val request = shadowOf(login).nextStartedActivityForResult
            shadowOf(login).receiveResult(request.intent, code, data)
            idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(login.findViewById<View>(R.id.btnRegister).isEnabled)
        }
        // A cancelled sign-in without data falls back to the generic registration error.
        answer(R.id.btnGoogleSignIn, Activity.RESULT_CANCELED, null, login.getString(R.string.error_registration))
        val refused = Intent().putExtra("error", "The login was refused")
        answer(R.id.btnFacebookSignIn, Activity.RESULT_CANCELED, refused, "The login was refused")
        // Removing the active network changes the same refusal into the no-internet toast.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        answer(R.id.btnFacebookSignIn, Activity.RESULT_CANCELED, refused, login.getString(R.string.txt_no_internet))
        assertFalse(login.isFinishing)
        assertNull(Storage.userId)
    }

    // Job 4: register and activate

    @Test
    fun aGuestRegistersByEmailActivatesWithTheServersCodeAndTheGuestIsLinked() {
        returning()
        // A guest is signed in first, so the later registration has an anonymous id to link.
        AccountManager.initFirebase()
        AccountManager.loginAsGuest {}
        TestBackend.waitUntil { Storage.userId != null }
        val guest = Storage.userId!!
        val login = login()
        // With a user already signed in, Skip and guest sign-in are hidden.
        assertEquals(View.GONE, login.findViewById<View>(R.id.btnSkip).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.btnGuestSignIn).visibility)
        // The spaces around the address are trimmed, because the activation title shows the bare
        // address.
        login.findViewById<EditText>(R.id.etRegistrationID).setText(" sara@example.com ")
        click(login, R.id.btnRegister)
        val request = shadowOf(login).nextStartedActivityForResult
        assertOpens(ActivationActivity::class.java, request.intent)
        // Server.lastCode is the activation code the backend issued for that id; the test waits
        // until it exists.
        TestBackend.waitUntil { Server.lastCode("sara@example.com") != null }
        val activation = Robolectric.buildActivity(ActivationActivity::class.java, request.intent).setup().get()
        assertEquals("sara@example.com", activation.findViewById<TextView>(R.id.tvActivationTitle).text.toString())
        // Entering the full code starts the check straight away, with no button press needed.
        activation.findViewById<EditText>(R.id.pinEditor).setText(Server.lastCode("sara@example.com"))
        TestBackend.waitUntil { activation.isFinishing }
        // The activation screen reports SIGN_IN_PACI as its result, and the login screen receives
        // it next.
        assertEquals(LoginActivity.SIGN_IN_PACI, shadowOf(activation).resultCode)
        assertEquals("Email", Storage.userLoginType)
        assertEquals("sara@example.com", AccountManager.username)
        TestBackend.waitUntil { server.records("user/link").any { it["anonymousid"] == guest } }
        shadowOf(login).receiveResult(request.intent, shadowOf(activation).resultCode, null)
        assertTrue(login.isFinishing)
        // This test uses returning(), so the first run is already done and the login screen closes
        // without starting Main.
        assertFalse(startedMain())
    }

    @Test
    fun badIdsShowTheFieldErrorAWrongCodeItsToastAndResendCountsDownAgain() {
        returning(firstRunDone = false)
        val login = login()
        val field = login.findViewById<TextInputLayout>(R.id.tilRegistrationIDContainer)
        fun register(id: String) {
            login.findViewById<EditText>(R.id.etRegistrationID).setText(id)
            click(login, R.id.btnRegister)
        }
        // A value containing @ is checked as an email; digits are checked as a phone number, and
        // both of these fail their check.
        register("sara@")
        assertEquals(login.getString(R.string.error_invalid_email), field.error.toString())
        register("12345")
        assertEquals(login.getString(R.string.error_invalid_phone_number), field.error.toString())
        // a keyboard's Enter key, pressed and released, registers once
        val id = login.findViewById<EditText>(R.id.etRegistrationID)
        id.setText("+96550001234")
        id.requestFocus()
        id.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        id.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // Waits 1.5 seconds of real time, then checks that the Enter press and release together
        // started just one activation.
        val answered = System.currentTimeMillis() + 1500
        TestBackend.waitUntil { System.currentTimeMillis() > answered }
        assertEquals(1, generateSequence { shadowOf(login).nextStartedActivityForResult }.count())

        register("+96550001234")
        val request = shadowOf(login).nextStartedActivityForResult
        TestBackend.waitUntil { Server.lastCode("+96550001234") != null }
        val activation = Robolectric.buildActivity(ActivationActivity::class.java, request.intent).setup().get()
        val pin = activation.findViewById<EditText>(R.id.pinEditor)
        // The issued code plus one, modulo 10000, padded to four digits, so it never matches the
        // issued code: 9999 becomes 0000. Locale.ENGLISH keeps the digits ASCII.
        pin.setText(String.format(Locale.ENGLISH, "%04d", (Server.lastCode("+96550001234")!!.toInt() + 1) % 10000))
        TestBackend.waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(activation.getString(R.string.error_invalid_activation_code), ShadowToast.getTextOfLatestToast())
        // A wrong code clears the field so the user can type the code again.
        assertEquals("", pin.text.toString())
        assertFalse(activation.isFinishing)

        val resend = activation.findViewById<Button>(R.id.btnCountDown)
        assertFalse(resend.isEnabled)
        // Moves the looper clock forward 60 seconds, the length of the countdown before resend is
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(resend.isEnabled)
        assertEquals("Resend code", resend.text.toString())
        resend.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(resend.isEnabled)
        // One second after the resend, the countdown reads 59, so it starts again from 60.
        assertEquals("Resend code 59", resend.text.toString())
    }

    @Test
    fun anArrivingSmsIsReadWithoutWritingItsTextToTheLog() {
        // an SMS-DELIVER PDU from +31641600986 saying "How are you?"
        val pdu = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // System.out is redirected to a buffer, and the finally block restores it even if the
        // broadcast throws.
        val log = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(log, true))
        try {
            app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", arrayOf<Any>(pdu)))
            idle()
        } finally {
            System.setOut(out)
        }
        // The captured log is the failure message, so a failing run shows what was written.
        assertFalse(log.toString(), log.toString().contains("How are you?"))
    }

    // Job 5: push messages

    @Test
    fun pushMessagesBecomeNotificationsWhoseTapsOpenMainWithEachMessagesSelection() {
        val message = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // The manifest must route the messaging action in this package to
        // FirebaseNotificationService.
        assertEquals(FirebaseNotificationService::class.java.name,
            app.packageManager.resolveService(message, 0)?.serviceInfo?.name)
        for (id in listOf("P7", "P8")) {
            val push = Intent(message).putExtra("gcm.notification.title", "Road works $id").putExtra("gcm.notification.body", "Gulf Road")
                .putExtra("id", id).putExtra("text", "Gulf Road").putExtra("nearBy", "false").putExtra("type", "Id")
            // Two messages are sent, P7 then P8, and each must become its own notification.
            Robolectric.buildService(FirebaseNotificationService::class.java, push).create().startCommand(0, 1)
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(FirebaseNotificationService.CHANNEL_ID, notifications[0].channelId)
        // Tapping in the reverse order shows each PendingIntent keeps its own message's extras and
        // is not replaced by the later one.
        for (id in listOf("P8", "P7")) { // each tap gets its own message's selection, whichever came first
            val notification = notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Road works $id" }
            notification.contentIntent.send()
            idle()
            val main = shadowOf(app).nextStartedActivity
            assertOpens(MainActivity::class.java, main)
            assertEquals(notificationAction, main.action)
            assertEquals(listOf(id, "Gulf Road", "false", "Id"), extras.map { main.getStringExtra(it) })
        }
    }

    @Test
    fun theFirstStartsTokenIsSentToTheServerAndMarkedOnceAccepted() {
        splash()
        started() // the start has reached its first screen
        // single fails unless exactly one NEW_TOKEN service start was queued during the first
        // start.
        val intent = generateSequence { shadowOf(app).nextStartedService }.single { it.action == "com.google.firebase.messaging.NEW_TOKEN" }
        assertEquals(FirebaseNotificationService::class.java.name, intent.component?.className)
        val token = intent.getStringExtra("token")!!
        // The service is run by hand, since Robolectric only records service starts.
        Robolectric.buildService(FirebaseNotificationService::class.java, intent).create().startCommand(0, 1) // as Android runs it
        // Once the server accepts the token, it is stored between ### markers, which also marks it
        // as sent.
        TestBackend.waitUntil { Storage.deviceToken == "###$token###" }
        assertTrue(server.records("device/updatedeviceinfo").any { it["notificationtoken"] == token && it["devicetype"] == "Android" })
    }

    // Job 6: deep links and search intents

    @Test
    fun aSharedLinkOpensMainWithItsDocumentTextAndNearby() {
        returning()
        // The link's id, text and nearby parameters become the first three extras. The type extra
        // is "" because the link has none.
        splash(Intent(Intent.ACTION_VIEW, Uri.parse(TestBackend.url + "share?id=P42&text=Pharmacy&nearby=true")))
        val main = started()
        assertOpens(MainActivity::class.java, main)
        assertEquals(notificationAction, main.action)
        assertEquals(listOf("P42", "Pharmacy", "true", ""), extras.map { main.getStringExtra(it) })
    }

    @Test
    fun aGeoLinkAndASearchActionGiveMainTheirSearchText() {
        returning()
        // The q value's + is decoded to a space. The search action's query extra ends up in the
        // same search-text extra.
        splash(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Scientific+Center")))
        assertEquals("Scientific Center", started().getStringExtra(extras[1]))
        splash(Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "Jahra Hospital"))
        val main = started()
        assertOpens(MainActivity::class.java, main)
        assertEquals("Jahra Hospital", main.getStringExtra(extras[1]))
    }
}
