package kw.gov.paci.kuwaitfinderandroid

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import kwfinder.server.Server
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=AppLauncher`): starts the local backend where the app's settings point, launches
 * the app from the launcher activity its manifest names, follows the activities (and runs the services) it starts until
 * one stays, and saves each screen reached as a PNG under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun launch() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "launcher-device")
        val server = Server.start(8081) // where the app's own settings (server_url, ServerURL) point
        println("[launcher] backend at http://127.0.0.1:${server.port()}/")
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        var intent: Intent? = main.setClassName(launcher.packageName, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val folder = File("target/screenshots").apply { mkdirs() }
        var screen = 0
        while (intent != null) {
            val name = intent.component?.className
            if (name == null || !name.startsWith(app.packageName)) {
                println("[launcher] the app handed $intent to another app; stopping")
                break
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val file = File(folder, "${++screen}-${activity.javaClass.simpleName}.png")
            shoot(activity, file)
            println("[launcher] screen $screen: ${activity.javaClass.simpleName} (${activity.title}) -> $file")
            intent = nextStarted()
        }
        println("[launcher] settled after $screen screen(s)")
    }

    /** Runs the app, and the services it starts, until it starts another activity, or returns null once it has started none for 10 seconds. */
    private fun nextStarted(): Intent? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedService?.takeIf { it.component?.packageName == app.packageName }?.let {
                println("[launcher] service ${it.component!!.shortClassName} (${it.action})")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1)
            }
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    private fun shoot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
