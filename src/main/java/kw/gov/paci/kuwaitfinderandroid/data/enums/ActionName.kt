/*
 * Lists the user actions as plain enum constants, grouped by name prefix into navigation, map and
 * route handling, sharing, login, and subscribing to or unsubscribing from topics.
 */
package kw.gov.paci.kuwaitfinderandroid.data.enums

/**
 * The [ActionName] Enum
 * a list of names of user actions
 */
enum class ActionName {
    NavigateViaKuwaitFinder,
    NavigateViaGoogleMaps,
    NavigateViaEsriNavigator,
    RetrieveRoutes,
    SwitchMap,
    ToggleTraffic,
    DisplayHUD,
    ExitHUD,
    TakeFasterRoute,
    ReachedToDestination,
    ShareViaFacebook,
    ShareViaTwitter,
    ShareViaWhatsApp,
    ShareViaMail,
    ShareViaOther,
    LoginViaFacebook,
    LoginViaTwitter,
    LoginViaGoogle,
    LoginAsGuest,
    SubscribeToTopic,
    UnsubscribeFromTopic
}
