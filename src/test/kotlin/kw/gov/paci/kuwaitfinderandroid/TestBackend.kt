package kw.gov.paci.kuwaitfinderandroid

import android.os.Looper
import android.provider.Settings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.OperationResult
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kwfinder.server.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local backend for the tests: one server on a free port, published as the app's server URL. */
object TestBackend {
    val server: Server by lazy { Server.start(0) }
    val url: String get() = "http://127.0.0.1:${server.port()}/"

    /** Gives the device its id and points the app at the server: the remote config the splash screen reads, and Storage for code run directly. */
    fun use() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        FirebaseRemoteConfig.template["ServerURL"] = url
        Storage.serverURL = url
        Storage.loggingURL = url
    }

    /** Runs the main looper until [done] holds (answers from the server arrive on Volley's threads). */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends one request through the app's request layer and returns the server's answer. */
    fun answer(send: ((OperationResult?) -> Unit) -> Unit): OperationResult {
        var answer: OperationResult? = null
        var done = false
        send { answer = it; done = true }
        waitUntil { done }
        return answer ?: throw AssertionError("the request failed")
    }

    /** Signs in as a guest through AccountManager, as the login screen's skip does, and waits for it; gives the user id. */
    fun signInAsGuest(): String {
        AccountManager.initFirebase()
        var signedIn: Boolean? = null
        AccountManager.loginAsGuest { signedIn = it }
        waitUntil { signedIn != null }
        assertEquals(true, signedIn)
        return Storage.userId!!
    }

    /** How many errors the app has logged with the backend. */
    fun errorsLogged() = server.records("logging/logerror").size

    /**
     * Runs [block] with the app's requests going to a server that answers each as a success
     * carrying [result] (JSON), stamped when it answers, as the backend stamps its answers.
     */
    fun answering(result: String, block: () -> Unit) {
        val stamp = Storage.serverDateFormat.clone() as SimpleDateFormat // the server's thread has its own
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val body = """{"IsSuccessful":true,"Error":null,"RequestTime":"${stamp.format(Date())}","Result":$result}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        Storage.serverURL = "http://127.0.0.1:${http.address.port}/"
        try {
            block()
        } finally {
            http.stop(0)
            Storage.serverURL = url
        }
    }
}
