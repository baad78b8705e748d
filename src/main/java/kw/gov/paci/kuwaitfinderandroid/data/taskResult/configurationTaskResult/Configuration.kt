package kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult

import kw.gov.paci.kuwaitfinderandroid.data.MapExtent

/**
 * Property names are PascalCase because Gson maps fields by their exact names, so renaming one
 * stops it from being filled from the configuration JSON. Every section is nullable, so callers
 * must handle a missing block.
 */
class Configuration(
    val Version: VersionData?,
    val Search: SearchData?,
    val Logging: LoggingData?,
    val Mapping: MappingData?,
    val Navigation: NavigationData?,
    val StreetView: StreetViewData?,
    val Miscellaneous: MiscellaneousData?,
    val Notifications: NotificationData?
) {
    companion object {
        const val DIGITAL_MAP_ARABIC = "DigitalMapArabic"
        const val DIGITAL_MAP_ENGLISH = "DigitalMapEnglish"
        const val SATELLITE_MAP_ENGLISH = "SatelliteMapEnglish"
        const val SATELLITE_MAP_ARABIC = "SatelliteMapArabic"
        /**
         * This is the key isTrafficEnabled looks up in Mapping.Layers.
         */
        const val TRAFFIC = "Traffic"

        const val TILED_MAP = "Tiled"
        const val VECTOR_MAP = "VectorTiled"

        const val AUTH_TYPE_TOKEN = "Token"
        const val AUTH_TYPE_PASSWORD = "UsernamePassword"

        const val ANDROID = "Android"
        const val IOS = "iOS"
    }

    fun isTrafficEnabled(): Boolean {
        // Traffic counts as off when Mapping, Layers or the TRAFFIC entry is missing or null. Only
        // a present layer's Enabled flag can turn it on.
        return Mapping?.Layers?.get(TRAFFIC)?.Enabled?: false
    }

    inner class MappingData(
        val ESRILicenseKey: String = "",
        val MapMinimumScale: Double = 0.0,
        val MapMaximumScale: Double = 0.0,
        val DefaultMapExtent: MapExtent?,
        val Layers: HashMap<String, Layer?>?
    ) {
        /**
         * Labels is itself a Layer, so a layer can carry a nested label layer with its own URL,
         * authentication and map type.
         */
        inner class Layer(
            val URL: String = "",
            val AuthenticationType: String = "",
            val Username: String = "",
            val Password: String = "",
            val Token: String = "",
            val MapType: String = "",
            val Enabled: Boolean = true,
            val Labels: Layer?
        )
    }

    inner class NavigationData(
        val Credentials: CredentialsData?,
        val WarningDisclaimer: WarningDisclaimerData?,
        val NavigationBy: NavigationByData?,
        val SafetySpotsEnabled: Boolean = true
    ) {
        inner class CredentialsData(
            val AppID: String? = "",
            val AppCode: String? = "",
            val LicenseKey: String? = ""
        )

        inner class NavigationByData(
            val HereMaps: Boolean = false,
            val GoogleMaps: Boolean = false,
            val EsriNavigator: Boolean = false
        )

        inner class WarningDisclaimerData(val Arabic: String? = "", val English: String? = "")
    }

    inner class NotificationData(
        val Topics: Array<Topic>?
    ) {
        inner class Topic(
            val Topic: String? = "",
            val NameArabic: String? = "",
            val DescriptionArabic: String? = "",
            val NameEnglish: String? = "",
            val DescriptionEnglish: String? = "",
            val DefaultSubscription: Boolean? = false
        )
    }

    inner class StreetViewData(val Enabled: Boolean = false, val URL: String = "")

    /**
     * PageSize is mutable, unlike the other settings, and 20 is its Kotlin default.
     */
    inner class SearchData(
        val Placeholder: PlaceholderData?,
        var PageSize: Int = 20
    ) {
        inner class PlaceholderData(
            val Arabic: String? = "",
            val English: String? = ""
        )
    }

    inner class MiscellaneousData(
        val StoreURL: HashMap<String, String>?,
        val CopyRights: CopyRightsData?,
        val SocialMedia: SocialMediaData,
        val HelpURL: String = "",
        val AboutURL: String = "",
        val TermsURL: String = "",
        val PrivacyPolicyURL: String = ""
    ) {
        inner class CopyRightsData(val Arabic: String = "", val English: String = "")
        inner class SocialMediaData(
            val Facebook: String = "",
            val Twitter: String = "",
            val Instagram: String = ""
        )
    }

    inner class LoggingData(
        val Background: LoggingParams?,
        val Foreground: LoggingParams?
    ) {
        inner class LoggingParams(
            val LocationAccuracy: Int? = 100,
            val DistanceFilter: Int? = 50
        )
    }

    inner class VersionData(
        val Enabled: Boolean = false,
        val IsUnderMaintenance: Boolean = false
    )
}
