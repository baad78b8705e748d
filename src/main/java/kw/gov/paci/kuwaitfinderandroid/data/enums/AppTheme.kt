package kw.gov.paci.kuwaitfinderandroid.data.enums

/**
 * The [AppTheme] Enum
 * a list of colors schemes that determines the current apperance of the application
 */
enum class AppTheme {
    /**
     * valueOf() needs these exact uppercase names when parsing text.
     */
    DAY, NIGHT, AUTO
}
