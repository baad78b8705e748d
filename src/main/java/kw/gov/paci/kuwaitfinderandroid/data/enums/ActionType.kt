package kw.gov.paci.kuwaitfinderandroid.data.enums

/**
 * The [ActionType] Enum
 * a list of types of actions that represent specific features of the app
 */
enum class ActionType {
    /**
     * Reordering these changes ordinal(), which ordinal-based comparisons depend on.
     */
    Navigation,
    Map,
    Share,
    User,
    Notification
}
