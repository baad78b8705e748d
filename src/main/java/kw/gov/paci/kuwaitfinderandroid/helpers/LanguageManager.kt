/*
 * Switches the app to a language code by building a context whose configuration carries the new
 * locale, and it also sets the JVM default locale. The current locale is read through the API that
 * matches the running Android version. Callers must use the returned context, because the one
 * passed in keeps its own configuration.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication

object LanguageManager {

    fun updateAppLanguage(ctxt: Context, language : String) : Context {

        var ctxt = ctxt
        // A copy: changing the context's own configuration would make later contexts look
        // already switched, and keep their old resources.
        val config = Configuration(ctxt.resources.configuration)

        val sysLocale: Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getSystemLocale(config)
        } else {
            getSystemLocaleLegacy(config)
        }

        // An empty language, or one equal to the current locale's language, returns the context as
        // given. Example: "ar" while the configuration is English produces an Arabic context.
        if (language != "" && sysLocale!!.language != language) {
            val locale = Locale(language)
            Locale.setDefault(locale)

            @Suppress("DEPRECATION")
            config.locale = locale
            config.setLocale(locale)

            KuwaitFinderApplication.getInstance().baseContext.createConfigurationContext(config)

            ctxt = ctxt.createConfigurationContext(config)
        }

        return ctxt
    }

    @Suppress("DEPRECATION")
    private fun getSystemLocaleLegacy(config: Configuration): Locale {
        return config.locale
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun getSystemLocale(config: Configuration): Locale {
        // From N onward the configuration holds a locale list, and its first entry is the primary
        // locale.
        return config.locales.get(0)
    }

}
