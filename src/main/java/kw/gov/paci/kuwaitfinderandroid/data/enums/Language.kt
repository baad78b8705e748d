package kw.gov.paci.kuwaitfinderandroid.data.enums

/**
 * The [Language] Enum
 * the languages the app is shown in
 */
enum class Language(private val code: String) {
    English("en"),
    Arabic("ar");

    /**
     * The language code, as Locale, the stored setting, the language request parameter and the
     * topic names take it.
     */
    override fun toString(): String = code
}
