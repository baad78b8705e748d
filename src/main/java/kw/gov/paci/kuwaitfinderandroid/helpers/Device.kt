/*
 * Reads device and OS details for callers: identifiers, model, OS name and version strings, and
 * screen measurements. Every property is a getter that computes its value on each read, so nothing
 * is cached; guid in particular yields a new random UUID each time. Two members reflect over the
 * public int constants of Build.VERSION_CODES to find SDK names, and the screen helpers need an
 * Activity or Resources from the caller.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import java.lang.reflect.Field
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication

object Device {
    const val DEVICE_TYPE: String = "Android"

    /**
     * Returns the name of the last field in the reflection array, which does not depend on the
     * running SDK_INT.
     */
    private val osName: String
        get() {
            val fields: Array<Field> = Build.VERSION_CODES::class.java.fields
            return fields[fields.size - 1].name
        }

    val guid: String
        get() {
            return UUID.randomUUID().toString()
        }

    private val osVersion: String
        get() = android.os.Build.VERSION.RELEASE // OS Version. example u "4.2.2"

    val deviceID: String
        get() {
            // Reads ANDROID_ID through the application singleton's content resolver, so that
            // instance must already be set.
            return Settings.Secure.getString(KuwaitFinderApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
        }

    val callerOS: String
        get() = "$osName - $osVersion"

    val deviceModel: String
        get() = Build.MODEL

    fun versionName(): String {
        val builder = StringBuilder()

        builder.append("android : ").append(Build.VERSION.RELEASE)

        // Every public constant whose value equals SDK_INT appends " : NAME : sdk=N", so the
        // result can hold no name, one, or several.
        val fields: Array<Field> = Build.VERSION_CODES::class.java.fields
        for (field in fields) {
            val fieldName: String = field.name
            var fieldValue: Int = -1

            try {
                // The constants are static, so the object argument is ignored; a field that cannot
                // be read keeps -1 and never matches SDK_INT.
                fieldValue = field.getInt(Any())
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(fieldName).append(" : ")
                    .append("sdk=").append(fieldValue)
            }
        }
        return builder.toString()
    }

    /**
     * Uses the physical diagonal from pixel counts and dpi. For example, 1080x1920 px at 480 dpi
     * gives 2.25 and 4 inches, and the square root of 21.0625 is about 4.59.
     */
    fun getScreenSizeInches(activity: Activity): Double {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        var width: Int = displayMetrics.widthPixels
        var height: Int = displayMetrics.heightPixels
        val widthInInches: Double = width.toDouble() / displayMetrics.xdpi
        val heightInInches: Double = height.toDouble() / displayMetrics.ydpi
        return sqrt(widthInInches.pow(2.0) + heightInInches.pow(2.0))
    }

    fun getStatusBarHeight(resources: Resources): Int {
        var result: Int = 0
        // Returns 0 when the system dimen is not found; otherwise pixels are divided by density
        // and truncated, so 72 px at density 3.0 gives 24.
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = (resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density).toInt()
        }
        return result
    }
}
